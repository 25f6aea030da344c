package atws.shared.ui.table;

/**
 * How a table lays out its columns for the user's screen: the share of the row's width the last column takes.
 */
public class UserContext {
    private final int m_lastColumnWidthPercent;

    public UserContext(int lastColumnWidthPercent) {
        m_lastColumnWidthPercent = lastColumnWidthPercent;
    }

    public int getLastColumnWidthPercent() {
        return m_lastColumnWidthPercent;
    }
}
