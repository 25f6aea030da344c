/*
 * Builds a dialog listing a screen's configuration items as rows and keeps per-title enabled
 * states across rebuilds. Subclasses give the layout, the rows' container and how each row looks;
 * the constructor inflates the layout and fills the rows at once. updateItemsState records each
 * state by title and applies it to a shown row, and setItems reapplies recorded states to the rows
 * it rebuilds.
 */
package atws.shared.activity.config;

import android.app.Activity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page configuration menu of a screen: one row per ConfigItem of its ConfigItemsHost. Rows
 * can be enabled and disabled by title while the menu is prepared.
 */
public abstract class PageConfigurationDialog extends AppCompatDialog {
    protected final Activity m_activity;
    protected final ConfigItemsHost m_host;
    /**
     * Rows by title, cleared on each rebuild; with duplicate titles only the last row is kept and
     * updated.
     */
    private final Map<String, View> m_rows = new HashMap<String, View>();
    /**
     * Enabled states by title; kept across setItems, so a state set before its row exists applies
     * once the row is built.
     */
    private final Map<String, Boolean> m_states = new HashMap<String, Boolean>();

    protected PageConfigurationDialog(Activity activity, ConfigItemsHost host, int theme) {
        super(activity, theme);
        m_activity = activity;
        m_host = host;
        setOwnerActivity(activity);
        setCanceledOnTouchOutside(true);
        // The content view must be set before setItems, which looks the container up by id; these
        // abstract methods run before a subclass constructor body, so they can use only what is
        // set by then.
        setContentView(getLayoutId());
        setItems(host.configItemsList());
    }

    protected abstract int getLayoutId();

    protected abstract int getItemsContainerId();

    protected abstract void applyWindowLayout();

    protected abstract View createItemView(ConfigItem<? extends Object> item, LayoutInflater inflater, ViewGroup container);

    /**
     * Builds the rows again from the items; the states that the screen set stay.
     */
    public void setItems(List<ConfigItem<? extends Object>> items) {
        final ViewGroup container = (ViewGroup) findViewById(getItemsContainerId());
        if (container == null) {
            // Without the container nothing is rebuilt and the old rows stay.
            return;
        }
        container.removeAllViews();
        m_rows.clear();
        if (items == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (ConfigItem<? extends Object> item : items) {
            final View row = createItemView(item, inflater, container);
            container.addView(row);
            if (item.getTitle() != null) {
                m_rows.put(item.getTitle(), row);
                if (m_states.containsKey(item.getTitle())) {
                    setRowState(row, m_states.get(item.getTitle()));
                }
            }
        }
    }

    /**
     * Enables the rows named by the pairs (title, Boolean enabled); the others stay as they are.
     */
    public void updateItemsState(List<? extends Pair> states) {
        for (Pair state : states) {
            // Only Boolean.TRUE enables; null or any other value disables, and a null title is
            // keyed as "null".
            final boolean enabled = Boolean.TRUE.equals(state.second);
            m_states.put(String.valueOf(state.first), enabled);
            final View row = m_rows.get(String.valueOf(state.first));
            if (row != null) {
                setRowState(row, enabled);
            }
        }
    }

    private static void setRowState(View row, boolean enabled) {
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getWindow() != null) {
            applyWindowLayout();
            // Setting the attributes back makes the window apply what applyWindowLayout changed.
            getWindow().setAttributes(getWindow().getAttributes());
        }
    }
}
