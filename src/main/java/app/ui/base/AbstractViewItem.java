/*
 * Base table row that adds lazily created selection state, a display name and visibility rules to
 * OrderRowModel. The SelectionState is created only when a setter turns a flag on or sets a model;
 * turning a flag off on a row with no state does nothing, and each getter reads missing state as
 * false or null. The display name joins the description or symbol with the exchange through "@"
 * and caches only that joined form.
 */
package app.ui.base;

import positions.OptionPositionRow;
import positions.PositionTradeInfo;

import app.control.Control;
import app.control.OrderRecord;

import utils.AppLog;

import atws.shared.items.ItemListener;
import atws.shared.messages.MessageKey;
import atws.shared.ui.tooltip.BaseTooltip;

import data.rows.OrderRowModel;

import contract.ContractInfo;

/**
 * Base abstract class for classes displayed in UI.
 */
public abstract class AbstractViewItem extends OrderRowModel implements OptionPositionRow, ItemListener {

    private SelectionState state;
    /**
     * Once set, getDisplayName returns it even if the source or contract changes later.
     */
    private String cachedName;

    public boolean isReady  ()        { return state != null && state.isReadyState(); }
    public boolean isActive   ()                 { return state != null && state.isActiveState(); }

    public boolean isDisplayed()         { return state != null && state.isLoadingState(); }

    public BaseTooltip getContentModel()                      { return state != null ? state.getModel() : null; }
    @Override  public String getDisplayName() {
        if (!AppLog.isEmpty(cachedName)) {
            return cachedName;
        }

        ContractInfo contract = getContract();
        PositionTradeInfo trade = getSource();
        if (trade == null) {
            return null;
        }
        // The @exchange form needs the session to allow exchanges and a contract with a non-empty
        // key; otherwise the plain description, possibly null, is returned and nothing is cached.
        if (Control.getInstance().getReadOnlyState().isAllowShowExchanges() && contract != null && !AppLog.isEmpty(contract.getKey())) {
            String name = trade.getDescription();
            name = AppLog.isEmpty(name) ? trade.getSymbol() : name;
            if (AppLog.isEmpty(name)) {
                return name;
            }
            // The NO_EXCHANGE contract gets an empty exchange and so the bare name; description
            // "ABC" with exchange "XYZ" caches "ABC@XYZ".
            String exchange = ContractInfo.NO_EXCHANGE != contract ? trade.getExchange() : "";
            if (AppLog.isEmpty(exchange)) {
                return name;
            }
            cachedName = name + "@" + exchange;
            return cachedName;
        } else {
            return trade.getDescription();
        }
    }

    public void setConnected(boolean connected) {
        // A false value on a row without state is a no-op, because missing state already reads as
        // false; the other setters follow the same rule.
        SelectionState target = connected ? getOrCreateState() : state;
        if (target != null) {
            target.setConnected(connected);
        }
    }

    public void setEnabled (boolean enabled)  {
        SelectionState target = enabled ? getOrCreateState() : state;
        if (target != null) {
            target.setActive(enabled);
        }
    }

    public void setLoading (boolean loading)  {
        SelectionState target = loading ? getOrCreateState() : state;
        if (target != null) {
            target.setLoading(loading);
        }
    }

    public void setContentModel(BaseTooltip model) {
        SelectionState target = model != null ? getOrCreateState() : state;
        if (target != null) {
            target.setModel(model);
        }
    }

    private SelectionState getOrCreateState() {
        if (state == null) {
            state = new SelectionState();
        }
        return state;
    }

    /**
     * State of the selection in the UI
     */
    private static class SelectionState {

        private boolean active;
        private boolean connected;
        private boolean loading;
        private BaseTooltip contentModel;

        /**
         * Ready means connected and not loading; the active flag plays no part.
         */
        boolean isReadyState() { return connected && !loading; }
        boolean isActiveState() { return active; }
        boolean isLoadingState() { return loading; }
        BaseTooltip getModel() { return contentModel; }

        void setActive(boolean active) { this.active = active; }
        void setConnected(boolean connected) { this.connected = connected; }
        void setLoading(boolean loading) { this.loading = loading; }
        void setModel(BaseTooltip model) { this.contentModel = model; }
    }

    /**
     * Null without trade info; an empty trade text falls back to the order's field text for the
     * row. The message key is not used.
     */
    @Override  public String loadText(int row, MessageKey messageKey) {
        PositionTradeInfo s = getSource();
        String value = s != null ? s.getText(row) : null;
        if (s != null && AppLog.isEmpty(value)) {
            OrderRecord order = s.getOrder();
            if (order != null) {
                value = order.getFieldText(row);
            }
        }
        return value;
    }

    /**
     * Visible only if the superclass agrees, the contract is not restricted, aggregate rows are
     * allowed by the position-context setting, and any trade info is neither excluded nor closed.
     */
    @Override public boolean isDisplayable() {
        return super.isDisplayable()
                && !ContractInfo.isRestricted(getContract())
                && (Control.getInstance().getReadOnlyState().isShowPositionContextEnabled() || !isAggregateRow())
                && (getSource() == null || !getSource().isExcluded() && !getSource().isClosed());
    }

    /**
     * Static counterpart of isDisplayable that also hides null items, collapsed aggregate rows and
     * non-aggregate rows of a hidden contract type, but checks neither the superclass nor
     * restricted contracts.
     */
    public static boolean isHidden(AbstractViewItem item) {
        return item == null
                || !Control.getInstance().getReadOnlyState().isShowPositionContextEnabled() && item.isAggregateRow()
                || item.getSource() != null && (item.getSource().isExcluded() || item.getSource().isClosed())
                || item.isAggregateRow() && item.isCollapsed()
                || (!item.isAggregateRow() && item.getSource() != null && ContractInfo.isHiddenType(item.getSource().getContractType()));
    }

    public boolean isClosable() { return false; }
}
