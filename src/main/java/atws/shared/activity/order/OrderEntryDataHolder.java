package atws.shared.activity.order;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AccountManager;
import app.control.Control;
import app.control.PriceFormatter;
import app.orders.ContractOrder;
import app.orders.IndexedLabel;
import app.orders.OrderAttachType;
import app.orders.OrderPreset;
import app.orders.OrderRequest;
import app.orders.OrderRulesHolder;
import app.orders.OrderTypeHolder;
import app.orders.OrderView;
import app.orders.PresetRules;
import app.orders.TifOrder;
import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.TwsSlider;
import messages.InvalidDataException;
import messages.fields.FieldKeys;
import orders.OrderType;
import orders.TifRestriction;
import orders.preview.OrderPreview;
import utils.AppLog;

/**
 * The order form of an order ticket, made of the order rows: the quantity, the order type (tabs in
 * the simplified view, a drop-down in the full one), the limit price, the stop or trigger price, the
 * trailing amount and its unit, the relative offset, the price cap, the time in force, outside
 * regular hours, the decision maker; the attached orders' hint, the account's values and the
 * preview. Each row is shown where the order type and the contract's order rules make it available,
 * filled from the rules and the user's preset, or bound to an order being changed; the form checks
 * what the user typed and builds the order request (and its preview) from it. The chart trader
 * reads and sets its prices.
 */
public class OrderEntryDataHolder {
    /** The row specs: the ids the order rules use to point at a row (OrderRow.getDefaultSpec). */
    public static final IndexedLabel TIF_NONE = new IndexedLabel(-1, "");
    public static final IndexedLabel TIF_TIME_IN_FORCE = new IndexedLabel(7, "TIF");
    public static final IndexedLabel TIF_TRAILING_AMOUNT = new IndexedLabel(4, "TA");
    public static final IndexedLabel TIF_TRIGGER_PRICE = new IndexedLabel(18, "TT");
    public static final IndexedLabel TIF_REL_PRC_OFFSET = new IndexedLabel(6, "ROA");
    public static final IndexedLabel TIF_PRICE_CAP = new IndexedLabel(19, "PC");
    private static final IndexedLabel QUANTITY_SPEC = new IndexedLabel(2, "QTY");
    private static final IndexedLabel LIMIT_PRICE_SPEC = new IndexedLabel(1, "LP");

    public static final String TRUE_TEXT = "Yes";
    public static final String FALSE_TEXT = "No";

    /** The screen that holds the ticket. */
    public interface Host {
        ContractOrder getContract();

        ViewGroup getContainer();
    }

    /** A time in force the chosen order type does not allow. */
    public interface TifAndConflictedOrderTypeHolder {
        TifRestriction getRestriction();

        OrderType getOrderType();
    }

    /** Whether the user saw that a preset filled the ticket. */
    public static class PresetAppliedHolder {
        private boolean m_applied;

        public boolean isApplied() {
            return m_applied;
        }

        public void setApplied(boolean applied) {
            m_applied = applied;
        }
    }

    private final OrderEntryForm m_form;
    private final List<OrderRow<?>> m_rows = new ArrayList<>();
    private final QuantityRow m_quantity;
    private final SimplifiedOrderTypeTabs m_orderTypeTabs;
    private final OrderTypeRow m_orderType;
    private final LimitPriceEditor m_limitPrice;
    private final TriggerPriceParamItem m_triggerPrice;
    private final TrailingAmountPriceItem m_trailingAmount;
    private final TrailingAmountUnitItem m_trailingUnit;
    private final RelPctEditor m_relPct;
    private final PriceCapEditor m_priceCap;
    private List<OrderTypeHolder> m_orderTypes;
    private final ArrayList<TifOrder> m_tifs = new ArrayList<>();
    private final RegularTifRow m_tif;
    private final SwitchParamItem m_outsideRth;
    private final DecisionMakersRow m_decisionMakers;
    private final AttachOrderView<Object> m_attachOrder;
    private final AccountValuesHolder m_accountValues;
    private final TextView m_accountInfo;
    private final View m_scroll;
    private final OrderPreviewExpandHeader m_previewHeader;
    private final PresetAppliedHolder m_presetHolder = new PresetAppliedHolder();
    private char m_side = 'B';
    private ContractOrder m_rules;
    private OrderView m_orderView;
    private OrderPreview.OrderPreviewResponse m_preview;
    private boolean m_enabled = true;
    private boolean m_previewVisible = true;
    private boolean m_simplified;
    private boolean m_fundsShown;
    private boolean m_cashQtyEditable;
    private boolean m_modified;
    private boolean m_newOrder = true;
    /** The user's values were put back (applyParcelData, after a rebuild or over the order's data): they stay while they differ from it. */
    private boolean m_restored;
    private String m_algoParams;

