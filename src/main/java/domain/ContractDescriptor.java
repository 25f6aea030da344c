package domain;

/**
 * How a contract is described in a list of contracts: its symbol and description (an expiry, a
 * strike and right), a second line (where it trades) and the qualifier that sets it apart from
 * contracts of the same description.
 */
public class ContractDescriptor {
    private final String m_symbol;
    private final String m_description;
    private final String m_secondaryDescription;
    private final String m_qualifier;

    public ContractDescriptor(String symbol, String description, String secondaryDescription, String qualifier) {
        m_symbol = symbol;
        m_description = description;
        m_secondaryDescription = secondaryDescription;
        m_qualifier = qualifier;
    }

    public String getSymbol() {
        return m_symbol;
    }

    public String getDescription() {
        return m_description;
    }

    public String getSecondaryDescription() {
        return m_secondaryDescription;
    }

    public String getQualifier() {
        return m_qualifier;
    }
}
