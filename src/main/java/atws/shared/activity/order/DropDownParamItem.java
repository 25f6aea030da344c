/*
 * A form row whose value is picked from a list drives a DropDownField and acts as that field's
 * host. The row's items are copied into m_items, which the adapter shows, and a pick flows from
 * the field back into the row's value and then to the row's listener. The constructor's order
 * matters: the field must exist before the adapter is built, and the items are loaded before the
 * drop-down is shown. The popup bounds and the empty dialog hooks are the same for every row
 * unless a subclass overrides them.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An order row whose value is picked from a drop-down list (DropDownField): the value view shows
 * the pick, a tap on the row's spinner view opens the list.
 */
public abstract class DropDownParamItem<T> extends OrderRow<T> implements DropDownField.DropDownHost<T> {
    /** The popup's bounds around the anchor unless a row says otherwise. */
    protected static final Rect defaultDropDownRect = new Rect(0, 0, 0, 0);

    /**
     * Kept so the drop-down's container comes from the same host the row was built with.
     */
    private final ActivityViewHost m_host;
    /**
     * The spinner view found by spinnerId in the parent layout, which the drop-down opens from.
     */
    private final View m_anchor;
    /**
     * The adapter shows this list, so setItems refills it in place instead of replacing it.
     */
    private final List<T> m_items = new ArrayList<>();
    private DropDownField<T> m_field;
    private ArrayAdapter<T> m_adapter;

    /** The adapter of the row's list, with the bounds of its popup. */
    public class DropDownAdapter extends DropDownField.DropDownAdapter<T> {
        /**
         * Passes the outer row's m_items and m_field, so it must be created only after m_field is
         * assigned.
         */
        public DropDownAdapter(Activity activity) {
            super(activity, android.R.layout.simple_list_item_single_choice, m_items, m_field);
        }

        public Rect getPopupBounds() {
            // One shared static Rect is returned by every adapter and row, so changing it changes
            // the bounds of all of them.
            return defaultDropDownRect;
        }
    }

    public DropDownParamItem(ActivityViewHost host, List<T> items, View parentLayout, int spinnerId, int valueId, int labelId,
                             ValueListener listener) {
        super(host.getActivity(), items, parentLayout, spinnerId, valueId, listener, host);
        m_host = host;
        m_anchor = parentLayout.findViewById(spinnerId);
        // The field's value change is copied into the row first, so the listener sees the row
        // already holding the new value; with no listener the change is only stored.
        m_field = new DropDownField<T>(this) {
            @Override
            protected void onValueChanged(T oldValue, T newValue) {
                DropDownParamItem.this.setValue(newValue);
                ValueListener l = getListener();
                if (l != null) {
                    l.onChange(DropDownParamItem.this, newValue);
                }
            }
        };
        // createAdapter ignores its list and field arguments and delegates to
        // createDropDownAdapter, which reads m_items and m_field from the row itself.
        m_adapter = createAdapter(host.getActivity(), m_items, m_field);
        setItems(items);
        // The drop-down is shown only after setItems has filled m_items, so it opens on the
        // current items.
        m_field.showDropDown();
    }

    /** The text of a picked item as the row's value. */
    protected abstract Object toValue(String displayText);

    protected DropDownAdapter createDropDownAdapter(Activity activity) {
        return new DropDownAdapter(activity);
    }

    /**
     * Subclasses can override either this or createDropDownAdapter; by default the arguments are
     * not used.
     */
    protected DropDownField.DropDownAdapter createAdapter(Activity activity, List items, DropDownField field) {
        return createDropDownAdapter(activity);
    }

    public DropDownField<T> getField() {
        return m_field;
    }

    @Override
    protected void setItems(List<T> items) {
        // Clearing first means a null or empty list leaves the row with no items, not the old
        // ones.
        m_items.clear();
        if (items != null) {
            m_items.addAll(items);
        }
        // m_adapter is unassigned until the constructor sets it, so an earlier call fills the list
        // without notifying.
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void applyValue(T value) {
        // Before m_field exists the value is not applied to any view.
        if (m_field != null) {
            m_field.setValue(value);
        }
    }

    @Override
    public T readValue() {
        // Falls back to the row's stored value while m_field is unassigned.
        return m_field != null ? m_field.getValue() : getValue();
    }

    @Override
    public void bindOrder(Object data) {
    }

    // --- DropDownHost --------------------------------------------------------------------------

    @Override
    public float measureItem(TextPaint textPaint, T item) {
        // A null item is measured as the empty string, which gives a width of 0.
        return textPaint.measureText(formatItem(item));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T parseItem(String text) {
        // The cast is unchecked, so a value of the wrong type from toValue only fails where the
        // caller uses it.
        return (T) toValue(text);
    }

    @Override
    public String formatItem(T item) {
        return item != null ? formatValue(item) : "";
    }

    @Override
    public ArrayAdapter<T> getAdapter() {
        return m_adapter;
    }

    @Override
    public TextView getTextView() {
        return getValueView();
    }

    @Override
    public Rect getAnchorRect() {
        return null;
    }

    @Override
    public boolean isReady() {
        // The drop-down is ready only while the row is enabled.
        return getEnabled();
    }

    @Override
    public void onBeginEdit() {
    }

    @Override
    public void onEndEdit() {
    }

    @Override
    public String getLabel() {
        // The row's caption serves as the drop-down's label.
        return getCaption();
    }

    @Override
    public void onReset() {
    }

    @Override
    public View getAnchor() {
        return m_anchor;
    }

    @Override
    public Activity getActivity() {
        // Returns the activity field inherited from OrderRow.
        return activity;
    }

    @Override
    public void onDialogReset() {
    }

    @Override
    public android.view.ViewGroup getContainer() {
        return m_host.getContainer();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void onDialogAttached(android.app.Dialog dialog) {
    }

    @Override
    public Rect getBounds() {
        return defaultDropDownRect;
    }

    @Override
    public void onDialogShown() {
    }
}