    public OrderEntryDataHolder(OrderEntryForm form) {
        m_form = form;
        OrderRow.ValueListener changed = new OrderRow.ValueListener() {
            @Override
            public void onChange(Object entry, Object value) {
                if (entry == m_orderTypeTabs) {
                    if (value.equals(m_orderType.getValue())) {
                        return; // the tab the form selected
                    }
                    m_orderType.setValue((OrderTypeHolder) value);
                }
                m_modified = true;
                refreshRowsAfterChange();
                m_form.refresh();
                if (entry == m_quantity) {
                    m_form.setPrice((Double) value); // the form's quantity change (the ticket's performance web app follows it)
                }
            }
        };
        m_quantity = add(new QuantityRow(form, changed));
        m_orderTypeTabs = add(new SimplifiedOrderTypeTabs(this, form.findViewById(R.id.oe_order_type_tabs), form.getActivity(), changed));
        m_orderType = add(new OrderTypeRow(form, changed));
        m_limitPrice = add(new LimitPriceEditor(form, changed));
        m_triggerPrice = add(new TriggerPriceParamItem(form, changed, this) {
            @Override
            public boolean isStopPriceMode() {
                return !getOrderType().isTrailing();
            }

            /** No stop or trigger price yet: the field is empty, not "0.0". */
            @Override
            protected boolean isZeroHidden() {
                return true;
            }
        });
        m_trailingAmount = add(new TrailingAmountPriceItem(form, changed, this));
        m_trailingUnit = add(new TrailingAmountUnitItem(form, changed, this));
        m_trailingUnit.setValue("amt");
        m_relPct = add(new RelPctEditor(form, changed, this));
        m_relPct.setMaxValue(100.0);
        m_priceCap = add(new PriceCapEditor(form, changed, this));
        m_tifs.add(TifOrder.DEFAULT);
        m_tif = add(new RegularTifRow(this, form, m_tifs, form.findViewById(R.id.oe_tif_row), changed));
        m_outsideRth = add(new SwitchParamItem(form, R.id.oe_outside_rth_row, R.id.oe_outside_rth_row, R.id.oe_outside_rth, R.id.oe_outside_rth_value, changed) {
            @Override
            public void bindOrder(Object order) {
                setValue(Boolean.TRUE.equals(m_tif.extractValue((OrderView) order)));
            }
        });
        m_outsideRth.setValue(Boolean.FALSE);
        m_decisionMakers = add(new DecisionMakersRow(form, form.findViewById(R.id.oe_decision_makers_row), changed) {
        });
        m_scroll = form.findViewById(R.id.oe_scroll);
        m_previewHeader = new OrderPreviewExpandHeader(form);
        m_attachOrder = new AttachOrderView<>(form.findViewById(R.id.oe_attach_order), form.getActivity(), m_orderType.getField(), this::hasSelectedAttachedOrders);
        m_accountValues = new AccountValuesHolder(form.findViewById(R.id.oe_account_values));
        m_accountInfo = (TextView) form.findViewById(R.id.oe_account_info);
        List<OrderTypeHolder> types = new ArrayList<>();
        types.add(new OrderTypeHolder(OrderType.LIMIT.getCode()));
        setOrderTypes(types);
        m_tif.setValue(TifOrder.DEFAULT);
        updateAccountData();
        refreshRowsAfterChange();
    }

    private <R extends OrderRow<?>> R add(R row) {
        m_rows.add(row);
        return row;
    }

    // --- the rows ------------------------------------------------------------------------------

    /** The quantity: a number greater than zero, typed into the row's field. */
    static class QuantityRow extends OrderRow<Double> {
        QuantityRow(OrderEntryForm form, ValueListener listener) {
            super(form.getActivity(), null, form.findViewById(R.id.oe_quantity_row), Integer.MAX_VALUE, R.id.oe_row_value, listener);
            editor().addTextChangedListener(new atws.shared.ui.SimpleTextWatcher() {
                @Override
                public void afterTextChanged(android.text.Editable s) {
                    storeValue(parseValue(s.toString()));
                    getListener().onChange(QuantityRow.this, getValue());
                }
            });
        }

        EditText editor() {
            return (EditText) getValueView();
        }

        @Override
        public IndexedLabel getDefaultSpec() {
            return QUANTITY_SPEC;
        }

        @Override
        protected void setItems(List<Double> items) {
        }

        @Override
        protected void applyValue(Double value) {
        }

        @Override
        public Double readValue() {
            return parseValue(editor().getText().toString());
        }

        @Override
        public void bindOrder(Object order) {
            Object qty = ((OrderView) order).getNumericValue();
            if (qty instanceof Number) {
                setValue(((Number) qty).doubleValue());
            }
        }

        @Override
        protected Double parseValue(String text) {
            return AppLog.parseDouble(text != null ? text.trim() : null);
        }

        @Override
        protected String formatValue(Double value) {
            return value == Math.rint(value) ? Long.toString(value.longValue()) : value.toString();
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            editor().setEnabled(enabled);
        }

        @Override
        public void onRefresh() {
            setShown(true);
        }
    }

