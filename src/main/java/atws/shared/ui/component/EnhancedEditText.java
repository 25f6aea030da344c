/*
 * Runs a callback when the back key is released while the field has the keyboard, then lets the
 * key be handled as usual.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit field that reports the back key pressed while it holds the keyboard.
 */
public class EnhancedEditText extends AppCompatEditText {
    private Runnable m_onBackPressed;

    public EnhancedEditText(Context context) {
        super(context);
    }

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onBackPressedCallback(Runnable onBackPressed) {
        m_onBackPressed = onBackPressed;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees the key before the input method does; only the release is taken, so one
        // press runs the callback once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && m_onBackPressed != null) {
            m_onBackPressed.run();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
