package atws.shared.ui.component;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Between a screen's bottom buttons and its floating button: while the content is scrolled down by
 * more than the buttons' height, the buttons slide away and the floating button shows; back at the
 * top the buttons return. The placeholder keeps the content clear of the buttons.
 */
public class FabAnimation {
    private final FloatingActionButton m_fab;
    private final View m_buttons;
    private final int m_buttonsHeight;
    private final View m_placeholder;

    public FabAnimation(FloatingActionButton fab, View buttons, int buttonsHeight, int deviceWidth, View placeholder) {
        m_fab = fab;
        m_buttons = buttons;
        m_buttonsHeight = buttonsHeight;
        m_placeholder = placeholder;
    }

    public void init() {
        m_fab.hide();
        if (m_placeholder != null) {
            m_placeholder.setMinimumHeight(m_buttonsHeight);
        }
    }

    /** The content scrolled to scrollY; with top, the buttons come back whatever it is. */
    public void onScroll(boolean top, int scrollY) {
        boolean away = !top && scrollY > m_buttonsHeight;
        if (m_buttons != null) {
            m_buttons.setTranslationY(away ? m_buttonsHeight : 0);
        }
        if (away) {
            m_fab.show();
        } else {
            m_fab.hide();
        }
    }
}
