package contract;

import app.control.OrderRecord;
import utils.AppLog;

/**
 * The symbol of a contract as headers show it: the symbol, and the contract's description when it
 * has one (e.g. a future's expiry).
 */
public final class SymbolFormatter {
    private SymbolFormatter() {
    }

    public static String formatSymbol(OrderRecord record) {
        String symbol = AppLog.notNull(record.getSymbol());
        String description = record.getContractDescription();
        return AppLog.isNotEmpty(description) && !description.equals(symbol) ? symbol + " " + description : symbol;
    }
}
