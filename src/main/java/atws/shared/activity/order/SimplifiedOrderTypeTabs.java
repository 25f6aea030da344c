/*
 * Shows the order type as a row of tabs limited to limit and market orders, on top of the generic
 * ViewSelector row. bindOrder rebuilds the candidate tabs from the order's spec and selects its
 * type while tab events are suppressed, so a selection made in code is not reported back as a user
 * change. setItems filters a range through the limit/market predicate and an optional contract
 * filter, and rebuilds the tabs only when the set of items differs. tabItems is the shared list
 * that maps tab positions to holders. A user tab click focuses quantity, selects the holder and
 * notifies the value listener.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.RowPredicate;
import atws.shared.util.ViewUtils;
import orders.OrderType;
import app.orders.OrderTypeHolder;
import app.orders.OrderView;
import utils.AppLog;
import utils.ContractPredicate;

public class SimplifiedOrderTypeTabs extends ViewSelector<OrderTypeHolder> {

    /**
     * Looked up with indexOf when a requested holder is not among the tabs; it is used only if a
     * limit tab is present.
     */
    private static final OrderTypeHolder fallbackItem = new OrderTypeHolder(OrderType.LIMIT.getCode());

    private final OrderEntryDataHolder host;
    private final TabLayout tabLayout;
    /**
     * Keeps only holders whose order type equals LIMIT or MARKET; a null holder has no type and is
     * rejected.
     */
    private final RowPredicate<OrderTypeHolder> tabFilter = new RowPredicate() {

        @Override
        public boolean accept(Object o) {
            return isAccepted((OrderTypeHolder) o);
        }

        public boolean isAccepted(OrderTypeHolder t) {
            OrderType accountType = t != null ? t.getOrderType() : null;
            return AppLog.equal(accountType, OrderType.LIMIT) || AppLog.equal(accountType, OrderType.MARKET);
        }
    };
    /**
     * Current tabs in display order; a holder's index here is its tab position in tabLayout.
     */
    private final List<OrderTypeHolder> tabItems = new ArrayList<>();
    /**
     * Extra filter applied after the limit/market filter; a new one takes effect at the next
     * setItems call.
     */
    private ContractPredicate filter;

    private final TabListener tabListener = new TabListener();

    public SimplifiedOrderTypeTabs(OrderEntryDataHolder host, View v, Activity context, ValueListener listener) {
        super(v, context, listener, R.id.order_type_tabs, R.id.TextViewSimplifiedOTypeValue);
        this.host = host;
        // The view found under the edit-button id is the TabLayout itself.
        tabLayout = (TabLayout) getEditButton();
        tabLayout.addOnTabSelectedListener(tabListener);
    }

    public void setFilter(ContractPredicate filter) {
        this.filter = filter;
    }

    @Override
    public void bindOrder(Object orderObj) {
        // tab selection events are ignored while the order is being bound
        tabListener.suppressEvents();
        OrderView order = (OrderView) orderObj;
        // The spec may be a holder, a bare OrderType, or any other object that is matched by its
        // text.
        Object orderType = order.getOrderSpec();
        if (orderType instanceof OrderTypeHolder) {
            OrderTypeHolder orderTypeHolder = (OrderTypeHolder) orderType;
            // The range from OrderTypeRange.build is filtered in setItems before the holder is
            // selected.
            List<OrderTypeHolder> itemsToRender = OrderTypeRange.build(orderTypeHolder, tabItems);
            setItems(itemsToRender);
            selectItem(orderTypeHolder);

        } else if (orderType instanceof OrderType) {
            OrderType accountType = (OrderType) orderType;
            // An empty OrderType becomes null, so selectItem logs an error and falls back to the
            // limit tab.
            OrderTypeHolder accountTypeHolder = !OrderType.isEmpty(accountType) ? new OrderTypeHolder(accountType.getCode()) : null;
            List<OrderTypeHolder> itemsToRender = OrderTypeRange.build(accountTypeHolder, tabItems);
            setItems(itemsToRender);
            selectItem(accountTypeHolder);
        } else {
            // Other specs are matched by their text against tab codes or display names; the tabs
            // are not rebuilt in this branch.
            OrderTypeHolder orderTypeHolder = orderType != null && !AppLog.isEmptyText(orderType.toString()) ? findItemByName(orderType.toString()) : null;
            // A holder that OrderTypeHolder.isEmpty reports as empty is dropped, so the raw text
            // is shown below instead.
            orderTypeHolder = OrderTypeHolder.isEmpty(orderTypeHolder) ? null : orderTypeHolder;
            selectItem(orderTypeHolder);
            if (orderTypeHolder == null) {
                getValueView().setText(orderType == null ? "" : orderType.toString());
            }
        }
        // Listening resumes only after selection, so the tab select() calls above never reach the
        // listener.
        tabListener.resumeEvents();
    }

    /**
     * Never returns null: with no match on code or display name it returns a new DEFAULT holder.
     */
    protected OrderTypeHolder findItemByName(String orderTypeName) {
        for (OrderTypeHolder otHolder: tabItems) {
            OrderType accType = otHolder.getOrderType();
            if (AppLog.equal(accType.getCode(), orderTypeName) || AppLog.equal(accType.getDisplayName(), orderTypeName)) {
                return otHolder;
            }
        }
        return new OrderTypeHolder(OrderType.DEFAULT.getCode());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setItems(List<OrderTypeHolder> range) {
        boolean rangeChanged = false;
        // A null range re-filters the current tabs, which lets a changed contract filter apply
        // without a new range.
        List<OrderTypeHolder> rangeToRender = ViewUtils.filter(range == null ? tabItems : range, tabFilter);
        if (filter != null) {
            rangeToRender = ViewUtils.filter(rangeToRender, filter::accept);
        }

        // If everything is filtered out, the tabs are cleared; if they were already empty, nothing
        // changes.
        if (AppLog.isEmpty(rangeToRender)) {
            if (!AppLog.isEmpty(tabItems)) {
                tabItems.clear();
                rangeChanged = true;
            }
        } else if (!tabItems.containsAll(rangeToRender) || !rangeToRender.containsAll(tabItems)) {
            tabItems.clear();
            for (int i = 0; i < rangeToRender.size(); i++) {
                OrderTypeHolder orderTypeHolder = rangeToRender.get(i);
                tabItems.add(orderTypeHolder);
            }
            rangeChanged = true;
        }

        if (rangeChanged) {
            // Tabs are added unselected; selectItem picks one afterwards.
            tabLayout.removeAllTabs();
            for (int i = 0; i < tabItems.size(); i++) {
                OrderTypeHolder item = tabItems.get(i);
                String tabTitle = item != null ? item.getOrderType().getDisplayName() : null;
                TabLayout.Tab tab = tabLayout.newTab();
                // The title is the display name, a space, and the localized ORDER string.
                tab.setText(tabTitle + " " + ResourceStrings.getString(R.string.ORDER));
                tabLayout.addTab(tab, false);
            }

            // set tab spacing
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                // The TabLayout's first child holds the tab views; each one gets a 50-pixel right
                // margin.
                View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                p.setMargins(0, 0, 50, 0);
                tab.requestLayout();
            }
        }
    }


    @Override
    public void setVisible(boolean visible) {
        // The row stays visible when there are no tabs or only one, whatever is requested.
        super.setVisible(visible || AppLog.isEmpty(tabItems) || tabItems.size() == 1);
    }

    @Override
    protected void onValidityChanged(boolean valid) {
        super.onValidityChanged(valid);
    }

    @Override
    public void setValue(OrderTypeHolder value) {
        selectItem(value);
    }

    public void selectItem(OrderTypeHolder accountTypeHolder) {
        // indexOf uses holder equality; -1 means no match and triggers the fallback lookup.
        int position = tabItems.indexOf(accountTypeHolder);
        if (position < 0) {
            AppLog.error(String.format("SimplifiedOrderType.setValue: failed to select %s, using %s", accountTypeHolder, fallbackItem));
            position = tabItems.indexOf(fallbackItem);
        }
        // If neither the holder nor the fallback is present, the value and the tab selection stay
        // unchanged.
        if (position >= 0) {
            OrderTypeHolder value = tabItems.get(position);
            super.setValue(value);
            // While listening, this fires onTabSelected, which calls selectItem once more;
            // selecting the same tab again goes to onTabReselected, which does nothing.
            tabLayout.getTabAt(position).select();
        }
        setVisible(getVisible() || AppLog.isEmpty(tabItems) || tabItems.size() == 1);
    }

    @Override
    public void onRefresh() {
        // The row is shown only when the host is in simplified view.
        setShown(host.isSimplifiedView());
    }

    public OrderTypeHolder selectedItem() {
        return (OrderTypeHolder) getValue();
    }

    @Override
    protected String formatValue(OrderTypeHolder value) {
        return itemText(value);
    }

    @Override
    protected OrderTypeHolder parseValue(String text) {
        return findItemByName(text);
    }

    @Override
    public OrderTypeHolder readValue() {
        return selectedItem();
    }

    /**
     * A null holder gives empty text.
     */
    protected String itemText(OrderTypeHolder autoholderTypeHolder) {
        return autoholderTypeHolder != null ? autoholderTypeHolder.getOrderType().getDisplayName() : "";
    }

    @Override
    protected int getExtraGap() {
        return ResourceStrings.getDimensionPixelSize(R.dimen.order_entry_row_extra_gap_simplified_view_order_type_tab);
    }

    private class TabListener implements TabLayout.OnTabSelectedListener {

        /**
         * bindOrder turns this off while it selects tabs in code.
         */
        private boolean listening = true;

        public void suppressEvents() {
            listening = false;
        }

        public void resumeEvents() {
            listening = true;
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (!listening) {
                return;
            }
            OrderEntryDataHolder h = host;
            // Moves focus to quantity before the type change is applied.
            h.focusQuantity();
            int position = tab.getPosition();
            // A position beyond the list gives null and a warning rather than an exception.
            OrderTypeHolder item = position < tabItems.size() ? tabItems.get(position) : null;
            if (OrderTypeHolder.isEmpty(item)) {
                AppLog.warning(String.format("SimplifiedOrderType.onTabReselected: wrong position=%s, data=%s", position, tabItems));
            } else {
                selectItem(item);
                // Only user-driven selections reach this point, because bindOrder suppresses the
                // callback.
                getListener().onChange(SimplifiedOrderTypeTabs.this, item);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    }

}