    /** The order type of the full view: a drop-down of the types the contract's rules allow. */
    class OrderTypeRow extends DropDownParamItem<OrderTypeHolder> {
        OrderTypeRow(OrderEntryForm form, ValueListener listener) {
            super(form, new ArrayList<>(), form.findViewById(R.id.oe_order_type_row), R.id.oe_order_type_anchor, R.id.oe_order_type_value,
                    R.id.oe_order_type_label, listener);
        }

        @Override
        protected OrderTypeHolder parseValue(String text) {
            return new OrderTypeHolder(OrderType.fromName(text).getCode());
        }

        @Override
        protected String formatValue(OrderTypeHolder value) {
            return value.getOrderType().getDisplayName();
        }

        @Override
        protected Object toValue(String displayText) {
            return parseValue(displayText);
        }

        @Override
        public void bindOrder(Object order) {
            Object spec = ((OrderView) order).getOrderSpec();
            if (spec instanceof OrderTypeHolder) {
                setValue((OrderTypeHolder) spec);
            }
        }

        @Override
        public void onRefresh() {
            setShown(!isSimplifiedView());
        }
    }

    /** The limit price, shown for the order types that have one. */
    class LimitPriceEditor extends PriceEditor {
        LimitPriceEditor(OrderEntryForm form, ValueListener listener) {
            super(OrderEntryDataHolder.this, form, null, form.findViewById(R.id.oe_limit_price_row), R.id.oe_price_button, R.id.oe_price_value,
                    listener, R.id.oe_price_drop_down, R.id.oe_row_value, R.id.oe_price_minus, R.id.oe_price_plus);
        }

        @Override
        public IndexedLabel getDefaultSpec() {
            return LIMIT_PRICE_SPEC;
        }

        @Override
        protected int getRowId() {
            return R.id.hidden_focus_requester;
        }

        /** A typed price is kept as typed, so that a price off the tick is refused with its message. */
        @Override
        protected boolean isRoundingEnabled() {
            return false;
        }

        @Override
        public void bindOrder(Object order) {
            applyInput(((OrderView) order).getLimitPrice());
        }

        @Override
        public void onRefresh() {
            setShown(hasLimit(getOrderType()));
        }
    }

    public int size() {
        return m_rows.size();
    }

    public Object get(int index) {
        return m_rows.get(index);
    }

    // --- what the form holds -------------------------------------------------------------------

    public Host getDataHolderActivity() {
        return new Host() {
            @Override
            public ContractOrder getContract() {
                return m_rules;
            }

            @Override
            public ViewGroup getContainer() {
                return m_form.getContainer();
            }
        };
    }

    public PriceFormatter getOrderRules() {
        return m_rules != null ? m_rules.getPriceFormatter() : PriceFormatter.getDefault();
    }

    public OrderType getOrderType() {
        OrderTypeHolder h = m_orderType.getValue();
        return h != null ? h.getOrderType() : OrderType.EMPTY;
    }

    public char getSideKey() {
        return m_side;
    }

    public char getSide() {
        return m_side;
    }

    public void setSideChar(char side) {
        m_side = side;
    }

    public Account getAccount() {
        Account a = Control.getInstance().getSelectedAccount();
        return a != null && a != Account.ALL ? a : first(AccountManager.getAccounts(Account.ACCOUNT));
    }

