/*
 * Requests single sign-on links from LinksCache and passes the "SSO" list to
 * ActivityCallback.handleLinks; failures are only logged. The "dam_sso" type is also requested
 * when separate SSO is enabled, but only the "SSO" entry is handed on here.
 */
package atws.shared.activity.links;

import utils.AppLog;

import atws.shared.util.ViewUtils;

import java.util.List;
import java.util.Map;

import callback.ActivityCallback;
import app.control.Control;
import app.control.LinksCache;

import linkmodel.LinkItem;
import links.LinksCallback;

public class SsoLinks {
    private static final String SSO_LINLKS = "SSO";
    private static final String DAM_SSO_LINKS = "dam_sso";
    private static final String[] ssoKeys = new String[]{SSO_LINLKS, DAM_SSO_LINKS};

    public static void loadSsoLinks() {
        String[] requestKeys = ssoKeys;
        if (!Control.getInstance().getReadOnlyState().isSeparateSsoEnabled()) {
            requestKeys = new String[]{SSO_LINLKS};
        }

        LinksCache.getInstance().requestLinksForTypes(requestKeys, new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> map) {
                final String msg = !AppLog.isEmpty(map) ? map.toString() : null;
                AppLog.debug("SsoLinks.ILinksProcessor.onLinks: " +
                        (AppLog.isNotEmpty(msg) ? ViewUtils.sanitize(msg) : msg));
                // Not posted to the UI thread here; if the map has no "SSO" entry, null is passed
                // on.
                ActivityCallback.handleLinks(map.get(SSO_LINLKS));
            }

            @Override
            public void onError(String failMsg) {
                AppLog.logError("SsoLinks.ILinksProcessor.fail: " + failMsg);
            }
        });
    }
}
