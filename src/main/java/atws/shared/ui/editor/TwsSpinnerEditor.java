package atws.shared.ui.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.ListPopupWindow;

/**
 * A text field whose values can also be picked from a list (its adapter): a tap opens the list,
 * a pick writes the item's text into the field and tells the listener. getSelection reads the
 * field back as a value.
 */
public class TwsSpinnerEditor<A extends SpinnerEditorAdapter> extends AppCompatEditText {

    /** Told of the item picked from the list. */
    public interface OnItemSelectedListener {
        void onItemSelected(TwsSpinnerEditor editor, int position);
    }

    private A m_adapter;
    private OnItemSelectedListener m_listener;
    private boolean m_spinnerEnabled = true;
    private ListPopupWindow m_popup;

    public TwsSpinnerEditor(Context context) {
        this(context, null);
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
    }

    public void setAdapter(A adapter) {
        m_adapter = adapter;
    }

    public A getAdapter() {
        return m_adapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        m_listener = listener;
    }

    public void setSpinnerEnabled(boolean enabled) {
        m_spinnerEnabled = enabled;
    }

    /** Writes the text of a value into the field (the adapter's text when it has the item). */
    public void setSelection(String text) {
        int pos = m_adapter != null ? m_adapter.indexOf(text) : -1;
        setText(pos >= 0 ? m_adapter.getText(pos) : text);
    }

    /** The value the field's text stands for, or null. */
    public Object getSelection() {
        return m_adapter != null && getText() != null ? m_adapter.parse(getText().toString()) : null;
    }

    private void showList() {
        if (!m_spinnerEnabled || !isEnabled() || m_adapter == null || m_adapter.getCount() == 0) {
            return;
        }
        m_popup = new ListPopupWindow(getContext());
        m_popup.setAnchorView(this);
        m_popup.setAdapter(m_adapter);
        m_popup.setModal(true);
        m_popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setText(m_adapter.getText(position));
                m_popup.dismiss();
                if (m_listener != null) {
                    m_listener.onItemSelected(TwsSpinnerEditor.this, position);
                }
            }
        });
        m_popup.show();
        int pos = getText() != null ? m_adapter.indexOf(getText().toString()) : -1;
        if (pos >= 0 && m_popup.getListView() != null) {
            m_popup.getListView().setSelection(pos);
        }
    }
}
