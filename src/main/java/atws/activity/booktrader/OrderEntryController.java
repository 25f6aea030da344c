/*
 * Subscription for the book trader order entry screen that keeps a
 * BookTraderOrderEntrySubscription. It forwards BookTraderModel calls, such as account, price,
 * contract and submit, to that helper. It adds order entry subscribe and unsubscribe around the
 * base subscription and ties the activity lifecycle to the helper. Start makes the activity the
 * snapshot listener, pause stores values and saves rows, and stop detaches the activity.
 */
package atws.activity.booktrader;

import android.app.Activity;

import account.Account;

import app.orders.ContractOrder;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderModel;
import atws.shared.activity.booktrader.BookTraderOrderEntrySubscription;
import atws.shared.activity.booktrader.BookTraderOrderParams;
import atws.shared.model.OrderModel;

import contract.ContractInfo;

public class OrderEntryController extends BaseBookTraderController<BookTraderOrderEntryActivity> implements BookTraderModel {
    private final BookTraderOrderEntrySubscription logic;

    OrderEntryController(ContractInfo contractInfo, String conidExchange, String toolId, char side,
                         boolean isFromOptionChain, BaseSubscription.SubscriptionKey key) {
        super(key);
        // This controller fills both host arguments; the remaining values are forwarded as given.
        this.logic = new BookTraderOrderEntrySubscription(this, this, contractInfo, conidExchange, toolId, side,
                isFromOptionChain);
    }

    /**
     * Runs on activity start: base start first, then the activity, which implements
     * SnapshotButtonListener, is set as the helper's listener.
     */
    protected void attachActivity(BookTraderOrderEntryActivity activity) {
        super.onActivityStart(activity);
        logic.setSnapshotButtonListener((BookTraderOrderEntrySubscription.SnapshotButtonListener) activity);
    }

    /**
     * Runs on pause: the activity pushes its panel values, the rows are persisted through
     * BookTraderOrderParams.saveRows, and only then is the base pause called.
     */
    protected void stopActivity(BookTraderOrderEntryActivity activity) {
        activity.storeSelectedValues();
        BookTraderOrderParams.saveRows(logic.getRows());
        super.onActivityPause(activity);
    }

    /**
     * Runs on stop: the helper detaches from the activity before the base stop handling.
     */
    protected void resumeActivity(BookTraderOrderEntryActivity activity) {
        logic.onDetach((Activity) activity);
        super.onActivityStop(activity);
    }

    @Override
    protected void onActivityPause(BookTraderOrderEntryActivity activity) {
        stopActivity((BookTraderOrderEntryActivity) activity);
    }

    @Override
    protected void onActivityStop(BookTraderOrderEntryActivity activity) {
        resumeActivity((BookTraderOrderEntryActivity) activity);
    }

    @Override
    protected void onActivityStart(BookTraderOrderEntryActivity activity) {
        attachActivity((BookTraderOrderEntryActivity) activity);
    }

    @Override
    public void setAccount(Account account) {
        logic.setAccount(account);
    }

    @Override
    public Account getAccount() {
        return logic.getAccount();
    }

    @Override
    public ContractOrder getContract() {
        return logic.getContract();
    }

    @Override
    public void confirmAndSubmit(int orderType, boolean confirm) {
        logic.confirmAndSubmit(orderType, confirm);
    }

    @Override
    public BookTraderOrderParams getPrimaryRow() {
        return logic.getPrimaryRow();
    }

    @Override
    public double getPrice() {
        return logic.getPrice();
    }

    @Override
    public void setPrice(double price) {
        logic.setPrice(price);
    }

    @Override
    public void refreshSnapshot() {
        logic.refreshSnapshot();
    }

    @Override
    public OrderModel getMarketDataCallback() {
        return logic.getMarketDataCallback();
    }

    @Override
    public void setMarketDataCallback(OrderModel callback) {
        logic.setMarketDataCallback(callback);
    }

    @Override
    public void subscribe() {
        logic.subscribe();
    }

    /**
     * Base start first, then the order entry subscription; stopSubscription undoes them in reverse
     * order.
     */
    @Override
    protected void startSubscription() {
        super.startSubscription();
        logic.subscribeOrderEntry();
    }

    @Override
    protected void stopSubscription() {
        logic.unsubscribeOrderEntry();
        super.stopSubscription();
    }
}
