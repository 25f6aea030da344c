package atws.shared.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The values a TwsSpinnerEditor offers: each item has a value and the text it is written as. A
 * typed text is looked up (indexOf) and read back as a value (parse).
 */
public abstract class SpinnerEditorAdapter extends BaseAdapter {
    private final Context m_context;

    protected SpinnerEditorAdapter(Context context) {
        m_context = context;
    }

    /** The value of an item. */
    public abstract Object getValue(int position);

    /** The text of an item. */
    public abstract String getText(int position);

    /** The value a text stands for, or null when it is none. */
    public abstract Object parse(String text);

    /** The position of the item a text stands for, or -1. */
    public int indexOf(String text) {
        for (int i = 0, n = getCount(); i < n; i++) {
            if (getText(i).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object getItem(int position) {
        return getValue(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(m_context).inflate(android.R.layout.simple_list_item_1, parent, false);
        v.setText(getText(position));
        return v;
    }
}
