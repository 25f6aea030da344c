package app.control;

import utils.AppLog;

/**
 * The state of a contract's market data (live, delayed, restricted, inactive, snapshot only) and
 * helpers reading the server's market data status codes: "L" live, "D" delayed, "R" restricted,
 * "I" inactive, "S" snapshot only.
 */
public class MarketDataUtils {
    public static final MarketDataUtils LIVE = new MarketDataUtils("L");
    public static final MarketDataUtils DELAYED = new MarketDataUtils("D");
    public static final MarketDataUtils RESTRICTED = new MarketDataUtils("R");
    public static final MarketDataUtils INACTIVE = new MarketDataUtils("I");
    public static final MarketDataUtils SNAPSHOT = new MarketDataUtils("S");
    public static final MarketDataUtils FROZEN = new MarketDataUtils("F");

    /** The state of an order record: its status, not prices. */
    public static final MarketDataUtils ORDER_STATUS = new MarketDataUtils("O");

    private final String m_code;

    private MarketDataUtils(String code) {
        m_code = code;
    }

    public String getCode() {
        return m_code;
    }

    /** A record of an order (its status) rather than of a contract. */
    /** Data that comes as a snapshot on request, not as a stream. */
    public static boolean isSnapshot(MarketDataUtils type) {
        return type == SNAPSHOT;
    }

    public static boolean isSecondaryType(MarketDataUtils type) {
        return type == ORDER_STATUS;
    }

    public static boolean isDelayed(String status) {
        return status != null && status.startsWith(DELAYED.m_code);
    }

    /** The check of a market data type for delayed data (whatever part of the quote it carries). */
    public static final DelayCheck DELAY_CHECK = new DelayCheck();

    public static class DelayCheck {
        public boolean isDelayed(String marketDataType) {
            return MarketDataUtils.isDelayed(marketDataType);
        }
    }

    /**
     * Incomplete VDR data: a market data type whose second letter is "P", data that carries part of the quote only
     * (a delayed one, "DP"); the order ticket shows snapshots of it.
     */
    public static boolean isIncompleteVdr(String marketDataType) {
        return marketDataType != null && marketDataType.length() > 1 && marketDataType.charAt(1) == 'P';
    }

    /** Real-time data: live, or no state told. */
    public static boolean isRealTime(String status) {
        return AppLog.isEmpty(status) || status.startsWith(LIVE.m_code);
    }

    public static boolean isFrozen(String status) {
        return status != null && status.startsWith(FROZEN.m_code);
    }

    /** The order wheel trades the contract when its reference id says the contract has market data. */
    public static boolean supportsWheelOrder(String conidEx) {
        return AppLog.isNotEmpty(conidEx) && parseFlag(Control.getInstance().findContractByConid(conidEx).getReferenceId());
    }

    /** The wheel may show a stock's orders upright; others only across. */
    public static boolean allowsPortraitWheel(String conidEx) {
        return contract.ContractInfo.STOCK.matches(Control.getInstance().findContractByConid(conidEx).getSecType());
    }

    /** A contract's chart paints its own background (all but a combo's). */
    public static boolean isChartOpaque(String conidEx) {
        return conidEx == null || !new model.ActivityModel(conidEx).isCombo();
    }

    /** Whether the user may ask again for the quote of a contract known by its symbol. */
    public static boolean canRefresh(String symbol) {
        return AppLog.isNotEmpty(symbol);
    }

    /** Whether there are details of the quote of a contract known by its symbol to show. */
    public static boolean hasDetails(String symbol) {
        return AppLog.isNotEmpty(symbol);
    }

    public static boolean isRestricted(String status) {
        return status != null && status.startsWith(RESTRICTED.m_code);
    }

    /**
     * A reference id "id:flag" carries a data flag; "1" means the contract has market data.
     */
    public static boolean parseFlag(String referenceId) {
        int i = referenceId != null ? referenceId.lastIndexOf(':') : -1;
        return i >= 0 && "1".equals(referenceId.substring(i + 1));
    }

    /**
     * A value the server gave for a single contract, as the performance web app's callers hand one (its conid or
     * "conid@exchange", its sec type, its market data type): given, and a conid (digits first) a positive number, not a
     * combo's legs.
     */
    public static boolean isValidConid(String conid) {
        String id = conid != null && conid.indexOf('@') >= 0 ? conid.substring(0, conid.indexOf('@')) : conid;
        try {
            return AppLog.isNotEmpty(id) && (!Character.isDigit(id.charAt(0)) || Long.parseLong(id) > 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether the contract's data comes as snapshots, which the user refreshes. */
    public static boolean isRefreshable(String conid) {
        return forRequest(conid) == SNAPSHOT;
    }

    /** Whether the contract's data is delayed or comes as snapshots only: the book trader's entry shows its snapshots. */
    public static boolean isDelayedData(String conid) {
        return AppLog.isNotEmpty(conid) && (isDelayed(Control.getInstance().findContractByConid(conid).getStatus()) || isRefreshable(conid));
    }

    /** The state to ask for: snapshots for a contract whose status says so, else live data. */
    public static MarketDataUtils forRequest(String conid) {
        if (AppLog.isEmpty(conid)) {
            return LIVE;
        }
        String status = Control.getInstance().findContractByConid(conid).getStatus();
        return status != null && status.startsWith(SNAPSHOT.m_code) ? SNAPSHOT : LIVE;
    }

    public static boolean isAllowedExchange(String exchange) {
        return AppLog.isNotEmpty(exchange);
    }

    @Override
    public String toString() {
        return m_code;
    }
}
