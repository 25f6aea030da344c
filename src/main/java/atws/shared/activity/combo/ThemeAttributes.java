package atws.shared.activity.combo;

import android.content.Context;

import atws.shared.util.ViewUtils;

/**
 * The colours of the screen's theme, by attribute.
 */
public class ThemeAttributes {
    private final Context m_context;

    public ThemeAttributes(Context context) {
        m_context = context;
    }

    public int getColor(int attr) {
        return ViewUtils.getAttrColor(m_context, attr);
    }
}
