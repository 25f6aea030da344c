package trading;

/**
 * How an order ticket starts: with a price handed to it (a price picked on a chart or a line
 * dragged), or with the rules' defaults.
 */
public enum InitialOrderType {
    WITH_PRICE, DEFAULT
}
