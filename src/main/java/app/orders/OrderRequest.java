package app.orders;

import messages.fields.FieldKeys;

/**
 * A request to place an order ("o"): account, contract, side, quantity, order type, limit and
 * auxiliary (stop) price, time in force. The reply carries ORDER_ID and ORDER_STATUS.
 */
public class OrderRequest extends OrderRequestBase {
    public static final String TYPE = "o";

    private final String m_orderType;
    private final Double m_limitPrice;
    private final Double m_auxPrice;

    public OrderRequest(String account, String conidEx, char side, double quantity, String orderType,
                        Double limitPrice, Double auxPrice, String timeInForce) {
        super(TYPE);
        m_orderType = orderType;
        m_limitPrice = limitPrice;
        m_auxPrice = auxPrice;
        addStandardTags();
        add(FieldKeys.ACCOUNT.create(account));
        add(FieldKeys.CONID_EX.create(conidEx));
        add(FieldKeys.SIDE.create(side));
        add(FieldKeys.QUANTITY.create(quantity));
        add(FieldKeys.ORDER_TYPE.create(orderType));
        add(FieldKeys.LIMIT_PRICE.create(limitPrice));
        add(FieldKeys.STOP_PRICE.create(auxPrice));
        add(FieldKeys.TIF.create(timeInForce));
    }

    public String orderType() {
        return m_orderType;
    }

    public Double limitPrice() {
        return m_limitPrice;
    }

    public Double auxPrice() {
        return m_auxPrice;
    }
}
