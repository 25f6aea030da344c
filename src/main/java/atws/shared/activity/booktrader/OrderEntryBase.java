/*
 * Drives the book trader order panel around a model that is supplied later through attachLogic.
 * The constructor reads side, conid and exchange, base price, tool id and sec type from the
 * launching Intent. It also wraps the window in an account panel, starts an account task when
 * trading settings allow, and sets up the price header for the contract record. attachLogic must
 * run before most other methods: it sets the modes, chooses an account, builds the trade buttons,
 * summary and scroll panel, and calls the subclass hooks. A trade button click turns its tag into
 * a TransmitOrderTask that calls the host's doTransmit, and onOrderSubmit hands the tag to the
 * model's confirmAndSubmit.
 */
package atws.shared.activity.booktrader;

import account.Account;
import account.AccountManager;
import account.AccountLogicTask;
import columns.ColumnIds;
import columns.ColumnSpec;
import utils.AppLog;
import contract.SymbolFormatter;
import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OrderRecord;
import control.OrderSide;
import app.control.PriceFormatter;
import app.orders.ContractOrder;
import orders.OrderType;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.DimenIds;
import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringKey;
import atws.shared.activity.account.PendingAccountAdapter;
import atws.shared.activity.alerts.DialogFactory;
import atws.shared.activity.order.PriceHeader;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.allocation.ChooserMode;
import atws.shared.app.AccountInfo;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.model.OrderModel;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserAdapter;
import atws.shared.ui.component.CenterScrollView;
import atws.shared.util.ViewUtils;

import java.util.Collections;
import java.util.List;

/**
 * Base class for the book trader order entry panel.
 */
public abstract class OrderEntryBase {

    /**
     * Columns requested by the OrderModel that attachLogic creates when the model has no market
     * data callback yet.
     */
    private static final ColumnSpec ORDER_FIELDS = new ColumnSpec(ColumnIds.LAST_PRICE, ColumnIds.BID, ColumnIds.ASK, ColumnIds.LAST_SIZE, ColumnIds.BID_EXCHANGE, ColumnIds.ASK_EXCHANGE, ColumnIds.BID_SIZE, ColumnIds.ASK_SIZE, ColumnIds.CHANGE, ColumnIds.CHANGE_PERCENT, ColumnIds.SYMBOL);

    protected BookTraderModel logic;
    /**
     * Initialised from the primary row's default and flipped by toggleMirrored; onOrderSubmit
     * passes it as the second argument of confirmAndSubmit.
     */
    private boolean mirrored;
    /**
     * When true, the container looked up as complex_order_buttons_container is shown and the
     * simple one hidden; when false, the reverse.
     */
    protected boolean simpleMode;
    private View simpleButtons;
    private View complexButtons;
    private int buttonColor;
    /**
     * The latest TransmitOrderTask, kept so that dialog 94 can run it later.
     */
    private Runnable pendingAction;
    /**
     * Read from the Intent, with '0' when the extra is absent; only 'B' gets buy colours and
     * labels.
     */
    private char side;
    protected BookTraderHost parentActivity;
    private String conidExchange;
    private String toolId;
    private String secType;
    protected String basePrice;
    /**
     * Null when trading settings are not allowed; onStop checks for that.
     */
    private final AccountLogicTask subscription;
    protected OrderSummary summary;
    private PriceHeader priceHeaderButton;
    private final TextView titleView;
    private final View chartHeader;
    private final PendingAccountAdapter orderPanel;
    private OrderRecord orderRecord;

    public boolean isMirrored() {
        return mirrored;
    }

    public String getConidExchange() {
        return conidExchange;
    }

    public String getToolId() {
        return toolId;
    }

    public String getSecType() {
        return secType;
    }

