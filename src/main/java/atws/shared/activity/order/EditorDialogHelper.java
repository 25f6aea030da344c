package atws.shared.activity.order;

import android.app.Activity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.math.BigDecimal;

import atws.shared.ui.SimpleTextWatcher;

/**
 * Helper of an order row whose value is typed into an editor, stepped with minus and plus buttons,
 * or picked from a drop-down opened from the row's anchor.
 */
public class EditorDialogHelper extends RowDialogHelper {

    /**
     * What the helper needs from its row.
     */
    public interface Callbacks extends RowDialogHost {
        View getMinusView();

        View getPlusView();

        EditText getEditor();

        void setEditModeFromHelper(boolean enable);

        void onValueSelectedFromHelper(String value);

        void onTextCommitted(String text);

        View getFocusTarget();

        void onRefresh();

        String getCurrentText();
    }

    private final Callbacks m_callbacks;
    private boolean m_displayOnly;
    /** The editor's text was changed since the last commit, not by a commit: typed, though it may read as the row shows. */
    private boolean m_typed;
    private boolean m_committing;

    public EditorDialogHelper(Callbacks callbacks) {
        super(callbacks);
        m_callbacks = callbacks;
    }

    public void initEditor() {
        final EditText editor = m_callbacks.getEditor();
        if (editor == null) {
            return;
        }
        editor.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                stopEditing();
                return true;
            }
            return false;
        });
        editor.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                m_typed |= !m_committing;
            }
        });
        editor.setOnFocusChangeListener((v, hasFocus) -> {
            if (!m_displayOnly) {
                m_callbacks.setEditModeFromHelper(hasFocus);
            }
            if (!hasFocus) {
                commit(editor.getText().toString());
            }
        });
    }

    public void initButtons() {
        View minus = m_callbacks.getMinusView();
        View plus = m_callbacks.getPlusView();
        if (minus != null) {
            minus.setOnClickListener(v -> stepValue(false));
        }
        if (plus != null) {
            plus.setOnClickListener(v -> stepValue(true));
        }
    }

    /**
     * Commits the typed text and leaves edit mode.
     */
    public void stopEditing() {
        EditText editor = m_callbacks.getEditor();
        if (editor != null) {
            commit(editor.getText().toString());
            InputMethodManager imm = (InputMethodManager) editor.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            }
            editor.clearFocus();
        }
        m_callbacks.setEditModeFromHelper(false);
    }

    /**
     * Typed text is the row's new value, even text that reads as the row shows its value (a held value shows rounded);
     * text that was not typed and reads so only shows the row's value again.
     */
    private void commit(String text) {
        boolean typed = m_typed;
        boolean committing = m_committing;
        m_typed = false;
        m_committing = true; // the row's own redisplay (and a commit it causes) is no typing
        if (!typed && text.equals(m_callbacks.getCurrentText())) {
            m_callbacks.onTextCommitted(text);
        } else {
            m_callbacks.onValueSelectedFromHelper(text);
        }
        m_committing = committing;
    }

    public void setDisplayOnly(boolean displayOnly) {
        m_displayOnly = displayOnly;
        setEnabled(m_callbacks.getEditor(), !displayOnly);
        setEnabled(m_callbacks.getMinusView(), !displayOnly);
        setEnabled(m_callbacks.getPlusView(), !displayOnly);
        setAnchorEnabled(!displayOnly);
    }

    private static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Opens the drop-down of values; rows that have one override this.
     */
    protected void openDropDown(Activity activity, View anchor) {
    }

    /**
     * Moves the value one unit of its last decimal place up or down.
     */
    protected void stepValue(boolean up) {
        String text = m_callbacks.getCurrentText();
        try {
            BigDecimal value = new BigDecimal(text == null || text.trim().isEmpty() ? "0" : text.trim().replace(",", ""));
            BigDecimal step = BigDecimal.ONE.movePointLeft(Math.max(0, value.scale()));
            m_callbacks.onValueSelectedFromHelper((up ? value.add(step) : value.subtract(step)).toPlainString());
        } catch (NumberFormatException e) {
            m_callbacks.onRefresh();
        }
    }

    @Override
    protected void onDialogCreated(Activity activity, View anchor) {
        if (!m_displayOnly) {
            openDropDown(activity, anchor);
        }
    }

    @Override
    protected void onDialogButton(int btn) {
        m_callbacks.onRefresh();
    }
}
