package currency;

import messages.MessageBlock;
import messages.fields.FieldKeys;

/**
 * A currency the account holds cash in, from the cash balances reply: its balance, whether it is
 * the account's base currency, and the currency pair (contract, symbol, last price) that converts
 * it to the base currency; a currency without such a pair cannot be closed (unsupported).
 */
public class CurrencyEntry implements Comparable<CurrencyEntry> {
    private final String m_currency;
    private final double m_balance;
    private final boolean m_base;
    private final String m_conidEx;
    private final String m_pair;
    private final double m_price;

    CurrencyEntry(MessageBlock block, String baseCurrency) {
        m_currency = FieldKeys.ORDER_CURRENCY.get(block);
        String balance = FieldKeys.AMOUNT.get(block);
        m_balance = balance == null ? 0 : Double.parseDouble(balance);
        m_base = m_currency.equals(baseCurrency);
        m_conidEx = FieldKeys.CONID_EX.get(block);
        m_pair = FieldKeys.SYMBOL.get(block);
        String price = FieldKeys.LAST_PRICE.get(block);
        m_price = price == null ? 0 : Double.parseDouble(price);
    }

    public String getCurrency() {
        return m_currency;
    }

    public double getBalance() {
        return m_balance;
    }

    public boolean hasBalance() {
        return m_balance != 0;
    }

    public boolean isBaseCurrency() {
        return m_base;
    }

    public boolean isUnsupported() {
        return !m_base && m_conidEx == null;
    }

    /** The currency pair's contract ("conid@exchange"), null for the base currency or an unsupported one. */
    public String getConidEx() {
        return m_conidEx;
    }

    /** The currency pair's symbol, e.g. "EUR.USD": its first currency is bought or sold for the second. */
    public String getPair() {
        return m_pair;
    }

    public double getPrice() {
        return m_price;
    }

    @Override
    public int compareTo(CurrencyEntry other) {
        return m_currency.compareTo(other.m_currency);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CurrencyEntry && ((CurrencyEntry) o).m_currency.equals(m_currency);
    }

    @Override
    public int hashCode() {
        return m_currency.hashCode();
    }

    @Override
    public String toString() {
        return m_currency + " " + m_balance;
    }
}
