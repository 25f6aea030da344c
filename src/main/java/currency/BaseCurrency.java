package currency;

/**
 * The selected account's base currency, as its cash balances named it last (CurrencyRepository): closed balances
 * are converted to it.
 */
public class BaseCurrency {
    public static final BaseCurrency settings = new BaseCurrency();

    private volatile String m_currency;

    /** The base currency is known. */
    public boolean isEnabled() {
        return m_currency != null;
    }

    public String getCurrency() {
        return m_currency;
    }

    void setCurrency(String currency) {
        m_currency = currency;
    }
}
