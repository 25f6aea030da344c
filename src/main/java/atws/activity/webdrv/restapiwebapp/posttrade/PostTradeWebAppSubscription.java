/*
 * Subscription for the post trade web page. It builds URL logic bound to the link named
 * "posttrade" of type POST_TRADE, seeds it with the contract id from the URL data, and asks to be
 * unsubscribed when the connection drops.
 */
package atws.activity.webdrv.restapiwebapp.posttrade;

import atws.activity.webdrv.WebAppType;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.webdrv.restapiwebapp.WebAppLinkSubscription;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.shared.activity.base.BaseSubscription;

/**
 * Subscription for the post trade web app.
 */
public class PostTradeWebAppSubscription extends RestWebAppSubscription {

    public PostTradeWebAppSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected RestWebAppUrlLogic createUrlLogic(WebAppUrlData data) {
        return new PostTradeUrlLogic(this, data.getConid());
    }

    /**
     * Returning UNSUBSCRIBE_ON_DISCONNECT picks the policy that ends this subscription on
     * disconnect.
     */
    @Override
    public DisconnectPolicy disconnectPolicy() {
        return DisconnectPolicy.UNSUBSCRIBE_ON_DISCONNECT;
    }

    private static class PostTradeUrlLogic extends WebAppLinkSubscription {
        /**
         * The callback is the owning subscription, and the conid is whatever the URL data holds,
         * null included.
         */
        public PostTradeUrlLogic(UrlLogicCallback callback, Integer conid) {
            super(callback, "posttrade", WebAppType.POST_TRADE);
            setConid(conid);
        }
    }
}
