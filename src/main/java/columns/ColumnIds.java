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
    /** The average daily volume and the 52-week high and low (the snapshot's second column). */
    public static final int AVG_VOLUME = 55;
    public static final int HIGH_52W = 56;
    public static final int LOW_52W = 57;

    /** The columns of a contract's order rules (see ContractInfo.EXTENDED_COLUMNS_TYPE). */
    public static final int FIRST_RULE_COLUMN = 60;
    public static final int SECOND_RULE_COLUMN = 61;
    public static final int THIRD_RULE_COLUMN = 62;
    public static final int FOURTH_RULE_COLUMN = 63;

    /** The order columns under the names the order screens give them. */
    public static final int ORDER_SIDE = SIDE;
    public static final int ORDER_SIZE = QUANTITY;
    public static final int ORDER_PRICE = LIMIT_PRICE;
    public static final int PRICE = LIMIT_PRICE;
    public static final int ORDER_AUX_PRICE = AUX_PRICE;
    public static final int ORDER_STATUS = STATUS;
    public static final int FILLED = FILLED_QUANTITY;
    public static final int AVG_PRICE = FILL_PRICE;

    /** A position's figures (the exit strategy's record). */
    public static final int AVG_COST = 66;
    public static final int LAST_TIME = 67;
    public static final int TIME = 68;
    public static final int OPEN_CLOSE = 69;
    public static final int BID_NET = 70;
    public static final int BOUGHT = 71;
    public static final int SOLD = 72;
    public static final int PNL = DAILY_PNL;
    public static final int DAY_REALIZED_PNL = REALIZED_PNL;
    public static final int TRADE_UNREALIZED_PNL = 73;
    public static final int TRADE_REALIZED_PNL = 74;
    public static final int TOTAL_REALIZED_PNL = 75;
    /** The prior day's close. */
    public static final int PRIOR_CLOSE = 76;
    /** A bond's coupon (a year), the coupons a year, the next coupon's date and its maturity. */
    public static final int COUPON = 77;
    public static final int COUPON_FREQUENCY = 78;
    public static final int NEXT_COUPON = 79;
    public static final int MATURITY = 80;

    /** The order ticket's record columns (its quote, contract and position), and a bond's yields and report. */
    public static final int COLUMN_W = SYMBOL;
    public static final int COLUMN_A = LAST;
    public static final int COLUMN_B = BID;
    public static final int COLUMN_C = ASK;
    public static final int COLUMN_D = BID_SIZE;
    public static final int COLUMN_E = ASK_SIZE;
    public static final int COLUMN_F = CHANGE;
    public static final int COLUMN_G = CHANGE_PERCENT;
    public static final int COLUMN_S = VOLUME;
    public static final int COLUMN_I = HIGH;
    public static final int COLUMN_J = LOW;
    public static final int COLUMN_Q = OPEN;
    public static final int COLUMN_R = CLOSE;
    public static final int COLUMN_V2 = LAST_SIZE;
    public static final int COLUMN_V = EXCHANGE;
    public static final int COLUMN_AM = MARK_PRICE;
    public static final int COLUMN_AH = BID_EXCHANGE;
    public static final int COLUMN_AY = ASK_EXCHANGE;
    public static final int COLUMN_T = CONTRACT_ID;
    public static final int COLUMN_P = SEC_TYPE;
    public static final int COLUMN_U = DESCRIPTION;
    public static final int COLUMN_BL = CURRENCY;
    public static final int COLUMN_BC = MARKET_DATA_TYPE;
    public static final int COLUMN_U2 = POSITION;
    public static final int COLUMN_AQ = LAST_YIELD;
    public static final int COLUMN_AP = BID_YIELD;
    public static final int COLUMN_AO = ASK_YIELD;
    public static final int COLUMN_BE = BOND_REPORT;

    private ColumnIds() {
    }
}
