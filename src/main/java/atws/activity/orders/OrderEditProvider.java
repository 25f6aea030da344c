/*
 * Adapts the order activity to the OrderEntryForm interface: each call is passed to
 * OrderEditActivity, its data holder or its subscription. Many interface methods map to activity
 * methods with unrelated names, so the activity call, not the interface name, tells what happens.
 * For example, isValid reports delayed data and clearForm shows a help dialog. Preview data and
 * algo parameter text are posted to the UI thread before they touch the activity.
 * OrderSubscription makes one provider in its constructor and a new one on each attach of the
 * activity.
 */
package atws.activity.orders;

import app.control.OrderRecord;
import app.orders.ContractOrder;
import app.orders.OrderAttachType;
import app.orders.OrderRequest;
import orders.preview.OrderPreview;

import account.Account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import utils.AppLog;

import atws.shared.activity.order.OrderEntryDataHolder;
import atws.shared.activity.order.OrderEntryForm;
import atws.shared.model.RecordUpdateListener;

import messages.InvalidDataException;

public class OrderEditProvider implements OrderEntryForm {

    /**
     * The only state; every method reaches the ticket through it.
     */
    private final OrderEditActivity activity;

    OrderEditProvider(OrderEditActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void updateMainOrderFromOrderData() {
        activity.updateMainOrderFromOrderData();
    }

    /**
     * Failures are not shown through this form; the message is dropped.
     */
    @Override
    public void orderRequestFailed(String message) {
        // do nothing.
    }

    @Override
    public RecordUpdateListener getMarketData() {
        return activity;
    }

    @Override
    public RecordUpdateListener getDepth() {
        // Depth updates go to the activity's snapshot listener, while market data (above) goes to
        // the activity itself.
        return activity.snapshotListenable();
    }

    @Override
    public void applyKey(ContractOrder ticket, char key) {
        activity.processOrderRules(ticket, key);
    }

    @Override
    public void refresh() {
        activity.checkButtons();
    }

    @Override
    public void submit() {
        activity.collapseOrderPreview();
    }

    @Override
    public void clearError() {
        activity.resetSliders();
    }

    @Override
    public void preview() {
        activity.dataHolder().preview();
    }

    /** A new order's id, once placed; the ticket of a working order keeps its order after a modify. */
    @Override
    public void onOrderIdChanged(Long id) {
        // A ticket that already has an order id ignores the call, so onOrderSubmitted is not
        // reached for a modify.
        if (!activity.hasOrderId()) {
            activity.onOrderSubmitted(id);
        }
    }

    @Override
    public View findViewById(int id) {
        return activity.findViewById(id);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public char getSide() {
        return activity.side();
    }

    @Override
    public void confirmTifConflict(OrderEntryDataHolder.TifAndConflictedOrderTypeHolder h) {
        activity.confirmTifConflictedOrderType(h);
    }

    @Override
    public OrderRecord getOrderMode() {
        return activity.record();
    }

    @Override
    public OrderRecord getDefaultMode() {
        return activity.getRecordOrSnapshot();
    }

    @Override
    public ViewGroup getContainer() {
        // This form offers no container; callers get null.
        return null;
    }

    @Override
    public void resetAll() {
        // Without a subscription the preview request is only logged and not retried.
        final OrderSubscription subscription = activity.locateSubscription();
        if (subscription != null) {
            subscription.refreshPreview();
        } else {
            AppLog.warning("OrderEditProvider: failed to request Order Preview since no order subscription available.");
        }
    }

    @Override
    public void setPreviewData(final OrderPreview.OrderPreviewResponse response) {
        // The destroyed check runs when the posted task executes, because the activity can be
        // destroyed between posting and running.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    activity.onOrderPreviewData(response);
                } else {
                    AppLog.warning("OrderPreviewData ignored: activity already destroyed: " + activity);
                }
            }
        });
    }

    @Override
    public OrderRequest buildOrder(boolean needValidate) throws InvalidDataException {
        return activity.createOrderRequest(needValidate);
    }

    @Override
    public ContractOrder getOrderSpec() {
        // Unlike setListener below, this reads the subscription without a null check, so it must
        // already exist.
        return activity.getSubscription().getOrderRules();
    }

    @Override
    public void setOrderType(OrderAttachType t) {
        activity.requestSecondaryRules(t, false);
    }

    @Override
    public void setPrice(Double p) {
        activity.onQuantityChanged(p);
    }

    @Override
    public Account getAccount() {
        return activity.dataHolder().getAccount();
    }

    @Override
    public void setListener(Account a) {
        // Before the subscription exists the account change is dropped; afterwards createHandler
        // switches both the controller's account and the chart page's.
        OrderSubscription subscription = activity.getSubscriptionIfCreated();
        if (subscription != null) {
            subscription.createHandler(a);
        }
    }

    @Override
    public void setText(final String algoParams) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The data holder is read when the task runs and can be null then; the text is
                // dropped in that case.
                final OrderEntryDataHolder mTabsHlp = activity.dataHolder();
                if (mTabsHlp != null) {
                    mTabsHlp.setAlgoParams(algoParams);
                }
            }
        });
    }

    @Override
    public void setEditable(boolean showBlotter) {
        activity.openTradingSettingsActivity(showBlotter);
    }

    @Override
    public void validate() {
        activity.openTradingSettingsOnDecisionMakerPage();
    }

    @Override
    public void openDetails() {
        activity.invokeMidPriceHelpDialog();
    }

    @Override
    public void clearForm() {
        activity.showMidPriceHelpDialog();
    }

    @Override
    public void dismiss() {
        activity.showPresetInfo();
    }

    @Override
    public boolean isValid() {
        // Answers with the activity's delayed-data state.
        return activity.isDataDelayed();
    }

    @Override
    public void lock() {
        activity.updateSnapshotButton();
    }

    @Override
    public void setAccount(Account mainAccount) {
        activity.showManualOrderTimeWarningDialog(mainAccount);
    }

    @Override
    public void setLabel(String algoParameterText) {
        activity.setMessageState(algoParameterText);
    }

    @Override
    public boolean isEditable() {
        // Answers whether the order has child orders.
        return activity.hasChildOrders();
    }

    @Override
    public void unlock() {
        activity.updateFractionsAd();
    }

    @Override
    public void showKeypad() {
        activity.showFractionalSharesHelpDialog();
    }

    @Override
    public void toggle() {
        activity.syncPageConfigMenu();
    }

    @Override
    public void setTextValue(String label, boolean keyboard) {
        activity.setBuyingPowerAvailableFunds(label, keyboard);
    }

    @Override
    public String getCurrentText() {
        return activity.getSubscription().getOrderMessage();
    }

    @Override
    public boolean isConfirmed() {
        // isConfirmed and setConfirmed read and write the same shares-ad flag on the activity;
        // isBusy and setBusy do the same for the cash-quantity ad.
        return activity.sharesAdShown();
    }

    @Override
    public void setConfirmed(boolean visible) {
        activity.sharesAdShown(visible);
    }

    @Override
    public boolean isBusy() {
        return activity.cashQuantityAdShown();
    }

    @Override
    public void setBusy(boolean visible) {
        activity.cashQuantityAdShown(visible);
    }

    @Override
    public void clearFields() {
        activity.clearFailedOrderState();
    }

    @Override
    public void setAccountInfo(String info) {
        // With no data holder yet, the account info is dropped.
        OrderEntryDataHolder holder = activity.dataHolder();
        if (holder != null) {
            holder.setAccountInfo(info);
        }
    }

    /** The rules are gone (their request failed): the rows go back to their empty state. */
    @Override
    public void clearRules() {
        OrderEntryDataHolder holder = activity.dataHolder();
        if (holder != null) {
            holder.resetAllRows();
        }
    }

    /** The ticket's rows listen to the ticket itself; they take no other listener. */
    @Override
    public void setListener(events.ViewListener listener) {
    }

    /** The ticket learns its order's id from its intent and from the submit reply (onOrderIdChanged). */
    @Override
    public void setAccountId(Long orderId) {
    }
}
