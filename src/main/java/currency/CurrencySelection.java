package currency;

/**
 * The currency pair picked in the converter: the pair's contract ("conid@exchange"), whose chart
 * the converter shows.
 */
public class CurrencySelection {
    private final String m_currency;

    public CurrencySelection(String currency) {
        m_currency = currency;
    }

    /** The pair's contract ("conid@exchange"). */
    public String getCurrency() {
        return m_currency;
    }

    @Override
    public String toString() {
        return m_currency;
    }
}
