/*
 * Places book trader orders for one contract and feeds the order panel with market data for it.
 * The constructor loads the stored contract and picks or creates the primary parameter row, whose
 * quantity, offsets and stop type shape every order built here. confirmAndSubmit validates price,
 * quantity and account. It then either posts a confirmation through the inner action handler,
 * whose retry path re-enters dispatchOrderType, or dispatches at once; codes 100 to 104 map to a
 * single order or to a parent with attached exit orders. Market data runs in one of two modes
 * chosen by the subscribed flag: snapshot requests, or a listener on the contract record.
 * setMarketDataCallback must run before setSnapshotButtonListener, and both must run before
 * subscribe or refreshSnapshot.
 */
package atws.shared.activity.booktrader;

import account.Account;
import utils.AppLog;
import contract.ContractInfo;
import app.control.Control;
import app.control.MarketDataUtils;
import app.orders.ContractOrder;
import app.orders.OrderRequest;
import app.orders.TifOrder;
import orders.OrderType;
import app.orders.SettingsSync;

import android.app.Activity;

import atws.shared.AppResources.StringKey;
import atws.shared.activity.base.ActivityBase;
import atws.shared.app.WorkerThread;
import atws.shared.resources.ResourceStrings;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;

public class BookTraderOrderEntrySubscription {

    private final ActivityBase<?> activity;
    private final DeferredActionHandler messageHandler;
    private final String exchange;
    private final ArrayList<BookTraderOrderParams> rows;
    private final BookTraderOrderParams primaryRow;
    private final ContractOrder contract;
    private final String conid;
    /**
     * True means market data comes from one-off snapshot requests; false means marketDataCallback
     * listens to the contract record for updates.
     */
    private boolean subscribed;
    private SnapshotButtonListener snapshotListener;
    /**
     * 'B' is buy; applyOffset and getOppositeSide treat any other value as sell.
     */
    private final char side;
    private OrderModel marketDataCallback;
    private final BookTraderModel entryLogic;
    /**
     * A value of -1 marks a price not yet set; OrderEntryBase.formatPrice replaces a negative
     * price with the parsed base price.
     */
    private double orderPrice = -1.;
    private Account account;

    public BookTraderOrderEntrySubscription(ActivityBase<?> activity, BookTraderModel entryLogic, ContractInfo contractInfo, String conid, String exchange, char side, boolean subscribed) {
        this.entryLogic = entryLogic;
        this.activity = activity;
        messageHandler = new DeferredActionHandler();
        rows = BookTraderOrderParams.all();
        // contract must be assigned before findOrCreateRow runs, because a newly created row is
        // built from it.
        contract = SettingsSync.stored(conid);
        primaryRow = findOrCreateRow(contractInfo);
        this.conid = conid;
        this.exchange = exchange;
        this.side = side;
        this.subscribed = subscribed;
    }

