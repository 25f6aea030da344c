package columns;

/**
 * Ids of the market data and order columns a subscription asks the server for (ColumnSpec). The
 * server answers each column under the same id.
 */
public final class ColumnIds {
    /** The server's default column set. */
    public static final int DEFAULT = 0;

    public static final int SYMBOL = 1;
    public static final int LAST = 2;
    public static final int LAST_PRICE = LAST;
    public static final int BID = 3;
    public static final int ASK = 4;
    public static final int BID_SIZE = 5;
    public static final int ASK_SIZE = 6;
    public static final int CHANGE = 7;
    public static final int CHANGE_PERCENT = 8;
    public static final int VOLUME = 9;
    public static final int HIGH = 10;
    public static final int LOW = 11;
    public static final int OPEN = 12;
    public static final int CLOSE = 13;
    public static final int LAST_SIZE = 14;
    public static final int EXCHANGE = 15;
    public static final int MARK_PRICE = 16;
    public static final int BID_EXCHANGE = 17;
    public static final int ASK_EXCHANGE = 18;
    public static final int CONTRACT_ID = 19;
    public static final int SEC_TYPE = 20;
    public static final int DESCRIPTION = 21;
    public static final int CURRENCY = 22;
    public static final int CONTRACT = 23;
    public static final int REFERENCE_ID = 24;
    public static final int WHEEL_STATUS = 25;
    /** Contract details: the user's position, whether the contract may be traded (0: no) and why not (';'-separated). */
    public static final int POSITION = 26;
    public static final int TRADING_PERMISSION = 27;
    public static final int INACTIVE_REASONS = 28;
    /** The sec types of the contract's derivatives (comma separated). */
    public static final int DERIVATIVE_SEC_TYPES = 29;
    /** 1 when the user may exercise the option. */
    public static final int OPTION_EXERCISE = 30;
    public static final int RESEARCH_FLAGS = 31;
    public static final int BOND_REPORT = 32;
    public static final int LAST_YIELD = 33;
    public static final int BID_YIELD = 34;
    public static final int ASK_YIELD = 35;
    /** The kind of the market data: real-time, delayed or frozen (MarketDataUtils' codes). */
    public static final int MARKET_DATA_TYPE = 36;
    public static final int PRICE_TYPE = 37;
    public static final int COMPANY_NAME = 38;
    public static final int LEGS_DESCRIPTION = 39;
    public static final int LEGS_COUNT = 60;
    public static final int LEGS_UNDERLYING = 61;
    public static final int DAILY_PNL = 62;
    public static final int UNREALIZED_PNL = 63;
    public static final int REALIZED_PNL = 64;
    public static final int NEWS_FLAGS = 65;

    public static final int ORDER_ID = 40;
    public static final int STATUS = 41;
    public static final int TYPE = 42;
    public static final int ORDER_TYPE = TYPE;
    public static final int SIDE = 43;
    public static final int QUANTITY = 44;
    public static final int LIMIT_PRICE = 45;
    public static final int AUX_PRICE = 46;
    public static final int TRADER = 47;
    public static final int FILLED_QUANTITY = 48;
    public static final int TIME_IN_FORCE = 49;
    public static final int ORDER_REF = 50;
    public static final int TAX_ELIGIBLE = 51;
    public static final int EXTENDED_INFO = 52;
    /** An order's average fill price; the last price of another kind of contract (a combination's). */
    public static final int FILL_PRICE = 53;
    public static final int LAST_PRICE_ALT = 54;

    /** The columns of a contract's order rules (see ContractInfo.EXTENDED_COLUMNS_TYPE). */
    public static final int FIRST_RULE_COLUMN = 60;
    public static final int SECOND_RULE_COLUMN = 61;
    public static final int THIRD_RULE_COLUMN = 62;
    public static final int FOURTH_RULE_COLUMN = 63;

    private ColumnIds() {
    }
}
