package app.orders;

/**
 * What an order entry form builds: a plain order, or an order attached to a parent (profit taker,
 * stop loss, or both as a bracket).
 */
public enum OrderAttachType {
    NONE,
    PROFIT_TAKER,
    STOP_LOSS,
    BRACKET
}
