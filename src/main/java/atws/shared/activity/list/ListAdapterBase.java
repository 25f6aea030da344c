package atws.shared.activity.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import atws.shared.R;

/**
 * A list of text rows over a list of items.
 */
public abstract class ListAdapterBase<T extends List<?>> extends BaseAdapter {
    private final Activity m_activity;
    private T m_items;
    private Object m_emptyMarker;

    protected ListAdapterBase(T items, Activity activity) {
        m_items = items;
        m_activity = activity;
    }

    protected abstract String getLabel(T items, int idx);

    public void setItems(T items) {
        m_items = items;
        notifyDataSetChanged();
    }

    public T getItems() {
        return m_items;
    }

    /** The items that the rows show: by default all of them. */
    protected T getVisibleItems() {
        return m_items;
    }

    /**
     * Marks that the list has a text of its own to show while it is empty.
     */
    public void setEmptyMarker(Object emptyMarker) {
        m_emptyMarker = emptyMarker;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getVisibleItems() == null ? 0 : getVisibleItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getVisibleItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView : LayoutInflater.from(m_activity).inflate(R.layout.list_row_text, parent, false);
        final TextView text = (TextView) view.findViewById(R.id.row_text);
        text.setText(getLabel(getVisibleItems(), position));
        return view;
    }
}
