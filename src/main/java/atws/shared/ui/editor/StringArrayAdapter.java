package atws.shared.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The items of a TwsSpinnerEditor given as an array: each is its own value, written as its text,
 * shown in the item layout's text view (android.R.id.text1, else the layout's root).
 */
public class StringArrayAdapter<T> extends SpinnerEditorAdapter {
    private final Context m_context;
    private final int m_layout;
    private final T[] m_items;

    public StringArrayAdapter(Context context, int layout, T[] items) {
        super(context);
        m_context = context;
        m_layout = layout;
        m_items = items;
    }

    @Override
    public int getCount() {
        return m_items.length;
    }

    @Override
    public Object getValue(int position) {
        return m_items[position];
    }

    @Override
    public String getText(int position) {
        return String.valueOf(m_items[position]);
    }

    @Override
    public Object parse(String text) {
        return text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(m_context).inflate(m_layout, parent, false);
        View text = view.findViewById(android.R.id.text1);
        ((TextView) (text != null ? text : view)).setText(getText(position));
        return view;
    }
}
