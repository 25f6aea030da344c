package data.filters.base;

import app.ui.trades.ContractKey;
import data.query.base.Criteria;
import utils.AppLog;

/**
 * The search filter of the orders and trades screens (in practice a ContractKey).
 */
public interface SearchFilter extends Criteria {

    /** Null, a blank ContractKey, or any other filter without text. */
    static boolean isBlank(SearchFilter filter) {
        if (filter instanceof ContractKey) {
            return ContractKey.isBlank((ContractKey) filter);
        }
        return filter == null || AppLog.isEmpty(filter.getText());
    }
}