    public OrderEntryBase(BookTraderHost activity, Intent intent) {
        parentActivity = activity;
        // Side defaults to '0'; the string extras stay null when missing.
        side = intent.getCharExtra("atws.act.contractdetails.orderSide", '0');
        conidExchange = intent.getStringExtra("atws.activity.conidExchange");
        basePrice = intent.getStringExtra("atws.activity.booktrader.basePrice");
        toolId = intent.getStringExtra("atws.activity.booktrader.toolId");
        secType = intent.getStringExtra("atws.activity.secType");

        View contentView = activity.getActivity().getWindow().getDecorView();
        // Each panel refresh also re-runs updateButtonVisibility, which uses views that are only
        // assigned in attachLogic.
        orderPanel = new PendingAccountAdapter(contentView, null) {
            @Override
            protected void onRefresh() {
                super.onRefresh();
                updateButtonVisibility();
            }
        };

        // The task posts setupAccountChooser, which returns early if attachLogic has not run yet.
        // attachLogic then calls it itself, so whichever runs second builds the chooser.
        if (Control.getInstance().getReadOnlyState().isAllowTradingSettings()) {
            subscription = new AccountLogicTask("BookTraderOrderEntryLogic") {
                @Override
                protected void execute() {
                    AccountInfo.post(new Runnable() {
                        @Override
                        public void run() {
                            setupAccountChooser();
                        }
                    });
                }
            };
            subscription.start();
        } else {
            subscription = null;
        }

        // Looked up once here; hasOrder and the price header both use this record.
        orderRecord = Control.getInstance().findContractByConid(conidExchange);
        chartHeader = findView(IdRes.chart_price_select_header);
        titleView = activity.getTitleView();
        // Runs last because it needs both chartHeader and orderRecord.
        setupChartPriceButton();
    }

