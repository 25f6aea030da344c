package app.orders;

/**
 * Why order rules are asked for: the first rules of a new order (with a limit price given, or
 * not), a change of side or order type, a change of the price cap (to save as a preset, or not),
 * or the rules of orders attached to a parent (profit taker, stop loss, both). Attached ones are
 * the secondary rules: they are merged into the parent's.
 */
public enum OrderAttachType {
    INITIAL,
    INITIAL_LIMIT,
    SIDE_CHANGE,
    ORDER_TYPE_CHANGE,
    PRICE_CAP_CHANGE,
    PRICE_CAP_CHANGE_AND_SAVE,
    ATTACH_PROFIT_TAKER,
    ATTACH_STOP_LOSS,
    ATTACH_BRACKET,
    ERROR;

    public static boolean isSecondary(OrderAttachType type) {
        return type == ATTACH_PROFIT_TAKER || type == ATTACH_STOP_LOSS || type == ATTACH_BRACKET;
    }

    /** The answer changes only the price cap part of the rules. */
    public static boolean needsTypedMerge(OrderAttachType type) {
        return type == PRICE_CAP_CHANGE || type == PRICE_CAP_CHANGE_AND_SAVE;
    }

    public static boolean needsMerge(OrderAttachType type) {
        return isSecondary(type);
    }

    /** Rules that only carry an error (the server refused the request). */
    public static boolean isError(OrderAttachType type) {
        return type == ERROR;
    }
}
