package atws.shared.activity.order;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.orders.TifOrder;
import app.orders.OrderView;
import atws.shared.AppResources;
import utils.AppLog;

/**
 * The time in force row: a drop-down of the times in force the order may take. On refresh the row
 * follows whether the time in force may be changed, and, where the subclass needs it, switches a
 * time in force that is no longer available to the first one of its list.
 */
public abstract class TifRowBase extends DropDownParamItem<TifOrder> {
    private final List<TifOrder> m_tifs;
    private final String m_name;

    public TifRowBase(ActivityViewHost source, ArrayList<TifOrder> items, View rowView, ValueListener listener, String name) {
        super(source, items, rowView, AppResources.IdRes.SpinnerTif, AppResources.IdRes.TextViewTifValue, AppResources.IdRes.SpinnerTifLabel, listener);
        m_tifs = items;
        m_name = name;
    }

    /** Whether the time in force may be changed. */
    public abstract boolean isTifEnabled();

    /** Whether the row's time in force is valid for the order. */
    public abstract boolean isValidTif();

    /** Whether the row's time in force is offered for the order. */
    public abstract boolean isTifAvailable();

    /** The order's "outside regular trading hours" switch. */
    public abstract Object extractValue(OrderView data);

    /** The order's "price management algo" switch. */
    protected abstract Object extractAlternate(OrderView data);

    /** Whether a time in force that is not available is to be switched to an available one. */
    protected abstract boolean needsSwitch();

    /** Whether the row's time in force is shown, and so checked. */
    protected abstract boolean isVisibleTif();

    /** The order's time in force (its getFieldText, as the post-trade screen reads it). */
    @Override
    public void bindOrder(Object data) {
        Object tif = ((OrderView) data).getFieldText();
        if (tif != null) {
            setValue(parseValue(tif.toString()));
        }
    }

    @Override
    protected TifOrder parseValue(String val) {
        return TifOrder.fromCode(val, true);
    }

    @Override
    protected String formatValue(TifOrder value) {
        return value.getCode();
    }

    @Override
    protected Object toValue(String displayText) {
        return parseValue(displayText);
    }

    @Override
    public boolean isAcceptable(TifOrder value) {
        return !isVisibleTif() || isValidTif();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        setEnabled(isTifEnabled());
        if (needsSwitch() && !m_tifs.isEmpty() && !isTifAvailable()) {
            TifOrder tif = m_tifs.get(0);
            AppLog.log(m_name + ": " + readValue() + " is not available, switched to " + tif);
            setValue(tif);
        }
        updateValidity();
    }
}