    public void setPrice(double orderPrice) {
        this.orderPrice = orderPrice;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setMarketDataCallback(OrderModel marketDataCallback) {
        this.marketDataCallback = marketDataCallback;
    }

    /**
     * Switches from listener mode to snapshot mode: the record listener is dropped, the panel is
     * seeded from the stored contract details, and a fresh snapshot is requested. It does nothing
     * when already in snapshot mode.
     */
    public void subscribe(){
        if(!subscribed) {
            Control.getInstance().findContractByConid(conid).removeListener(marketDataCallback);
            subscribed = true;
            snapshotListener.updateSnapshotButton();
            marketDataCallback.updateFromRecord(Control.getInstance().getContractDetails(conid));
            refreshSnapshot();
        }
    }

    public BookTraderOrderParams getPrimaryRow(){
        return primaryRow;
    }

    public ArrayList<BookTraderOrderParams> getRows(){
        return rows;
    }

    public ContractOrder getContract(){
        return contract;
    }

    public double getPrice(){
        return orderPrice;
    }

    public Account getAccount(){
        return account;
    }

    public OrderModel getMarketDataCallback() {
        return marketDataCallback;
    }

    /**
     * Returns the first row whose sec type equals the contract info key. When none matches, a new
     * row built from the contract info and the stored contract is appended to rows, so later
     * lookups find it.
     */
    private BookTraderOrderParams findOrCreateRow(ContractInfo contractInfo) {
        for (BookTraderOrderParams row : rows) {
            if (row.getSecType().equals(contractInfo.getKey())) {
                return row;
            }
        }
        BookTraderOrderParams row = new BookTraderOrderParams(contractInfo, contract);
        rows.add(row);
        return row;
    }

    /**
     * The checks short-circuit, so only the first failing one writes its error to the progress
     * view, and nothing is sent. Example: buy, quantity 10, price 101.25, type 102 yields the side
     * label, 10.0, the AT string and the contract-formatted price, plus a second line with the
     * WITH_TARGET string; types 100 and 101 get no second line. With isDisplayed false the order
     * goes out at once.
     */
    public void confirmAndSubmit(final int type, final boolean isDisplayed) {
        Double qty = Double.valueOf(primaryRow.quantity());
        if (entryLogic.checkPrice(orderPrice) && validateLotSize(qty) && validateAccount()) {
            if (isDisplayed) {
                String typStr = getOrderTypeLabel(type);
                CharSequence msg = new StringBuilder(ViewUtils.sideLabel(side)).append(" ").append(qty).append(" ").append(ResourceStrings.getString(StringKey.AT)).append(" ").append(contract.getPriceFormatter().format(orderPrice).toString()).append(AppLog.isNotBlank(typStr) ? ("\n" + typStr) : "");
                messageHandler.postMessage(msg.toString(), type);
            } else {
                dispatchOrderType(type);
            }
        }
    }

    /**
     * Checks against the model's contract, not the contract field. A zero or negative quantity
     * fails first. Otherwise the contract decides whether the quantity is an invalid lot size, and
     * the error quotes both numbers, e.g. 15.0 against a lot size of 10.
     */
    protected boolean validateLotSize(Double qty) {
        ContractOrder contract = entryLogic.getContract();
        if (qty.doubleValue() <= 0) {
            // no quantity (an emptied field): nothing goes out, as on the order ticket
            entryLogic.getProgress().setErrorMessage(ResourceStrings.getString(StringKey.ORDER_QUANTITY_REQUIRED));
            return false;
        }
        boolean isOk = false;
        if (contract.isInvalidLotSize(qty.doubleValue())) {
            String lotSizeErrText = ResourceStrings.getString(StringKey.ORDER_SIZE_NOT_MULTIPLE_LOT_SIZE_ERR, new Object[]{Double.toString(qty.doubleValue()), contract.getLotSize().toString()});
            entryLogic.getProgress().setErrorMessage(lotSizeErrText);
        } else {
            isOk = true;
        }
        return isOk;
    }

    /**
     * Fails with an error message when Account.isNoneOrNull holds for the current account.
     */
    protected boolean validateAccount() {
        boolean isOk;
        if (!Account.isNoneOrNull(account)) {
            isOk = true;
        } else {
            entryLogic.getProgress().setErrorMessage(ResourceStrings.getString(StringKey.YOU_MUST_SPECIFY_ACCOUNT));
            isOk = false;
        }
        return isOk;
    }

    /**
     * The codes match the trade button tags set in OrderEntryBase: 100 is a plain limit, 101 a
     * plain stop, and 102, 103 and 104 a limit parent with attached orders. beforeDispatch runs
     * even for an unknown code, which then sends nothing.
     */
    private void dispatchOrderType(int type) {
        entryLogic.beforeDispatch();
        switch (type) {
            case 100:
                sendLimitOrder();
                break;
            case 101:
                sendStopOrder();
                break;
            case 102:
                sendOrderWithTarget();
                break;
            case 103:
                sendOrderWithBracket();
                break;
            case 104:
                sendOrderWithStop();
                break;
            default:
                break;
        }
    }

    protected void sendOrderWithTarget() {
        // The current time in milliseconds, as text, links the orders: the parent gets it as its
        // link id and each attached order gets it as its reference id.
        String linkId = Long.toString(System.currentTimeMillis());
        OrderRequest request = buildOrder(OrderType.LIMIT, linkId);
        // Attaches only the opposite-side limit exit from buildStopLossOrder.
        request.addAttachedOrder(buildStopLossOrder(linkId));
        Control.getInstance().submitOrderRequest(request, entryLogic.getProgress());
    }

    protected void sendOrderWithBracket() {
        String linkId = Long.toString(System.currentTimeMillis());
        OrderRequest request = buildOrder(OrderType.LIMIT, linkId);
        // Both exits share the parent's link id: the stop-type exit is attached first, then the
        // limit exit.
        request.addAttachedOrder(buildOrderWithProfit(linkId));
        request.addAttachedOrder(buildStopLossOrder(linkId));
        Control.getInstance().submitOrderRequest(request, entryLogic.getProgress());
    }

    protected void sendOrderWithStop() {
        String linkId = Long.toString(System.currentTimeMillis());
        OrderRequest request = buildOrder(OrderType.LIMIT, linkId);
        // Attaches only the stop or stop-limit exit from buildOrderWithProfit.
        request.addAttachedOrder(buildOrderWithProfit(linkId));
        Control.getInstance().submitOrderRequest(request, entryLogic.getProgress());
    }

    protected void sendLimitOrder() {
        // No link id, so the order stands alone.
        OrderRequest order = buildOrder(OrderType.LIMIT, null);
        Control.getInstance().submitOrderRequest(order, entryLogic.getProgress());
    }

    protected void sendStopOrder() {
        OrderRequest order = buildOrder(OrderType.STOP, null);
        Control.getInstance().submitOrderRequest(order, entryLogic.getProgress());
    }

    /**
     * Builds an opposite-side stop or stop-limit exit using the row's stop type code. For a buy at
     * 100 with stop offset 2, the stop is 98; with STOP_LIMIT and a stop-limit offset of 0.5 the
     * limit is 97.5, otherwise 0. The limit goes into createOrder's stopPrice slot and the stop
     * into its price slot.
     */
    private OrderRequest buildOrderWithProfit(String linkId) {
        double stopPrice = applyOffset(side, orderPrice, primaryRow.stopOffset());
        OrderType orderType = OrderType.fromCode(primaryRow.stopType());
        double limitPrice = orderType == OrderType.STOP_LIMIT ? applyOffset(side, stopPrice, primaryRow.stopLimitOffset()) : 0d;
        return createOrder(orderType, getOppositeSide(), limitPrice, stopPrice, null, linkId);
    }

    /**
     * Builds an opposite-side limit exit at the order price moved by the negated target offset: a
     * buy at 100 with target offset 3 gives 103, a sell gives 97.
     */
    private OrderRequest buildStopLossOrder(String linkId) {
        double stopPrice = applyOffset(side, orderPrice, -1 * primaryRow.targetOffset());
        return createOrder(OrderType.LIMIT, getOppositeSide(), stopPrice, 0d, null, linkId);
    }

    private char getOppositeSide() {
        return side == 'B' ? 'S' : 'B';
    }

    /**
     * The parent uses the order price in both price slots and carries linkId as its link id, with
     * no reference id.
     */
    private OrderRequest buildOrder(OrderType orderType, String linkId) {
        return createOrder(orderType, side, orderPrice, orderPrice, linkId, null);
    }

    /**
     * A null account gives a null account id. Quantity always comes from the primary row, and time
     * in force is always the default code.
     */
    private OrderRequest createOrder(OrderType orderType, char side, double stopPrice, double price, String linkId, String refId) {
        String accountId = account != null ? account.getId() : null;
        stopPrice = contract.toPrice(contract.format(stopPrice)); // as the contract's prices show, with no rounding tail of applyOffset
        price = contract.toPrice(contract.format(price));
        OrderRequest request = OrderRequest.create(accountId, conid, Double.valueOf(primaryRow.quantity()), null, null, exchange, orderType, side, stopPrice, price, linkId, refId, TifOrder.DEFAULT.getCode(), Boolean.FALSE, null, null, false, false);
        request.setSource("mBook");
        return request;
    }

    /**
     * A buy moves the price down by the offset and any other side moves it up, so a negative
     * offset reverses the direction.
     */
    private static double applyOffset(char side, double from, double offset) {
        return (side == 'B') ? (from - offset) : (from + offset);
    }

    /**
     * Only the codes with attached orders get a label; the others return an empty string, which
     * confirmAndSubmit leaves off the message.
     */
    private static String getOrderTypeLabel(int type) {
        String orderType = "";
        switch (type) {
            case 102:
                orderType = ResourceStrings.getString(StringKey.WITH_TARGET);
                break;
            case 103:
                orderType = ResourceStrings.getString(StringKey.WITH_BRACKET);
                break;
            case 104:
                orderType = ResourceStrings.getString(StringKey.WITH_STOP);
                break;
        }
        return orderType;
    }

    /**
     * Keeps the last confirmation text and order code for the confirmation's callbacks: retry
     * dispatches the stored code, and cancel hands control back to the model through onOrderReady.
     */
    private class DeferredActionHandler extends ActivityBase.ActionHandler {
        private String pendingText;
        private int pendingCode;

        @Override
        protected String getMessage() {
            // Null until the first posted message has run.
            return pendingText;
        }

        public DeferredActionHandler() {
            // The qualified superclass call makes the activity the enclosing instance of the inner
            // ActionHandler.
            BookTraderOrderEntrySubscription.this.activity.super();
        }

        public void postMessage(String message, int type) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    pendingText = message;
                    pendingCode = type;
                    showPending();
                    activity.refreshState();
                }
            };
            // The fields are set, the pending message shown and the activity state refreshed
            // inside the task posted to WorkerThread, not in the caller.
            WorkerThread.getInstance().post(action);
        }

        @Override
        protected void onCancel() {
            entryLogic.onOrderReady();
        }

        @Override
        protected void onRetry() {
            dispatchOrderType(pendingCode);
        }
    }

    /**
     * Needs marketDataCallback to be set already. In snapshot mode the button is refreshed and the
     * callback seeded from contract details. In listener mode the callback is only pointed at the
     * contract record; subscribeOrderEntry adds it as a listener.
     */
    public void setSnapshotButtonListener(SnapshotButtonListener snapshotButtonListener) {
        this.snapshotListener = snapshotButtonListener;
        marketDataCallback.setListener(snapshotButtonListener);
        if(subscribed){
            snapshotListener.updateSnapshotButton();
            marketDataCallback.updateFromRecord(Control.getInstance().getContractDetails(conid));
        } else {
            marketDataCallback.setContract(Control.getInstance().findContractByConid(conid));
        }
    }

    /**
     * Clears both references to the listener. subscribe and refreshSnapshot dereference
     * snapshotListener, so a new listener must be set before either runs again.
     */
    public void onDetach(Activity activity) {
        snapshotListener = null;
        marketDataCallback.setListener((RecordUpdateListener) null);
    }

    /**
     * After Control.cancelOrder for the conid, snapshot mode requests a snapshot and listener mode
     * adds the callback to the contract record.
     */
    public void subscribeOrderEntry(){
        Control.getInstance().cancelOrder(conid);
        if(subscribed){
            refreshSnapshot();
        } else {
            Control.getInstance().findContractByConid(conid).addListener(marketDataCallback);
        }
        AppLog.log("BookTraderOrderEntrySubscription subscribed", true);
    }

    /**
     * Mirrors subscribeOrderEntry: snapshot mode requests one more snapshot by id, and listener
     * mode removes the callback from the record.
     */
    public void unsubscribeOrderEntry(){
        Control.getInstance().cancelOrderByKey(conid);
        if(subscribed) {
            Control.getInstance().requestSnapshotById(conid);
        } else {
            Control.getInstance().findContractByConid(conid).removeListener(marketDataCallback);
        }
        AppLog.log("BookTraderOrderEntrySubscription unsubscribed", true);
    }

    /**
     * Results arrive through the callback's updateFromRecord; the button is refreshed right after
     * the request is made, not when data returns.
     */
    public void refreshSnapshot(){
        Control.getInstance().requestSnapshotWithCallbacks(conid, marketDataCallback::updateFromRecord, MarketDataUtils.SNAPSHOT);
        snapshotListener.updateSnapshotButton();
    }

    /**
     * Receives record updates as a RecordUpdateListener, plus a hook to redraw the snapshot
     * button.
     */
    public interface SnapshotButtonListener extends RecordUpdateListener {
        void updateSnapshotButton();
    }
}
