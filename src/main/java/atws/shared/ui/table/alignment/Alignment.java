package atws.shared.ui.table.alignment;

import android.view.Gravity;

/**
 * Where a table cell puts its text: DEFAULT at the start, as the layout reads, LEFT or RIGHT.
 */
public enum Alignment {
    DEFAULT(Gravity.START), LEFT(Gravity.LEFT), RIGHT(Gravity.RIGHT);

    private final int m_gravity;

    Alignment(int gravity) {
        m_gravity = gravity;
    }

    public int gravity() {
        return m_gravity;
    }
}
