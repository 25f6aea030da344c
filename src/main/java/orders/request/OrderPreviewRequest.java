/*
 * Builds an order preview request from order details by adding the standard tags, a preview mode
 * of P, and then each order field in a fixed order.
 */
package orders.request;

import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Request preview of an order.
 * This class uses preview request command code CL.
 */
public class OrderPreviewRequest extends MessageRequest {
    /**
     * Private, so create is the only way to obtain a request.
     */
    private OrderPreviewRequest() {
        super("CL");
    }


    /**
     * Each argument goes into its own field. The id, prices and times use typed creators, while
     * account, exchange, symbol, side, route and time in force are added as text.
     */
    public static OrderPreviewRequest create(Integer orderId, String accountID, String exch, String symbol, Double price,
                                             String orderSide, String routeTo, String tif, Double auxPrice,
                                             Long startingTime, Long endTime) {

        OrderPreviewRequest oa = new OrderPreviewRequest();

        oa.addStandardTags();

        oa.add(FieldKeys.PREVIEW_MODE.createText("P"));

        oa.add(FieldKeys.ORDER_ID.create(orderId));

        oa.add(FieldKeys.ACCOUNT_ID.createText(accountID));

        oa.add(FieldKeys.EXCHANGE.createText(exch));

        oa.add(FieldKeys.SYMBOL.createText(symbol));

        oa.add(FieldKeys.PRICE.create(price));

        oa.add(FieldKeys.SIDE.createText(orderSide));

        oa.add(FieldKeys.ROUTE_TO.createText(routeTo));

        oa.add(FieldKeys.TIF.createText(tif));

        oa.add(FieldKeys.AUX_PRICE.create(auxPrice));

        oa.add(FieldKeys.START_TIME.create(startingTime));

        oa.add(FieldKeys.END_TIME.create(endTime));

        return oa;
    }

    @Override
    public boolean expectsReply() {
        // Always true, so a reply is awaited for this request.
        return true;
    }
}
