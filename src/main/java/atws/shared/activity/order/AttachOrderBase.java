package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;

/**
 * The part of an order form for an order attached to the one being entered: available when its
 * order type field has a value.
 */
public abstract class AttachOrderBase<T> {
    private final View m_container;
    private final FieldModel<app.orders.OrderTypeHolder> m_type;

    protected AttachOrderBase(View container, Activity controller, FieldModel<app.orders.OrderTypeHolder> type) {
        m_container = container;
        m_type = type;
    }

    public boolean isAvailable() {
        return m_type != null && m_type.getValue() != null;
    }

    /** Shows the part only when the attached order is available. */
    public void updateViews() {
        m_container.setVisibility(isAvailable() ? View.VISIBLE : View.GONE);
    }

    /** Whether there are several attached orders. */
    protected abstract boolean hasMultiple(int numAttached);
}
