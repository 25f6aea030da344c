/*
 * Lays out one equal-width toggle button per item in a horizontal row and keeps only the chosen
 * item's button checked. Items and buttons sit in two lists of matching index, rebuilt by
 * setItems; a click or select checks the button whose item equals the one given and unchecks the
 * rest.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of toggle buttons of which one is on; the listener is told of the item switched on.
 */
public class ToggleSelector<T> extends LinearLayout {

    public interface Listener<T> {
        void onToggle(T item);
    }

    private final List<T> m_items = new ArrayList<T>();
    private final List<ToggleButton> m_buttons = new ArrayList<ToggleButton>();
    private Listener<T> m_listener;

    public ToggleSelector(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ToggleSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setListener(Listener<T> listener) {
        m_listener = listener;
    }

    public void setItems(List<T> items, List<String> labels, T selected) {
        removeAllViews();
        m_items.clear();
        m_buttons.clear();
        for (int i = 0; i < items.size(); i++) {
            final T item = items.get(i);
            final ToggleButton button = new ToggleButton(getContext());
            // A missing label falls back to the item's string form; e.g. three items with two
            // labels give the third String.valueOf of its item.
            final String label = i < labels.size() ? labels.get(i) : String.valueOf(item);
            button.setText(label);
            button.setTextOn(label);
            button.setTextOff(label);
            button.setChecked(item.equals(selected));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button has already toggled itself here; select sets it back on, so a
                    // click on the checked one leaves it checked and still notifies.
                    select(item, true);
                }
            });
            m_items.add(item);
            m_buttons.add(button);
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * An item matching no button leaves all unchecked; the listener is told either way when notify
     * is set.
     */
    public void select(T item, boolean notify) {
        for (int i = 0; i < m_items.size(); i++) {
            m_buttons.get(i).setChecked(m_items.get(i).equals(item));
        }
        if (notify && m_listener != null) {
            m_listener.onToggle(item);
        }
    }
}