    private static Account first(List<Account> accounts) {
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /** The quantity typed. */
    public Double getCurrentPrice() {
        return m_quantity.readValue();
    }

    /** The limit price. */
    public Object getQuantityValue() {
        return price(m_limitPrice);
    }

    /** The stop price (the trigger price of an order type that does not trail). */
    public Object getPriceValue() {
        return getOrderType().isTrailing() ? null : price(m_triggerPrice);
    }

    /** The trigger price of a trailing order. */
    public Object getTriggerValue() {
        return getOrderType().isTrailing() ? price(m_triggerPrice) : null;
    }

    /** The price cap. */
    public Object getAmountValue() {
        return price(m_priceCap);
    }

    /** The price of an editor; null when there is none (empty, zero or unlimited). */
    private static Double price(PriceEditor editor) {
        Object v = editor.readValue();
        return v instanceof Double && (Double) v != PriceFormatter.NO_VALUE && !PriceFormatter.isZero((Double) v) ? (Double) v : null;
    }

    /** Sets the limit price. */
    public void setCashQty(double price) {
        m_limitPrice.setValue(price);
    }

    /** Sets the stop price. */
    public void setPriceValue(Double price) {
        m_triggerPrice.setValue(price);
    }

    /** Sets the dominant price: the order type's first chart trader price (a limit order's limit price). */
    public void setAuxPrice(double price) {
        java.util.List<atws.shared.chart.OrderPriceType> types = atws.shared.chart.ChartTraderModel.getLinePriceTypes(getOrderType());
        if (types != null && !types.isEmpty() && types.get(0) == atws.shared.chart.OrderPriceType.limit) {
            setCashQty(price);
        } else {
            setPriceValue(price);
        }
        m_modified = true; // a price picked on the chart is an edit, as a typed one
        refreshRowsAfterChange();
        m_form.refresh();
    }

    public void setTriggerValue(Double price) {
        m_triggerPrice.setValue(price);
    }

    /** The price cap. */
    public void setAmountValue(Double price) {
        m_priceCap.setValue(price);
    }

    /** The quantity copied from the position (AccountValuesHolder). */
    public void setAmountValue(double quantity) {
        m_quantity.setValue(quantity);
    }

    public void setAlgoParams(String algoParams) {
        m_algoParams = algoParams;
    }

    /** The amount of the last preview (its first figure). */
    public Double getPreviewAmount() {
        List<String> amount = m_preview != null ? m_preview.getAmount() : null;
        return amount != null && !amount.isEmpty() ? AppLog.parseDouble(amount.get(0).replace(",", "")) : null;
    }

    public PresetAppliedHolder getPresetHolder() {
        return m_presetHolder;
    }

    // --- order types ---------------------------------------------------------------------------

    private static boolean hasLimit(OrderType t) {
        return t == OrderType.LIMIT || t == OrderType.STOP_LIMIT || t == OrderType.LIMIT_ON_CLOSE || t == OrderType.LIMIT_ON_OPEN
                || t == OrderType.TRAILING_LIMIT || t == OrderType.LIMIT_IF_TOUCHED;
    }

    public boolean isMarketableType(OrderType type) {
        return isMarketableTypeOf(type);
    }

    public static boolean isMarketableTypeOf(OrderType type) {
        return type == OrderType.MARKET || type == OrderType.MARKET_ON_CLOSE || type == OrderType.MARKET_ON_OPEN;
    }

    /** A trailing order type: it takes the trailing amount and its unit. */
    public boolean isStopLossOrderType() {
        return getOrderType().isTrailing();
    }

    /** An order type with a trigger: the stop price of a stop (if touched) order, the trigger price of a trailing one. */
    public boolean isTrailingOrderType() {
        OrderType t = getOrderType();
        return t == OrderType.STOP || t == OrderType.STOP_LIMIT || t.isTrailing() || t == OrderType.MARKET_IF_TOUCHED
                || t == OrderType.LIMIT_IF_TOUCHED;
    }

    /** A relative order: it takes its offset in percent. */
    public boolean isProfitTakerOrderType() {
        return getOrderType() == OrderType.RELATIVE;
    }

    public boolean isCashQtyOrderType() {
        return false;
    }

    /** An order type whose price is a cap (PriceCapEditor). */
    public boolean isOrderTypeHidden() {
        return getOrderType() == OrderType.PRICE_CAPPED;
    }

    public boolean isOrderTypeLimited() {
        return hasLimit(getOrderType());
    }

    /** The simplified view: order type tabs (limit, market), the quantity and the limit price. */
    public boolean isSimplifiedView() {
        return m_simplified;
    }

    /** The view the user chose (true: the simplified one), kept in the ticket's state when it is made again. */
    public boolean isAdvancedOptionsVisible() {
        return m_simplified;
    }

    public void setAdvancedView(boolean simplified) {
        m_simplified = simplified;
    }

    public void toggleAdvancedOptions() {
        switchViewByOrdinal(m_simplified ? 1 : 0);
    }

    /**
     * The menu's "Show More Options": the full view at once; the simplified one after the user
     * agreed that the parameters it does not show are dropped (dialog 166).
     */
    public void showSwitchOutside() {
        if (m_simplified) {
            switchViewByOrdinal(1);
        } else {
            Bundle b = new Bundle();
            b.putInt("atws.activity.order.entry.switch.view", 0);
            m_form.getActivity().showDialog(166, b);
        }
    }

    /** 0: the simplified view (an order type it has no tab for becomes a limit order), else the full one. */
    public void switchViewByOrdinal(int ordinal) {
        m_simplified = ordinal == 0;
        m_orderTypeTabs.setValue(m_orderType.getValue());
        if (m_simplified && m_orderTypeTabs.readValue() != null) {
            m_orderType.setValue(m_orderTypeTabs.readValue());
        }
        refreshRowsAfterChange();
        m_form.refresh();
    }

    public boolean isTifEnabled() {
        return m_enabled;
    }

    /** The time in force row is hidden (never: every order has one). */
    public boolean isBuySideAllowed() {
        return false;
    }

    public int getViewStage() {
        return isPreviewShown() ? 2 : 1;
    }

    public OrderView getCurrentOrder() {
        return m_orderView;
    }

    public boolean validateTif(OrderView order, TifOrder tif) {
        return tif != null && (m_rules == null || m_rules.getTifs().isEmpty() || m_rules.getTifs().contains(tif.getCode()));
    }

    public boolean isTifAvailable(OrderView order, TifOrder tif) {
        return validateTif(order, tif);
    }

    /** The user answered whether the order type that allows the time in force is to be used. */
    public void onTifConflictResolved(TifAndConflictedOrderTypeHolder holder, boolean useAllowedType) {
        if (useAllowedType && holder != null && holder.getRestriction() != null && !holder.getRestriction().getAllowedOrderTypes().isEmpty()) {
            Object t = holder.getRestriction().getAllowedOrderTypes().get(0);
            if (t instanceof OrderType) {
                selectOrderType(new OrderTypeHolder(((OrderType) t).getCode()));
            }
        }
        refreshRowsAfterChange();
    }

    /** Both order type rows show the type. */
    private void selectOrderType(OrderTypeHolder type) {
        m_orderType.setValue(type);
        m_orderTypeTabs.setValue(type);
    }

    private void setOrderTypes(List<OrderTypeHolder> types) {
        OrderTypeHolder current = m_orderType.getValue();
        m_orderTypes = types;
        m_orderType.setItems(types);
        m_orderTypeTabs.setItems(types);
        m_orderTypeTabs.setVisible(false); // the tabs, unless there are fewer than two

        selectOrderType(current != null && types.contains(current) ? current : types.get(0));
    }

    // --- rules and orders ----------------------------------------------------------------------

    /** The contract's order rules: their price rule's warning, the order types, times in force and, for a new order, the preset. */
    public void applyOrderRules(ContractOrder rules) {
        m_rules = rules;
        if (rules == null) {
            return;
        }
        app.control.OrderRecord record = m_form.getOrderMode();
        OrderPriceUtils.showRuleDialog(record != null ? record.getActivityModel() : null, rules, m_form.getActivity()); // once per contract
        for (PriceEditor editor : new PriceEditor[]{m_limitPrice, m_triggerPrice, m_trailingAmount, m_priceCap}) {
            editor.setPriceSource(rules);
        }
        m_relPct.setPriceRules(rules.getPriceFormatter());
        List<OrderTypeHolder> types = new ArrayList<>(rules.getOrderTypes(true));
        if (!types.isEmpty()) {
            setOrderTypes(types);
        }
        if (!rules.getTifs().isEmpty()) {
            TifOrder current = m_tif.getValue();
            m_tifs.clear();
            for (String code : rules.getTifs()) {
                m_tifs.add(TifOrder.fromCode(code, true));
            }
            m_tif.setItems(m_tifs);
            m_tif.setValue(m_tifs.contains(current) ? current : m_tifs.get(0));
        }
        if (m_newOrder && !m_modified) {
            applyDefaults(rules);
        }
        updateAccountData();
        refreshRowsAfterChange();
    }

    public void applyOrderRulesWithSide(ContractOrder rules, char side) {
        setSideChar(side);
        applyOrderRules(rules);
    }

    /** A new order starts with the rules' quantity, then the user's preset (order type, quantity, time in force, prices). */
    private void applyDefaults(ContractOrder rules) {
        if (rules.getDefaultQuantity() != null) {
            m_quantity.setValue(rules.getDefaultQuantity());
        }
        PresetRules preset = Control.getInstance().getReadOnlyState().isAllowOrderPresets() ? rules.getRules() : null;
        if (preset == null) {
            m_modified = false;
            return;
        }
        OrderPreset p = preset.getPreset();
        if (p != null && OrderType.isKnown(p.getOrderType()) && m_orderTypes.contains(new OrderTypeHolder(p.getOrderType().getCode()))) {
            selectOrderType(new OrderTypeHolder(p.getOrderType().getCode()));
        }
        if (preset.getOffsetPrice() != null) {
            m_quantity.setValue(preset.getOffsetPrice());
        }
        TifOrder tif = TifOrder.fromCode(preset.getKindHolder().getLabelHolder(), false);
        if (tif != null && m_tifs.contains(tif)) {
            m_tif.setValue(tif);
        }
        if (preset.getLowPrice() != null && preset.getLowPrice() != PriceFormatter.NO_VALUE) {
            m_limitPrice.setValue(preset.getLowPrice());
        }
        if (preset.getHighPrice() != null && preset.getHighPrice() != PriceFormatter.NO_VALUE) {
            m_triggerPrice.setValue(preset.getHighPrice());
        }
        if (preset.isFlagged() != null) {
            m_outsideRth.setValue(preset.isFlagged());
        }
        m_modified = false;
    }

    /**
     * The form shows an existing order, or a new one's preset defaults: each row bound to it. The user's values (typed, or
     * restored after a rebuild) stay while they differ from the order's; once the order has them (its modify sent) they
     * are no change.
     */
    public void setOrderData(OrderView order) {
        m_orderView = order;
        if (order == null || !order.isValid()) {
            return;
        }
        m_newOrder = m_newOrder && order instanceof OrderView.PresetOrderView; // a preset's defaults leave a new order new
        OrderDataParcelFactory typed = m_restored || hasAnyPendingEditing() ? buildOrderRequest() : null;
        for (OrderRow<?> row : m_rows) {
            if (row != m_orderTypeTabs) {
                row.bindOrder(order);
            }
        }
        m_orderTypeTabs.bindOrder(order);
        m_orderTypeTabs.setValue(m_orderType.getValue());
        m_modified = false;
        m_restored = false;
        if (typed != null && !values(typed).equals(values(buildOrderRequest()))) {
            applyParcelData(typed);
        }
        refreshRowsAfterChange();
    }

    /** The values of the rows that a rebuild keeps, to compare. */
    private static List<Object> values(OrderDataParcelFactory data) {
        return java.util.Arrays.asList(data.getOrderType(), data.getTimeInForce(), data.getSize(), data.getLimitPrice(), data.getStopPrice(),
                data.getTrailingAmount(), data.getTrailingUnit(), data.getRop(), data.getOutsideRth());
    }

    public void setOrderDataWithDefaults(OrderView order, boolean keepTyped, OrderAttachType type) {
        if (!keepTyped || !m_modified) {
            setOrderData(order);
        }
    }

    public void applyOrderData(OrderView order) {
        setOrderData(order);
    }

    public void restoreOrderData(OrderView order) {
        m_modified = false; // the user's values are dropped: the order's own come back
        m_restored = false;
        setOrderData(order);
    }

    public void applyParcelData(OrderDataParcelFactory data) {
        if (data == null) {
            return;
        }
        if (data.getOrderType() != null) {
            selectOrderType(new OrderTypeHolder(data.getOrderType().toString())); // first: the rows below follow the order type
        }
        if (data.getTimeInForce() != null) {
            m_tif.setValue(TifOrder.fromCode(data.getTimeInForce().toString(), true));
        }
        if (data.getSize() instanceof Number) {
            m_quantity.setValue(((Number) data.getSize()).doubleValue());
        }
        if (data.getLimitPrice() instanceof Number) {
            m_limitPrice.setValue(((Number) data.getLimitPrice()).doubleValue());
        }
        if (data.getStopPrice() instanceof Number) {
            m_triggerPrice.setValue(((Number) data.getStopPrice()).doubleValue());
        }
        if (data.getTrailingAmount() instanceof Number) {
            m_trailingAmount.setValue(((Number) data.getTrailingAmount()).doubleValue());
        }
        if (data.getTrailingUnit() != null) {
            m_trailingUnit.setValue(data.getTrailingUnit().toString());
        }
        if (data.getRop() instanceof Number) {
            m_relPct.setValue(((Number) data.getRop()).doubleValue());
        }
        if (data.getOutsideRth() instanceof Boolean) {
            m_outsideRth.setValue((Boolean) data.getOutsideRth());
        }
        m_modified = true; // the user's values: the rules' defaults that come later leave them
        m_restored = true;
        refreshRowsAfterChange();
    }

    public OrderDataParcelFactory buildOrderRequest() {
        android.os.Bundle b = new android.os.Bundle();
        putDouble(b, OrderDataParcelFactory.SIZE, m_quantity.readValue());
        putDouble(b, OrderDataParcelFactory.LIMIT_PRICE, price(m_limitPrice));
        putDouble(b, OrderDataParcelFactory.STOP_PRICE, price(m_triggerPrice));
        b.putString(OrderDataParcelFactory.TIF, m_tif.getValue() != null ? m_tif.getValue().getCode() : null);
        b.putString(OrderDataParcelFactory.ORDER_TYPE, getOrderType().getCode());
        putDouble(b, OrderDataParcelFactory.TRAILING_AMOUNT, price(m_trailingAmount));
        b.putString(OrderDataParcelFactory.TRAILING_UNIT, (String) m_trailingUnit.readValue());
        putDouble(b, OrderDataParcelFactory.ROP, m_relPct.readValue() instanceof Double ? (Double) m_relPct.readValue() : null);
        b.putBoolean(OrderDataParcelFactory.OUTSIDE_RTH, Boolean.TRUE.equals(m_outsideRth.readValue()));
        return new OrderDataParcelFactory(b);
    }

    private static void putDouble(android.os.Bundle b, String key, Double value) {
        if (value != null) {
            b.putDouble(key, value);
        }
    }

    /** Whether an order is new (not yet placed). */
    public boolean isNewOrder() {
        return m_newOrder;
    }

    /** Whether the order as shown is not the one placed: a new order, or a placed one changed since. */
    public boolean isCurrentOrderNew() {
        return m_newOrder || m_modified;
    }

    public boolean isNewOrderOrEditable() {
        return m_newOrder || (m_orderView != null && !m_orderView.isFilled());
    }

    public boolean isCurrentOrderModified() {
        return m_modified;
    }

    public boolean hasChangedRows(boolean includeQuantity, boolean includePrices) {
        return m_modified;
    }

    public boolean hasAnyPendingEditing() {
        return m_modified && !m_newOrder;
    }

    public void resetForNewOrder() {
        m_newOrder = false;
        m_modified = false;
        m_restored = false;
    }

    public boolean isFractionalOrder() {
        Double q = m_quantity.readValue();
        return q != null && q != Math.rint(q);
    }

    public boolean isCashQtyEnabled() {
        return m_cashQtyEditable;
    }

    public void setCashQtyEditable(boolean editable) {
        m_cashQtyEditable = editable;
    }

    public boolean isProfitTakerAttached() {
        return false;
    }

    public boolean isStopLossAttached() {
        return false;
    }

    public boolean hasSelectedAttachedOrders() {
        return isProfitTakerAttached() || isStopLossAttached();
    }

    /** What is wrong with the order as typed (one message per row shown), or null. */
    public String getCorrectErrorsMessage() {
        StringBuilder b = new StringBuilder();
        for (OrderRow<?> r : m_rows) {
            String e = r.getShown() ? error(r) : null;
            r.setValid(e == null);
            if (e != null) {
                b.append(b.length() > 0 ? "\n" : "").append(e);
            }
        }
        return b.length() > 0 ? b.toString() : null;
    }

    /** What is wrong with a row's value: a quantity or price that is missing, a price off the tick. */
    private String error(OrderRow<?> r) {
        if (r == m_quantity) {
            Double q = m_quantity.readValue();
            return q == null || q <= 0 ? ResourceStrings.getString(R.string.ORDER_QUANTITY_REQUIRED) : null;
        }
        if (r == m_trailingAmount || r == m_limitPrice || (r == m_triggerPrice && !getOrderType().isTrailing())) {
            Double value = price((PriceEditor) r);
            // a combination's price (its rules flagged so by the ticket) may be below zero
            if (value == null || (value < 0 && (m_rules == null || !m_rules.getRuleFlags().isFlag()))) {
                return ResourceStrings.getString(R.string.ORDER_PRICE_REQUIRED);
            }
            if (r != m_trailingAmount && m_rules != null) {
                String increment = m_rules.formatIncrement(value);
                double inc = Double.parseDouble(increment);
                double steps = value / inc;
                if (inc > 0 && Math.abs(steps - Math.rint(steps)) > 1e-6) {
                    return ResourceStrings.getString(R.string.ORDER_PRICE_OFF_TICK, BigDecimal.valueOf(value).toPlainString(), increment);
                }
            }
        }
        return null;
    }

    public boolean hasCorrectErrorsFlag() {
        return getCorrectErrorsMessage() != null;
    }

    public boolean canSubmit() {
        return m_enabled && getCorrectErrorsMessage() == null;
    }

    /**
     * The order as typed. An order with errors is refused with their text.
     */
    public OrderRequest createOrderRequest(String conid, Long orderId, String localOrderId, Boolean closePosition,
                                           boolean transmit, String partitionId) throws InvalidDataException {
        String errors = getCorrectErrorsMessage();
        if (errors != null) {
            throw new InvalidDataException(errors);
        }
        OrderType type = getOrderType();
        Account account = getAccount();
        Double limit = m_limitPrice.getShown() ? price(m_limitPrice) : null;
        Double stop = m_triggerPrice.getShown() ? price(m_triggerPrice) : null;
        TifOrder tif = m_tif.getValue();
        String conidEx = m_rules != null && m_form.getOrderMode() != null ? m_form.getOrderMode().getConidExchange() : conid;
        OrderRequest r = OrderRequest.create(account != null ? account.getId() : null, conidEx, m_quantity.readValue(), null, null,
                null, type, m_side, limit != null ? limit : 0, stop != null ? stop : 0, null, localOrderId,
                tif != null ? tif.getCode() : null, Boolean.TRUE.equals(m_outsideRth.readValue()), orderId, null, !transmit,
                closePosition != null && closePosition);
        if (m_trailingAmount.getShown()) {
            r.addField(FieldKeys.TRAILING_AMOUNT.create(price(m_trailingAmount)));
            r.addField(FieldKeys.TRAILING_AMOUNT_UNIT.create((String) m_trailingUnit.readValue()));
        }
        if (m_relPct.getShown() && m_relPct.readValue() instanceof Double) {
            r.addField(FieldKeys.OFFSET_PERCENT.create((Double) m_relPct.readValue() / 100));
        }
        if (m_priceCap.getShown()) {
            r.addField(FieldKeys.LMT_PRICE_OFFSET.create(price(m_priceCap)));
        }
        if (m_algoParams != null) {
            r.setAlgoStrategy(m_algoParams);
        }
        return r;
    }

    /** The request for the rules of the order as typed (when it changed in a way the rules depend on). */
    public JSONObject buildRequest(OrderAttachType type, boolean withPrices) {
        return OrderRulesHolder.create(getOrderRules(), type, false, m_quantity.readValue(), null, null, getOrderType().getCode(),
                withPrices ? price(m_limitPrice) : null, withPrices ? price(m_triggerPrice) : null, null, null, null,
                m_tif.getValue() != null ? m_tif.getValue().getCode() : null, Boolean.TRUE.equals(m_outsideRth.readValue()), null, null, null, null);
    }

    // --- the view ------------------------------------------------------------------------------

    /** Each row shows where the order type and the rules make it available; the order type rows follow the view chosen. */
    public void refreshRowsAfterChange() {
        for (OrderRow<?> r : m_rows) {
            r.onRefresh();
        }
        m_triggerPrice.getLabelHolder().setText(ResourceStrings.getString(getOrderType().isTrailing() ? R.string.TRIGGER_PRICE : R.string.STOP_PRICE));
        m_outsideRth.setShown(!m_simplified);
        m_attachOrder.updateViews();
    }

    public void refreshAll() {
        refreshRowsAfterChange();
    }

    public void checkVisibility() {
        refreshRowsAfterChange();
    }

    public void refreshEnabledState() {
        setRowsEnabled(m_enabled && !isPreviewShown());
    }

    public void refreshPresetState() {
        refreshRowsAfterChange();
    }

    public void updateIBotRowVisibility() {
    }

    public void refreshCashQtyAd() {
    }

    public void postCheckAvailableQty() {
    }

    public void resetProfitTakerState() {
    }

    public void updateBracketPrices(Double profitTakerPrice, Double stopLossPrice) {
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
        refreshEnabledState();
    }

    public void setRowsEnabled(boolean enabled) {
        for (OrderRow<?> r : m_rows) {
            r.setEnabled(enabled);
        }
    }

    public void lockEditing() {
        setRowsEnabled(false);
    }

    public void setEditMode(boolean edit) {
        setRowsEnabled(edit);
    }

    public void setScrollVisible(boolean visible) {
        if (m_scroll != null) {
            m_scroll.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void scrollToOrigin() {
        if (m_scroll != null) {
            m_scroll.scrollTo(0, 0);
        }
    }

    public void focusQuantity() {
        m_quantity.editor().requestFocus();
    }

    /** Ends the typing in the focused field (what is typed goes into its row). */
    public void flushFocusedEdits() {
        View focus = m_form.getActivity().getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
    }

    public void setRowValueByType(int requestCode, Object value) {
        if (value instanceof Double) {
            m_quantity.setValue((Double) value);
        }
    }

    public void onRowChanged(Object orderSpec, boolean byUser) {
        if (orderSpec instanceof OrderTypeHolder && !m_restored) {
            selectOrderType((OrderTypeHolder) orderSpec);
        }
        refreshRowsAfterChange();
    }

    /** The account, its funds and position, and what the order does to it. */
    public void updateAccountData() {
        m_accountValues.setAccountValue(getAccount());
        app.control.OrderRecord record = m_form.getOrderMode();
        m_accountValues.setPositionValue(record != null ? record.position() : null, this);
    }

    public boolean isAccountDataAvailable() {
        return m_fundsShown;
    }

    /** The buying power or available funds of the account. */
    public void setPresetLabel(String funds, boolean availableFunds) {
        m_fundsShown = AppLog.isNotEmpty(funds);
        m_accountValues.setAvailableFunds(funds, availableFunds);
    }

    public void setAccountInfo(String info) {
        if (m_accountInfo != null) {
            m_accountInfo.setText(info);
        }
    }

    // --- preview and submit --------------------------------------------------------------------

    /** Asks for the preview of the order as typed. */
    public void preview() {
        m_form.resetAll();
    }

    /**
     * Shows the preview of the order as typed (its rows locked while it shows): the Preview panel expands, shows its
     * loading dots and asks for it; or hides it (the rows editable again).
     */
    public void setPreviewShown(boolean shown) {
        if (shown) {
            setRowsEnabled(false);
            m_previewHeader.setExpanded(true);
        } else {
            clearSubmitState();
        }
    }

    public boolean isPreviewShown() {
        return m_previewHeader.isExpanded();
    }

    public boolean isPreviewActive() {
        return isPreviewShown() && m_preview != null;
    }

    public void setPreviewVisible(boolean visible) {
        m_previewVisible = visible;
    }

    /** The panel shows the answer; one with errors collapses it, and the rows are editable again. */
    public void applyPreviewResponse(OrderPreview.OrderPreviewResponse response) {
        m_preview = response;
        m_previewHeader.setPreview(response);
        if (!isPreviewShown()) {
            clearSubmitState();
        }
    }

    public void clearSubmitState() {
        m_preview = null;
        m_previewHeader.setExpanded(false);
        setRowsEnabled(m_enabled);
    }

    public void resetAllRows() {
        for (OrderRow<?> r : m_rows) {
            r.setValid(true);
        }
    }

    /** The preview button: "Preview" with the order's side colour, "Edit" while the preview shows. */
    public void configureFab(FloatingActionButton fab) {
        if (fab != null) {
            fab.setContentDescription(ResourceStrings.getString(isPreviewShown() ? R.string.EDIT : R.string.PREVIEW));
        }
    }

    /** The transmit slider: "Slide to buy" or "Slide to sell". */
    public void configureSlider(TwsSlider slider) {
        if (slider != null) {
            slider.setBackgroundText(ResourceStrings.getString(m_side == 'S' ? R.string.SLIDE_TO_SELL : R.string.SLIDE_TO_BUY));
        }
    }

    public void colorizeSlider(TwsSlider slider) {
        configureSlider(slider);
    }
}
