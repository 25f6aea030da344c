package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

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
import app.orders.OrderRoute;
import app.orders.OrderRulesHolder;
import app.orders.OrderTypeHolder;
import app.orders.OrderView;
import app.orders.PresetRules;
import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.TwsSlider;
import messages.InvalidDataException;
import orders.OrderType;
import orders.TifRestriction;
import orders.preview.OrderPreview;
import utils.AppLog;

/**
 * The order form of an order ticket: its rows (quantity, order type, limit and stop price, time in
 * force, outside regular hours, account), filled from the contract's order rules and the user's
 * preset, or from an order being changed; it checks what the user typed and builds the order
 * request (and its preview) from it. The chart trader reads and sets its prices.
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
    private static final IndexedLabel STOP_PRICE_SPEC = new IndexedLabel(5, "SP");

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
    private final ChoiceRow<OrderTypeHolder> m_orderType;
    private final PriceRow m_limitPrice;
    private final PriceRow m_stopPrice;
    private final ChoiceRow<OrderRoute> m_tif;
    private final CompoundButton m_outsideRth;
    private final TextView m_account;
    private final TextView m_funds;
    private final TextView m_accountInfo;
    private final View m_scroll;
    private final View m_previewPanel;
    private final OrderPreviewViews m_previewViews;
    private final PresetAppliedHolder m_presetHolder = new PresetAppliedHolder();
    private char m_side = 'B';
    private ContractOrder m_rules;
    private OrderView m_orderView;
    private OrderPreview.OrderPreviewResponse m_preview;
    private boolean m_enabled = true;
    private boolean m_previewShown;
    private boolean m_previewVisible = true;
    private boolean m_advanced;
    private boolean m_cashQtyEditable;
    private boolean m_modified;
    private boolean m_newOrder = true;
    private String m_algoParams;
    private Double m_priceCap;
    private Double m_trigger;

    public OrderEntryDataHolder(OrderEntryForm form) {
        m_form = form;
        Activity a = form.getActivity();
        OrderRow.ValueListener changed = new OrderRow.ValueListener() {
            @Override
            public void onChange(Object entry, Object value) {
                m_modified = true;
                refreshRowsAfterChange();
                m_form.refresh();
            }
        };
        m_quantity = add(new QuantityRow(a, form.findViewById(R.id.oe_quantity_row), changed));
        m_orderType = add(new ChoiceRow<OrderTypeHolder>(a, form.findViewById(R.id.oe_order_type_row), changed));
        m_limitPrice = add(new PriceRow(a, form.findViewById(R.id.oe_limit_price_row), changed, LIMIT_PRICE_SPEC));
        m_stopPrice = add(new PriceRow(a, form.findViewById(R.id.oe_stop_price_row), changed, STOP_PRICE_SPEC));
        m_tif = add(new ChoiceRow<OrderRoute>(a, form.findViewById(R.id.oe_tif_row), changed));
        m_outsideRth = (CompoundButton) form.findViewById(R.id.oe_outside_rth);
        m_account = (TextView) form.findViewById(R.id.oe_account);
        m_funds = (TextView) form.findViewById(R.id.oe_funds);
        m_accountInfo = (TextView) form.findViewById(R.id.oe_account_info);
        m_scroll = form.findViewById(R.id.oe_scroll);
        m_previewPanel = form.findViewById(R.id.oe_preview_panel);
        m_previewViews = m_previewPanel != null ? new OrderPreviewViews(m_previewPanel, form.getOrderMode()) : null;
        List<OrderTypeHolder> types = new ArrayList<>();
        types.add(new OrderTypeHolder(OrderType.LIMIT.getCode()));
        m_orderType.setChoices(types);
        List<OrderRoute> tifs = new ArrayList<>();
        tifs.add(OrderRoute.DEFAULT);
        m_tif.setChoices(tifs);
        m_orderType.setOnChoice(new Runnable() {
            @Override
            public void run() {
                refreshRowsAfterChange();
            }
        });
        updateAccountData();
        refreshRowsAfterChange();
    }

    private <R extends OrderRow<?>> R add(R row) {
        m_rows.add(row);
        return row;
    }

    // --- the rows ------------------------------------------------------------------------------

    /** A row with a label and a text field (the row's value view). */
    abstract static class TextRow<T> extends OrderRow<T> {
        private final IndexedLabel m_spec;

        TextRow(Activity activity, View rowView, ValueListener listener, IndexedLabel spec) {
            super(activity, null, rowView, Integer.MAX_VALUE, R.id.oe_row_value, listener);
            m_spec = spec;
            final EditText editor = editor();
            if (editor != null) {
                editor.addTextChangedListener(new atws.shared.ui.SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(android.text.Editable s) {
                        storeValue(parseValue(s.toString()));
                        ValueListener l = getListener();
                        if (l != null) {
                            l.onChange(TextRow.this, getValue());
                        }
                    }
                });
            }
        }

        EditText editor() {
            return (EditText) getValueView();
        }

        @Override
        public IndexedLabel getDefaultSpec() {
            return m_spec;
        }

        @Override
        protected void setItems(List<T> items) {
        }

        @Override
        protected void applyValue(T value) {
        }

        @Override
        public T readValue() {
            return editor() != null ? parseValue(editor().getText().toString()) : getValue();
        }

        @Override
        public void bindOrder(Object data) {
        }

        /** What is wrong with the value, or null. */
        abstract String error(T value);

        String error() {
            return getShown() ? error(readValue()) : null;
        }

        @Override
        public void setShown(boolean shown) {
            super.setShown(shown);
            getRowView().setVisibility(shown ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (editor() != null) {
                editor().setEnabled(enabled);
            }
        }
    }

    /** The quantity: a number greater than zero. */
    static class QuantityRow extends TextRow<Double> {
        QuantityRow(Activity activity, View rowView, ValueListener listener) {
            super(activity, rowView, listener, QUANTITY_SPEC);
        }

        @Override
        protected Double parseValue(String text) {
            return AppLog.parseDouble(text != null ? text.trim() : null);
        }

        @Override
        protected String formatValue(Double value) {
            return value == null ? "" : value == Math.rint(value) ? Long.toString(value.longValue()) : value.toString();
        }

        @Override
        String error(Double value) {
            return value == null || value <= 0 ? ResourceStrings.getString(R.string.ORDER_QUANTITY_REQUIRED) : null;
        }
    }

    /** A price: read by the contract's price rule; it must be a multiple of the price increment. */
    class PriceRow extends TextRow<Double> {
        PriceRow(Activity activity, View rowView, ValueListener listener, IndexedLabel spec) {
            super(activity, rowView, listener, spec);
        }

        @Override
        protected Double parseValue(String text) {
            if (AppLog.isEmpty(text) || AppLog.isEmpty(text.trim())) {
                return null;
            }
            app.control.OffsetValue v = getOrderRules().lookupOffset(text.trim());
            return v != null ? v.getValue() : null;
        }

        @Override
        protected String formatValue(Double value) {
            return value == null ? "" : getOrderRules().format(value).toString();
        }

        @Override
        String error(Double value) {
            if (value == null || value <= 0) {
                return ResourceStrings.getString(R.string.ORDER_PRICE_REQUIRED);
            }
            if (m_rules != null) {
                String increment = m_rules.formatIncrement(value);
                double inc = Double.parseDouble(increment);
                double steps = value / inc;
                if (inc > 0 && Math.abs(steps - Math.rint(steps)) > 1e-6) {
                    return ResourceStrings.getString(R.string.ORDER_PRICE_OFF_TICK, formatValue(value), increment);
                }
            }
            return null;
        }
    }

    /** A choice from a list (a spinner in the row). */
    static class ChoiceRow<T> extends OrderRow<T> {
        private final Spinner m_spinner;
        private final List<T> m_choices = new ArrayList<>();
        private Runnable m_onChoice;

        ChoiceRow(Activity activity, View rowView, ValueListener listener) {
            super(activity, null, rowView, Integer.MAX_VALUE, Integer.MAX_VALUE, listener);
            m_spinner = rowView != null ? (Spinner) rowView.findViewById(R.id.oe_row_choice) : null;
            if (m_spinner != null) {
                m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        T v = position < m_choices.size() ? m_choices.get(position) : null;
                        if (v != null && !v.equals(getValue())) {
                            storeValue(v);
                            if (m_onChoice != null) {
                                m_onChoice.run();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }

        void setOnChoice(Runnable onChoice) {
            m_onChoice = onChoice;
        }

        void setChoices(List<T> choices) {
            T current = getValue();
            m_choices.clear();
            m_choices.addAll(choices);
            if (m_spinner != null) {
                ArrayAdapter<T> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new ArrayList<>(m_choices));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_spinner.setAdapter(adapter);
            }
            setValue(current != null && m_choices.contains(current) ? current : m_choices.isEmpty() ? null : m_choices.get(0));
        }

        List<T> getChoices() {
            return m_choices;
        }

        @Override
        protected void setItems(List<T> items) {
        }

        @Override
        protected T parseValue(String text) {
            for (T t : m_choices) {
                if (String.valueOf(t).equals(text)) {
                    return t;
                }
            }
            return null;
        }

        @Override
        protected String formatValue(T value) {
            return value == null ? "" : value.toString();
        }

        @Override
        protected void applyValue(T value) {
            int i = m_choices.indexOf(value);
            if (m_spinner != null && i >= 0 && m_spinner.getSelectedItemPosition() != i) {
                m_spinner.setSelection(i);
            }
        }

        @Override
        public T readValue() {
            return getValue();
        }

        @Override
        public void bindOrder(Object data) {
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (m_spinner != null) {
                m_spinner.setEnabled(enabled);
            }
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
        return m_limitPrice.readValue();
    }

    /** The stop price. */
    public Object getPriceValue() {
        return m_stopPrice.readValue();
    }

    public Object getTriggerValue() {
        return m_trigger;
    }

    /** The price cap. */
    public Object getAmountValue() {
        return m_priceCap;
    }

    /** Sets the limit price. */
    public void setCashQty(double price) {
        m_limitPrice.setValue(price);
    }

    /** Sets the stop price. */
    public void setPriceValue(Double price) {
        m_stopPrice.setValue(price);
    }

    /** Sets the dominant price: the order type's first chart trader price (a limit order's limit price). */
    public void setAuxPrice(double price) {
        java.util.List<atws.shared.chart.OrderPriceType> types = atws.shared.chart.ChartTraderModel.getLinePriceTypes(getOrderType());
        if (types != null && !types.isEmpty() && types.get(0) == atws.shared.chart.OrderPriceType.limit) {
            setCashQty(price);
        } else {
            setPriceValue(price);
        }
    }

    public void setTriggerValue(Double price) {
        m_trigger = price;
    }

    public void setAmountValue(Double price) {
        m_priceCap = price;
    }

    public void setAmountValue(double price) {
        setAmountValue(Double.valueOf(price));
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

    private static boolean hasStop(OrderType t) {
        return t == OrderType.STOP || t == OrderType.STOP_LIMIT || t == OrderType.TRAILING || t == OrderType.TRAILING_LIMIT
                || t == OrderType.MARKET_IF_TOUCHED || t == OrderType.LIMIT_IF_TOUCHED;
    }

    public boolean isMarketableType(OrderType type) {
        return type == OrderType.MARKET || type == OrderType.MARKET_ON_CLOSE || type == OrderType.MARKET_ON_OPEN;
    }

    public static boolean isMarketableTypeOf(OrderType type) {
        return type == OrderType.MARKET || type == OrderType.MARKET_ON_CLOSE || type == OrderType.MARKET_ON_OPEN;
    }

    public boolean isStopLossOrderType() {
        return getOrderType().isTrailing();
    }

    public boolean isTrailingOrderType() {
        return getOrderType().isTrailing();
    }

    public boolean isProfitTakerOrderType() {
        return getOrderType() == OrderType.RELATIVE;
    }

    public boolean isCashQtyOrderType() {
        return false;
    }

    public boolean isOrderTypeHidden() {
        return isSimplifiedView();
    }

    public boolean isOrderTypeLimited() {
        return hasLimit(getOrderType());
    }

    public boolean isSimplifiedView() {
        return false;
    }

    public boolean isAdvancedOptionsVisible() {
        return m_advanced;
    }

    public void toggleAdvancedOptions() {
        m_advanced = !m_advanced;
        refreshRowsAfterChange();
    }

    public void setAdvancedView(boolean advanced) {
        m_advanced = advanced;
    }

    public void showSwitchOutside() {
        toggleAdvancedOptions();
    }

    public boolean isTifEnabled() {
        return m_enabled;
    }

    /** The time in force row is hidden (never: every order has one). */
    public boolean isBuySideAllowed() {
        return false;
    }

    public int getViewStage() {
        return m_previewShown ? 2 : 1;
    }

    public OrderView getCurrentOrder() {
        return m_orderView;
    }

    public boolean validateTif(OrderView order, OrderRoute tif) {
        return tif != null && (m_rules == null || m_rules.getTifs().isEmpty() || m_rules.getTifs().contains(tif.getCode()));
    }

    public boolean isTifAvailable(OrderView order, OrderRoute tif) {
        return validateTif(order, tif);
    }

    /** The user answered whether the order type that allows the time in force is to be used. */
    public void onTifConflictResolved(TifAndConflictedOrderTypeHolder holder, boolean useAllowedType) {
        if (useAllowedType && holder != null && holder.getRestriction() != null && !holder.getRestriction().getAllowedOrderTypes().isEmpty()) {
            Object t = holder.getRestriction().getAllowedOrderTypes().get(0);
            if (t instanceof OrderType) {
                m_orderType.setValue(new OrderTypeHolder(((OrderType) t).getCode()));
            }
        }
        refreshRowsAfterChange();
    }

    // --- rules and orders ----------------------------------------------------------------------

    /** The contract's order rules: the order types, times in force and, for a new order, the preset. */
    public void applyOrderRules(ContractOrder rules) {
        m_rules = rules;
        if (rules == null) {
            return;
        }
        List<OrderTypeHolder> types = new ArrayList<>(rules.getOrderTypes(true));
        if (!types.isEmpty()) {
            m_orderType.setChoices(types);
        }
        List<OrderRoute> tifs = new ArrayList<>();
        for (String code : rules.getTifs()) {
            tifs.add(OrderRoute.fromCode(code, true));
        }
        if (!tifs.isEmpty()) {
            m_tif.setChoices(tifs);
        }
        if (m_newOrder && !m_modified) {
            applyDefaults(rules);
        }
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
            return;
        }
        OrderPreset p = preset.getPreset();
        if (p != null && OrderType.isKnown(p.getOrderType()) && m_orderType.getChoices().contains(new OrderTypeHolder(p.getOrderType().getCode()))) {
            m_orderType.setValue(new OrderTypeHolder(p.getOrderType().getCode()));
        }
        if (preset.getOffsetPrice() != null) {
            m_quantity.setValue(preset.getOffsetPrice());
        }
        OrderRoute tif = OrderRoute.fromCode(preset.getKindHolder().getLabelHolder(), false);
        if (tif != null && m_tif.getChoices().contains(tif)) {
            m_tif.setValue(tif);
        }
        if (preset.getLowPrice() != null && preset.getLowPrice() != PriceFormatter.NO_VALUE) {
            m_limitPrice.setValue(preset.getLowPrice());
        }
        if (preset.getHighPrice() != null && preset.getHighPrice() != PriceFormatter.NO_VALUE) {
            m_stopPrice.setValue(preset.getHighPrice());
        }
        if (m_outsideRth != null && preset.isFlagged() != null) {
            m_outsideRth.setChecked(preset.isFlagged());
        }
        m_modified = false;
    }

    /** The form shows an existing order. */
    public void setOrderData(OrderView order) {
        m_orderView = order;
        if (order == null || !order.isValid()) {
            return;
        }
        m_newOrder = false;
        Object qty = order.getNumericValue();
        if (qty instanceof Number) {
            m_quantity.setValue(((Number) qty).doubleValue());
        }
        Object spec = order.getOrderSpec();
        if (spec instanceof OrderTypeHolder) {
            m_orderType.setValue((OrderTypeHolder) spec);
        }
        Double limit = price(order.getLimitPrice());
        if (limit != null) {
            m_limitPrice.setValue(limit);
        }
        Double stop = price(order.getCountText());
        if (stop != null) {
            m_stopPrice.setValue(stop);
        }
        m_modified = false;
        refreshRowsAfterChange();
    }

    private Double price(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof String) {
            app.control.OffsetValue v = getOrderRules().lookupOffset((String) o);
            return v != null ? v.getValue() : null;
        }
        return null;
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
        setOrderData(order);
    }

    public void applyParcelData(OrderDataParcelFactory data) {
        if (data == null) {
            return;
        }
        if (data.getSize() instanceof Number) {
            m_quantity.setValue(((Number) data.getSize()).doubleValue());
        }
        if (data.getLimitPrice() instanceof Number) {
            m_limitPrice.setValue(((Number) data.getLimitPrice()).doubleValue());
        }
        if (data.getStopPrice() instanceof Number) {
            m_stopPrice.setValue(((Number) data.getStopPrice()).doubleValue());
        }
    }

    public OrderDataParcelFactory buildOrderRequest() {
        android.os.Bundle b = new android.os.Bundle();
        putDouble(b, OrderDataParcelFactory.SIZE, m_quantity.readValue());
        putDouble(b, OrderDataParcelFactory.LIMIT_PRICE, m_limitPrice.readValue());
        putDouble(b, OrderDataParcelFactory.STOP_PRICE, m_stopPrice.readValue());
        b.putString(OrderDataParcelFactory.TIF, m_tif.getValue() != null ? m_tif.getValue().getCode() : null);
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
        return m_newOrder || (m_orderView != null && m_orderView.isFilled());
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

    /** What is wrong with the order as typed (one message per row), or null. */
    public String getCorrectErrorsMessage() {
        StringBuilder b = new StringBuilder();
        for (OrderRow<?> r : m_rows) {
            String e = r instanceof TextRow ? ((TextRow<?>) r).error() : null;
            r.setValid(e == null);
            if (e != null) {
                b.append(b.length() > 0 ? "\n" : "").append(e);
            }
        }
        return b.length() > 0 ? b.toString() : null;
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
        Double limit = hasLimit(type) ? m_limitPrice.readValue() : null;
        Double stop = hasStop(type) ? m_stopPrice.readValue() : null;
        OrderRoute tif = m_tif.getValue();
        String conidEx = m_rules != null && m_form.getOrderMode() != null ? m_form.getOrderMode().getConidExchange() : conid;
        OrderRequest r = OrderRequest.create(account != null ? account.getId() : null, conidEx, m_quantity.readValue(), null, null,
                null, type, m_side, stop != null ? stop : 0, limit != null ? limit : 0, null, localOrderId,
                tif != null ? tif.getCode() : null, m_outsideRth != null && m_outsideRth.isChecked(), orderId, null, !transmit,
                closePosition != null && closePosition);
        if (m_algoParams != null) {
            r.setAlgoStrategy(m_algoParams);
        }
        return r;
    }

    /** The request for the rules of the order as typed (when it changed in a way the rules depend on). */
    public JSONObject buildRequest(OrderAttachType type, boolean withPrices) {
        Double limit = withPrices ? m_limitPrice.readValue() : null;
        return OrderRulesHolder.create(getOrderRules(), type, false, m_quantity.readValue(), null, null, getOrderType().getCode(),
                limit, withPrices ? m_stopPrice.readValue() : null, null, null, null,
                m_tif.getValue() != null ? m_tif.getValue().getCode() : null, m_outsideRth != null && m_outsideRth.isChecked(), null, null, null, null);
    }

    // --- the view ------------------------------------------------------------------------------

    /** Shows the rows the order type needs and checks them again. */
    public void refreshRowsAfterChange() {
        OrderType t = getOrderType();
        m_limitPrice.setShown(hasLimit(t));
        m_stopPrice.setShown(hasStop(t));
        m_quantity.setShown(true);
    }

    public void refreshAll() {
        refreshRowsAfterChange();
    }

    public void checkVisibility() {
        refreshRowsAfterChange();
    }

    public void refreshEnabledState() {
        setRowsEnabled(m_enabled && !m_previewShown);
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
        if (m_outsideRth != null) {
            m_outsideRth.setEnabled(enabled);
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
        if (m_quantity.editor() != null) {
            m_quantity.editor().requestFocus();
        }
    }

    /** Ends the typing in the focused field (what is typed is read from the fields). */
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

    public void switchViewByOrdinal(int ordinal) {
        m_advanced = ordinal > 0;
        refreshRowsAfterChange();
    }

    public void onRowChanged(Object orderSpec, boolean byUser) {
        if (orderSpec instanceof OrderTypeHolder) {
            m_orderType.setValue((OrderTypeHolder) orderSpec);
        }
        refreshRowsAfterChange();
    }

    /** The account, its funds and what the order does to it. */
    public void updateAccountData() {
        Account a = getAccount();
        if (m_account != null) {
            m_account.setText(a != null ? a.getDisplayName() : "");
        }
    }

    public boolean isAccountDataAvailable() {
        return m_funds != null && AppLog.isNotEmpty(m_funds.getText());
    }

    /** The buying power or available funds of the account. */
    public void setPresetLabel(String funds, boolean availableFunds) {
        if (m_funds != null) {
            m_funds.setText(funds);
        }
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

    /** Shows the preview of the order as typed (its rows locked while it shows), or hides it (the rows editable again). */
    public void setPreviewShown(boolean shown) {
        if (shown) {
            setRowsEnabled(false);
            preview();
        } else {
            clearSubmitState();
        }
    }

    public boolean isPreviewShown() {
        return m_previewShown;
    }

    public boolean isPreviewActive() {
        return m_previewShown && m_preview != null;
    }

    public void setPreviewVisible(boolean visible) {
        m_previewVisible = visible;
    }

    public void applyPreviewResponse(OrderPreview.OrderPreviewResponse response) {
        m_preview = response;
        m_previewShown = response != null && response.isOk();
        if (m_previewViews != null) {
            m_previewViews.bind(response);
        }
        if (m_previewPanel != null) {
            m_previewPanel.setVisibility(m_previewShown ? View.VISIBLE : View.GONE);
        }
    }

    public void clearSubmitState() {
        m_previewShown = false;
        m_preview = null;
        if (m_previewPanel != null) {
            m_previewPanel.setVisibility(View.GONE);
        }
        setRowsEnabled(m_enabled);
    }

    public void resetAllRows() {
        m_modified = false;
        for (OrderRow<?> r : m_rows) {
            r.setValid(true);
        }
    }

    /** The preview button: "Preview" with the order's side colour, "Edit" while the preview shows. */
    public void configureFab(FloatingActionButton fab) {
        if (fab != null) {
            fab.setContentDescription(ResourceStrings.getString(m_previewShown ? R.string.EDIT : R.string.PREVIEW));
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
