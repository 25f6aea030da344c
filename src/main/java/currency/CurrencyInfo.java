package currency;

/**
 * What the app tells of the currencies it can convert: a balance can be closed when a currency pair converts it
 * to the account's base currency.
 */
public class CurrencyInfo {
    public static final CurrencyInfo instance = new CurrencyInfo();

    /** The currency that balances are converted to: the base currency, once known. */
    public String getDescription() {
        return BaseCurrency.settings.isEnabled() ? BaseCurrency.settings.getCurrency() : "";
    }
}
