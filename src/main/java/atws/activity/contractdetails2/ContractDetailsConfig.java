package atws.activity.contractdetails2;

import atws.app.R;
import columns.ColumnIds;
import columns.ColumnSpec;

/**
 * Which of a contract's details a details panel lists, in order: each a label and the market data
 * column that holds its value.
 */
public enum ContractDetailsConfig {
    /** The contract's details in the order entry screen. */
    ORDER_EDIT(new int[]{R.string.CD_DESCRIPTION, R.string.EXCHANGE, R.string.CD_CURRENCY},
            new int[]{ColumnIds.DESCRIPTION, ColumnIds.EXCHANGE, ColumnIds.CURRENCY}),
    /** The overview section of the contract details screen. */
    OVERVIEW(new int[]{R.string.CD_DESCRIPTION, R.string.CD_SEC_TYPE, R.string.EXCHANGE, R.string.CD_CURRENCY, R.string.CD_CONID},
            new int[]{ColumnIds.DESCRIPTION, ColumnIds.SEC_TYPE, ColumnIds.EXCHANGE, ColumnIds.CURRENCY, ColumnIds.CONTRACT_ID}),
    /** The underlying section of the contract details screen. */
    UNDERLYING(new int[]{R.string.CD_SYMBOL, R.string.EXCHANGE}, new int[]{ColumnIds.SYMBOL, ColumnIds.EXCHANGE}),
    /** A bond's sections of the contract details screen: its details, its coupons, its prices and yields. */
    BOND_DETAILS(new int[]{R.string.CD_DESCRIPTION, R.string.CD_MATURITY, R.string.EXCHANGE, R.string.CD_CURRENCY, R.string.CD_CONID},
            new int[]{ColumnIds.DESCRIPTION, ColumnIds.MATURITY, ColumnIds.EXCHANGE, ColumnIds.CURRENCY, ColumnIds.CONTRACT_ID}),
    BOND_COUPONS(new int[]{R.string.CD_COUPON, R.string.CD_COUPON_FREQUENCY, R.string.CD_NEXT_COUPON},
            new int[]{ColumnIds.COUPON, ColumnIds.COUPON_FREQUENCY, ColumnIds.NEXT_COUPON}),
    BOND_PRICING(new int[]{R.string.CD_YIELD, R.string.CD_BID_YIELD, R.string.CD_ASK_YIELD},
            new int[]{ColumnIds.LAST_YIELD, ColumnIds.BID_YIELD, ColumnIds.ASK_YIELD});

    private final int[] m_labels;
    private final int[] m_columns;

    ContractDetailsConfig(int[] labels, int[] columns) {
        m_labels = labels;
        m_columns = columns;
    }

    int[] labels() {
        return m_labels;
    }

    int[] columns() {
        return m_columns;
    }

    /** The columns whose values the panel of the config shows. */
    public static ColumnSpec columnSpec(ContractDetailsConfig config) {
        return new ColumnSpec(config.m_columns);
    }
}
