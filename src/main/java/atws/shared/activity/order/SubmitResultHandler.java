/*
 * Receives the outcome of an order submit and passes it to the OrderActivity. Warnings lead to
 * another submitOrder, a clean response to requestRules, messages to showOrderMessage, and
 * failures to error text. Each response, timeout and error ends with onOrderReady.
 */
package atws.shared.activity.order;

import account.AccountManager;
import atws.shared.AppResources;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.resources.ResourceStrings;
import app.orders.OrderMessageListener;
import app.orders.OrderMessageResponse;
import app.orders.OrderRequestBase;
import utils.AppLog;
import utils.Connectivity;
import utils.CryptoUtils;

import java.util.Hashtable;

public class SubmitResultHandler implements OrderMessageListener {
    private OrderActivity<?> activity;

    public SubmitResultHandler(OrderActivity<?> activity) {
        this.activity = activity;
    }

    @Override
    public void onOrderResponse(OrderRequestBase oResponse) {
        final Hashtable warnings = oResponse.getWarnings();
        // The order id and parent order id are passed on under the names showMode and
        // lastExchange.
        final Long showMode = oResponse.getOrderId();
        final Long lastExchange = oResponse.getParentOrderId();
        if (warnings != null) {
            if (AppLog.isDebug()) {
                AppLog.debug(CryptoUtils.formatMap(" warnings: ", warnings));
            }

            activity.submitOrder(warnings, showMode, lastExchange, oResponse.getMessage());
        } else {
            activity.requestRules(showMode, lastExchange);
        }
        activity.onOrderReady();
        rememberWarnings();
    }

    /**
     * Sets the persistent remember-warnings flag when AccountManager asks for it; when there is no
     * user storage, nothing is saved.
     */
    private void rememberWarnings() {
        if (AccountManager.shouldRememberWarnings()) {
            PersistentSettings2 s = UserPersistentStorage.instance();
            if (s != null) {
                s.setRememberWarnings(true);
            }
        }
    }

    @Override
    public void onOrderMessage(OrderMessageResponse msgResponse) {
        activity.showOrderMessage(msgResponse);
        rememberWarnings();
    }

    @Override
    public void onTimeout() {
        AppLog.warn("Order submit fail on timeout");
        // Offline or suspended connectivity ends the screen with the message; otherwise only an
        // error is shown.
        if (!Connectivity.instance.isOnline() || Connectivity.instance.isSuspended()) {
            activity.showMessageAndExit(ResourceStrings.getString(AppResources.StringKey.ERROR_COMMUNICATING_WITH_SERVER));
        } else {
            activity.showError(ResourceStrings.getString(AppResources.StringKey.ERROR_COMMUNICATING_WITH_SERVER));
        }
        activity.onOrderReady();
    }

    @Override
    public void onError(String errMsg) {
        activity.setListener(null);
        AppLog.warn("Order submit fail:" + errMsg);
        // Falls back to the generic submit error text when AppLog.isNotEmpty rejects errMsg.
        final String error = !AppLog.isNotEmpty(errMsg) ? ResourceStrings.getString(AppResources.StringKey.ERR_ORDER_SUBMIT) : errMsg;
        activity.showError(error);
        activity.onOrderReady();
    }

    public void submitOrder(Hashtable warnings, Long showMode, Long lastExchange, String errMsg) {
        activity.submitOrder(warnings, showMode, lastExchange, errMsg);
    }
}
