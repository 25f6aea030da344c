/*
 * Static checks for whether a contract or order may be traded, whether a symbol is special, and
 * whether a contract is plain, meaning non-empty and not a combo.
 */
package atws.shared.util;

import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OrderRecord;
import utils.AppLog;
import contract.ContractInfo;

public class ContractFilters {

    public static boolean canTradeContract(ContractInfo ci, OrderRecord rec) {
        // An empty contract is swapped for one rebuilt from the order's symbol, but only if the
        // rebuilt contract is non-empty; otherwise the empty one is still checked.
        if (ContractInfo.isEmptyContract(ci) && !AppLog.isEmpty(rec.getSymbol())) {
            ContractInfo fromSymbol = ContractInfo.fromSymbol(rec.getSymbol());
            if (!ContractInfo.isEmptyContract(fromSymbol)) {
                ci = fromSymbol;
            }
        }
        // Trading needs an unrestricted contract and also an allowed exchange on the order.
        return !ci.isRestricted() && MarketDataUtils.isAllowedExchange(rec.getExchange());
    }

    public static boolean canTradeOrder(OrderRecord rec) {
        return isPlainContract(rec.getContract());
    }

    public static boolean isSpecialString(String symbol) {
        return !AppLog.isEmpty(symbol) && symbol.contains(ContractInfo.SPECIAL_SYMBOL.getKey());
    }

    public static boolean isPlainContract(ContractInfo contract) {
        return !ContractInfo.isEmptyContract(contract) && !contract.isCombo();
    }

    public static boolean isAllowedForAccount(ContractInfo ci) {
        // True only for the default contract while trading is allowed; any other contract gives
        // false.
        return AppLog.equal(ci, ContractInfo.DEFAULT_CONTRACT) && Control.getInstance().getReadOnlyState().isTradingAllowed();
    }


}
