/*
 * URL logic shared by fundamentals pages. The constructor joins the URL data's
 * trading-ineligibility reasons once with the FIX separator. decorateUrl appends them,
 * URL-encoded, as an "nt" parameter when present, and always appends the device originator after
 * that.
 */
package atws.activity.webdrv.restapiwebapp.fundamentals;

import android.text.TextUtils;

import atws.activity.webdrv.restapiwebapp.ConidWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppSsoParamsMgr;
import atws.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.shared.app.DeviceInfo;

import com.connection.fix.FixUtils;

public class FundamentalsWebAppUrlLogic extends ConidWebAppSubscription {

    private final String ntValue;

    public FundamentalsWebAppUrlLogic(WebAppUrlData consumer, RestWebAppUrlLogic.UrlLogicCallback callback) {
        super(consumer, callback);
        String[] reasons = consumer.getTradingIneligibilityReasons();
        // Null reasons leave ntValue null, so no nt parameter is added; an empty array still
        // yields a value and the parameter is added.
        ntValue = reasons == null ? null : TextUtils.join(FixUtils.SEPARATOR, reasons);
    }

    @Override
    protected String decorateUrl(String baseUri, RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        StringBuilder sb = new StringBuilder(baseUri);
        if (ntValue != null) {
            appendEncodedParam(sb, "nt", ntValue);
        }
        return appendParam(sb, "originator", DeviceInfo.instance().originator()).toString();
    }
}