    /**
     * All work runs on the UI thread, so this may be called from any thread. setupChartPriceButton
     * creates the header only once but re-enables snapshot on each call where hasOrder holds.
     */
    public void updateOrder(final OrderRecord rec) {
        parentActivity.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setupChartPriceButton();
                // Delayed data makes the model request a refresh.
                if (MarketDataUtils.isDelayedData(rec.getConid())) {
                    logic.requestRefresh();
                }
                if (priceHeaderButton != null) {
                    priceHeaderButton.showQuote(rec);
                }
                String formattedSymbol = SymbolFormatter.formatSymbol(rec);
                if (AppLog.isNotBlank(formattedSymbol)) {
                    setHeaderText(formattedSymbol, side);
                }
            }
        });
    }

    /**
     * A blank side label is used as is, with no trailing space. Otherwise label L and symbol S
     * give "L S", which is then passed through ViewUtils.formatHeader.
     */
    private void setHeaderText(CharSequence symbol, char side) {
        String label = OrderSide.fromCode(side).getDisplayName();
        String prefix = AppLog.isBlank(label) ? (label) : (label + " ");
        CharSequence text = TextUtils.concat(prefix, symbol);
        titleView.setText(ViewUtils.formatHeader(text));
    }

    /**
     * True when the record's conid has delayed market data; the price header uses it to choose
     * between the chart and the snapshot dialog.
     */
    public boolean hasOrder(){
        return MarketDataUtils.isDelayedData(orderRecord.getConid());
    }

    /**
     * Runs from attachLogic and from the account task. With no contract, the allowed allocation
     * list is empty. The chooser is built once and shows Account.NONE when the model has no
     * account but allocation groups exist; later calls only refresh it.
     */
    protected void setupAccountChooser() {
        if (logic == null) {
            return;
        }
        List<String> allowedIds = Collections.emptyList();
        ContractOrder contractOrder = logic.getContract();
        if (contractOrder != null) {
            allowedIds = contractOrder.getAccountTypes();
        }
        if (Control.getInstance().getAllocationHolder().isAllowed(ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, allowedIds)) {
            if (accountChooser == null) {
                accountChooser = AccountChooserAdapter.create(parentActivity.getActivity(), LayoutIds.account_chooser_order_entry, false, true, ViewUtils.getColor(parentActivity.getActivity(), ColorIds.secondary_text), true);
                AccountChoicerView chooser = accountChooser.getChoicerView();
                chooser.showAllocations(120L);
                chooser.changeAccount(false);
                chooser.respectPrivacyMode(false);
                chooser.selectedAccount(logic.getAccount() == null && AccountManager.instance().hasAllocationGroups() ? Account.NONE : logic.getAccount());
                chooser.allocationDisplayMode(ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
                chooser.allowedAllocIds(allowedIds);

                // The chooser goes into view_acc_holder, and the selection listener is attached
                // only after the initial account has been set.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout container = (LinearLayout) findView(IdRes.view_acc_holder);
                container.addView(accountChooser.view(), lp);
                chooser.setOnItemSelectedListener(accountSelectListener);
                refreshAccountChooser();
            } else {
                refreshAccountChooser();
            }
        }
    }

    /**
     * Resets to position 0 with the listener removed, so the reset is not taken as a user choice.
     * It then selects the first item equal to the model's account with the listener back on, which
     * writes the same account back. With no account, the selection is left alone.
     */
    private void refreshAccountChooser() {
        AccountChoicerView chooser = accountChooser.getChoicerView();
        Account selectedAccount = logic.getAccount();
        chooser.updateAdapter();
        if (selectedAccount != null) {
            chooser.setOnItemSelectedListener(null);
            chooser.setSelected(false);
            chooser.setSelection(0, false);
            chooser.setOnItemSelectedListener(accountSelectListener);
            int count = chooser.getCount();
            for (int i = 0; i < count; i++) {
                Object selectedItem = chooser.getItemAtPosition(i);
                if (selectedItem.equals(selectedAccount)) {
                    chooser.setSelection(i);
                    break;
                }
            }
        }
        chooser.updateAdapterSelection();
    }

    /**
     * Stays null until the allocation holder allows a chooser; attachLogic reads null as no
     * chooser and sets a default account instead.
     */
    private AccountChooserAdapter accountChooser = null;

    private final AdapterView.OnItemSelectedListener accountSelectListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AccountChoicerView chooser = accountChooser.getChoicerView();
            Object selectedItem = chooser.getItemAtPosition(position);
            Account selectedAccount = (selectedItem instanceof Account) ? (Account) selectedItem
                    : AccountManager.findAccountByName(selectedItem.toString());
            if (selectedAccount != null) {
                logic.setAccount(selectedAccount);
                chooser.selectedAccount(selectedAccount);
                orderPanel.setAccount(selectedAccount);
            }
            updateWatermark();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * Initializes the subclass views.
     */
    protected abstract void initViews();

    /**
     * Must run before the methods that use logic. logic is set first because setupAccountChooser
     * returns early without it.
     */
    public void attachLogic(BookTraderModel newLogic) {
        logic = newLogic;
        simpleMode = logic.getPrimaryRow().isSimple();
        mirrored = logic.getPrimaryRow().isMirroredDefault();
        setupAccountChooser();
        // Without a chooser, a model that has no account gets the selected account or, failing
        // that, Account.NONE.
        if (accountChooser == null) {
            Account currentAccount = Control.getInstance().getSelectedAccount();
            if (logic.getAccount() == null) {
                logic.setAccount(currentAccount == null ? Account.NONE : currentAccount);
            }
        }
        // setupTradeButtons assigns the containers that updateButtonVisibility uses, and initViews
        // runs before setupListeners.
        setupTradeButtons();
        LinearLayout accountView = (LinearLayout) findView(IdRes.view_acc_holder);
        ViewUtils.hideKeyboard(parentActivity.getActivity(), accountView.getWindowToken());
        setupSummary();
        setupScrollPanel();
        initViews();
        updateButtonVisibility();
        setupListeners();
        Account account = logic != null ? logic.getAccount() : null;
        orderPanel.setAccount(account);
        // An existing market data callback is kept, so re-attaching does not replace it.
        if (logic.getMarketDataCallback() == null) {
            final OrderModel mdRequest = new OrderModel(parentActivity, ORDER_FIELDS);
            logic.setMarketDataCallback(mdRequest);
        }
    }

    /**
     * Tags 100 to 104 are the order codes the click listener passes on; they match the codes that
     * BookTraderOrderEntrySubscription.dispatchOrderType handles.
     */
    private void setupTradeButtons() {
        // Set color of buttons based on Side of Order
        buttonColor = ViewUtils.getColor(parentActivity.getActivity(), (side == 'B') ? (ColorIds.buy_blue_background) : (ColorIds.common_red_background));
        Button limit = (Button) findView(IdRes.button_trade_limit);
        Button stop = (Button) findView(IdRes.button_trade_stop);
        Button target = (Button) findView(IdRes.button_trade_w_target);
        Button bracket = (Button) findView(IdRes.button_trade_w_bracket);
        Button stopButton = (Button) findView(IdRes.button_trade_w_stop);
        simpleButtons = findView(IdRes.simple_order_buttons_container);
        complexButtons = findView(IdRes.complex_order_buttons_container);

        String actionPrefix = ResourceStrings.getString((side == 'B') ? StringKey.BUY : StringKey.SELL) + " ";
        setupTradeButton(limit, actionPrefix + ResourceStrings.getString(StringKey.LIMIT), 100);
        setupTradeButton(stop, actionPrefix + ResourceStrings.getString(StringKey.STOP), 101);
        setupTradeButton(target, actionPrefix + ResourceStrings.getString(StringKey.WITH_TARGET), 102);
        setupTradeButton(bracket, actionPrefix + ResourceStrings.getString(StringKey.WITH_BRACKET), 103);
        setupTradeButton(stopButton, actionPrefix + ResourceStrings.getString(StringKey.WITH_STOP), 104);
    }

    /**
     * Shows the user name in upper case, or hides the view when the name is blank.
     */
    protected void updateWatermark() {
        String watermark = Control.getInstance().getUserName();
        TextView textView = (TextView) findView(IdRes.watermark_text);
        if (AppLog.isNotBlank(watermark)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(watermark.toUpperCase());
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener tradeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The model's account wins; without one, the globally selected account is used. A
            // restricted account gets dialog 91 and no order, while a null account goes through.
            // In the background, dialog 94 is shown instead, built by createDialog around
            // pendingAction.
            Account account;
            if (logic == null || logic.getAccount() == null) {
                account = Control.getInstance().getSelectedAccount();
            } else {
                account = logic.getAccount();
            }
            if (account != null && account.isRestricted()) {
                parentActivity.getActivity().showDialog(91);
            } else {
                pendingAction = new TransmitOrderTask((Integer) v.getTag());
                if (!AppHolder.instance().isInBackground()) {
                    pendingAction.run();
                } else {
                    parentActivity.getActivity().showDialog(94);
                }
            }
        }
    };

    /**
     * Turns rounding on for the formatter it returns.
     */
    public PriceFormatter buildOrderParams() {
        PriceFormatter fmtr = logic.getContract().getPriceFormatter();
        fmtr.setRounded(true);
        return fmtr;
    }

    /**
     * Only on tablets or in portrait. If the scroll panel is shorter than the top panel, the price
     * list grows by the difference, capped at the minimum-height dimension times
     * OrderSummary.SCALE_FACTOR. Example: list height 300, top 900 and scroll 800 give 400, unless
     * the cap is lower.
     */
    private void setupScrollPanel() {
        final View scrollPanel = findView(IdRes.be_scroll_panel);
        final View topPanel = findView(IdRes.view_top_panel);
        if (parentActivity.getActivity() != null && (ViewUtils.isTablet(parentActivity.getActivity()) || parentActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            scrollPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // make sure the price list height fits the available scroll panel height,
                // so that buttons are always visible
                @Override
                public void onGlobalLayout() {
                    if (scrollPanel.getHeight() < topPanel.getHeight()) {
                        CenterScrollView priceList = (CenterScrollView) findView(IdRes.price_list);
                        ViewGroup.LayoutParams params = priceList.getLayoutParams();
                        params.height = Math.min(params.height + (topPanel.getHeight() - scrollPanel.getHeight()), ResourceStrings.getDimensionPixelSize(DimenIds.booktrader_price_list_min_height) * OrderSummary.SCALE_FACTOR);
                        priceList.center();
                    }
                    // Removed after the first layout pass, whether or not the list was resized.
                    scrollPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Creates the dialogs handled by the order entry.
     */
    public Dialog createDialog(int id) {
        // Ids 13 and 16 come from the model. Id 94 needs a pending action and otherwise returns
        // null, like any unknown id.
        switch (id) {
            case 13:
                return logic.getWarningDialog();
            case 16:
                return logic.getMessageDialog();
            case 91:
                return DialogFactory.createDialog(parentActivity.getActivity(), id);
            case 94:
                if (pendingAction != null) {
                    return DialogFactory.createDialog(parentActivity.getActivity(), pendingAction, null, true, id);
                }
                break;
        }
        return null;
    }

    /**
     * Submits the order for the given trade button.
     *
     * @param buttonId Type of order, one of the IDs for the trade buttons
     */
    public void onOrderSubmit(int buttonId) {
        // refreshView runs before submitting, and mirrored becomes confirmAndSubmit's second
        // argument.
        refreshView();
        logic.confirmAndSubmit(buttonId, mirrored);
    }

    /**
     * Index 0 is STOP and index 1 is STOP_LIMIT; any stop type code other than STOP_LIMIT selects
     * 0.
     */
    protected void setupSpinner(Spinner spinner) {
        BookTraderStopType orderTypes[] = new BookTraderStopType[]{new BookTraderStopType(OrderType.STOP), new BookTraderStopType(OrderType.STOP_LIMIT)};
        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(parentActivity.getActivity(), getLayoutResId(), orderTypes);
        spinner.setAdapter(adapter);
        spinner.setSelection(OrderType.fromCode(logic.getPrimaryRow().stopType()) != OrderType.STOP_LIMIT ? 0 : 1, false);
    }

    /**
     * formatPrice runs first, since it may store the parsed base price in the model. The tick
     * count is then taken from the formatted text parsed back to a price.
     */
    public void setupSummary() {
        PriceFormatter priceFormatter = logic.getContract().getPriceFormatter();
        String fmtPrice = formatPrice(priceFormatter);
        double basePriceTicks = priceFormatter.toTicks(logic.getContract().toPrice(fmtPrice)).getValue();
        summary = new OrderSummary(parentActivity.getActivity(), parentActivity.getLayoutInflater(), priceFormatter, basePrice, fmtPrice, basePriceTicks, parentActivity.statusBarColor());
    }

    /**
     * A negative model price counts as unset, so basePrice is parsed and stored. If the result is
     * still negative, the raw basePrice string is returned instead of a formatted one.
     */
    protected String formatPrice(PriceFormatter fmtr) {
        if (logic.getPrice() < 0) {
            double tmpVal = fmtr.parse(basePrice).getValue();
            logic.setPrice(tmpVal);
        }
        return logic.getPrice() >= 0 ? fmtr.format(logic.getPrice()).toString() : basePrice;
    }

    /**
     * Views are looked up through the host.
     */
    protected View findView(int id) {
        return parentActivity.findViewById(id);
    }

    /**
     * Returns the layout resource used for the order type spinner items.
     */
    protected abstract int getLayoutResId();

    /**
     * Sets up the listeners of the subclass views.
     */
    protected abstract void setupListeners();

    /**
     * Updates button visibility based on simple mode.
     */
    public void updateButtonVisibility() {
        // INVISIBLE keeps the hidden container's space in the layout.
        simpleButtons.setVisibility(simpleMode ? View.INVISIBLE : View.VISIBLE);
        complexButtons.setVisibility(simpleMode ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns the selected order type.
     */
    public abstract BookTraderStopType getOrderType();

    /**
     * Updates the input fields before an order is submitted.
     */
    public abstract void refreshView();

    /**
     * buttonColor must already be set, as setupTradeButtons does before calling this.
     */
    private void setupTradeButton(Button butt, String title, Integer tag) {
        butt.setText(title);
        butt.setTag(tag);
        butt.setOnClickListener(tradeButtonClickListener);
        butt.setBackgroundColor(buttonColor);
    }

    /**
     * True when the subclass's selected order type is STOP_LIMIT.
     */
    protected boolean isSell() {
        return getOrderType().orderType() == OrderType.STOP_LIMIT;
    }

    public char getSide() {
        return side;
    }

    public void toggleMirrored() {
        mirrored = !mirrored;
    }

    /**
     * Transmits the order of the pressed trade button.
     */
    private final class TransmitOrderTask implements Runnable {

        /**
         * The button tag; when it is null, nothing is sent.
         */
        private final Integer orderType;

        private TransmitOrderTask(Integer orderType) {
            this.orderType = orderType;
        }

        @Override
        public void run() {
            // This can run later, from dialog 94, so the exit state is checked at run time.
            if (AppHolder.instance().isExiting()) {
                return;
            }
            if (orderType != null) {
                parentActivity.doTransmit(orderType);
            }
        }
    }

    /**
     * Releases the account panel and cancels the account task if one was started.
     */
    public void onStop() {
        orderPanel.release();
        if (subscription != null) {
            subscription.cancel();
        }
    }

    /**
     * Only updates the header's refresh-enabled state, and does nothing before the header exists.
     */
    public void hideChartPopup() {
        if (priceHeaderButton != null) {
            priceHeaderButton.updateRefreshEnabled();
        }
    }

    /**
     * Creates the header once. A click opens the chart when hasOrder is true, and otherwise a
     * snapshot dialog for the record. Snapshot is enabled on each call where hasOrder holds, and
     * the header is always made visible.
     */
    private void setupChartPriceButton() {
        if (priceHeaderButton == null) {
            priceHeaderButton = new PriceHeader(parentActivity.getActivity(), chartHeader, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(hasOrder()){
                        logic.openChart();
                    } else {
                        SnapshotDialog.showForRecord(parentActivity.getActivity(), orderRecord);
                    }
                }
            }, hasOrder(), orderRecord);
        }
        if (hasOrder()) {
            priceHeaderButton.enableSnapshot();
        }
        chartHeader.setVisibility(View.VISIBLE);
    }
}
