package app.orders;

import app.control.PriceFormatter;

/**
 * What the order rules of a contract give an order form: the order types allowed, the user's
 * preset for the contract, the default quantity and prices, and the price rule that reads typed
 * prices.
 */
public interface OrderConfig {
    /** The order types allowed; with all, also those offered only in the advanced form. */
    OrderTypeList getOrderTypes(boolean all);

    PresetRules getRules();

    Double getDefaultQuantity();

    Double getDefaultPrice();

    Double getDefaultLimitPrice();

    Double getDefaultStopPrice();

    PriceFormatter getOffsetTable();
}
