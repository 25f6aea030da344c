package atws.shared.activity.account;

/**
 * How an account page lays out its table: one value column, or one column per value kind.
 */
public class AccountTableConfig {
    private boolean m_multiColumn;

    public boolean isMultiColumn() {
        return m_multiColumn;
    }

    public void setMultiColumn(boolean multiColumn) {
        m_multiColumn = multiColumn;
    }
}
