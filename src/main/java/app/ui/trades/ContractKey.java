/*
 * Filter key for trade requests that names a contract by exchange code, name or symbol, plus a
 * last-trade-time bound starting at Long.MAX_VALUE. The factories set the code: empty uses 1,
 * while symbol and exchange keys use 127, with input passed through AppLog.notNull and trimmed,
 * and symbols upper-cased. Equality and hash use only code, name and symbol, so keys that differ
 * only in last trade time are equal.
 */
package app.ui.trades;

import utils.AppLog;

import app.ui.filter.BaseKey;
import data.query.base.Criteria;

public class ContractKey extends BaseKey {
    protected int exchangeCode;
    protected String symbol;
    private long lastTradeTime = Long.MAX_VALUE;

    private ContractKey(int exchangeCode, String name, String symbol) {
        super(name);
        this.exchangeCode = exchangeCode;
        this.symbol = symbol;
    }

    public int getExchangeCode() {
        return exchangeCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public long getLastTradeTime() {
        return lastTradeTime;
    }

    /**
     * Changes this key in place and returns it for chaining; equality and hash are unaffected.
     */
    public ContractKey withLastTradeTime(long value) {
        this.lastTradeTime = value;
        return this;
    }

    public static ContractKey empty() {
        return new ContractKey();
    }

    public static ContractKey ofCode(int exchangeCode) {
        return new ContractKey(exchangeCode, null, null);
    }

    public static ContractKey ofSymbol(String symbol) {
        return new ContractKey(127, null, AppLog.notNull(symbol).trim().toUpperCase());
    }

    public static ContractKey ofExchange(String exchange) {
        return new ContractKey(127, AppLog.notNull(exchange).trim(), null);
    }

    /**
     * True for null, or for a key with no symbol, no name and a positive code: empty() (code 1)
     * and ofCode(5) are blank, ofCode(0) is not.
     */
    public static boolean isBlank(ContractKey key) {
        return key == null
                || AppLog.isEmpty(key.symbol)
                && AppLog.isEmpty(key.name)
                && key.exchangeCode > 0;
    }

    public static ContractKey ofTradeTime(long lastTradeTime) {
        return empty().withLastTradeTime(lastTradeTime);
    }

    /** True for a key that names a contract by symbol. */
    public static boolean hasContract(Criteria criteria) {
        return criteria instanceof ContractKey && !AppLog.isEmpty(((ContractKey) criteria).symbol);
    }

    public String getDisplayName() {
        return AppLog.isEmpty(symbol) ? name : symbol;
    }

    private ContractKey() {
        this(1, null, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ContractKey)) {
            return false;
        }

        ContractKey key = (ContractKey)obj;
        return exchangeCode == key.exchangeCode
                && AppLog.isEqual(name, key.name)
                && AppLog.isEqual(symbol, key.symbol);
    }

    @Override
    public int hashCode() {
        return exchangeCode * 37 + AppLog.notNull(name).hashCode() * 17 + AppLog.notNull(symbol).hashCode() * 7;
    }

}
