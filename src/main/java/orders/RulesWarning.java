package orders;

/**
 * A warning that comes with a contract's order rules, shown before the order is entered.
 */
public class RulesWarning {
    private final String m_message;

    public RulesWarning(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
