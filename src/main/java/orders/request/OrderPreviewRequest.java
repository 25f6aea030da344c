package orders.request;

import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Request preview of an order.
 * This class uses preview request command code CL.
 */
public class OrderPreviewRequest extends MessageRequest {
    private OrderPreviewRequest() {
        super("CL");
    }


    /**
     * Builds a preview request: standard tags first, then the preview mode flag and each order
     * argument as its own field, in the order listed.
     */
    public static OrderPreviewRequest create(Integer orderId, String accountID, String exch, String symbol, Double price,
                                             String orderSide, String routeTo, String tif, Double auxPrice,
                                             Long startingTime, Long endTime) {

        OrderPreviewRequest oa = new OrderPreviewRequest();

        oa.addStandardTags();

        // The mode text is always "P", whatever the arguments.
        oa.add(FieldKeys.PREVIEW_MODE.text("P"));

        oa.add(FieldKeys.ORDER_ID.value(orderId));

        oa.add(FieldKeys.ACCOUNT_ID.text(accountID));

        oa.add(FieldKeys.EXCHANGE.text(exch));

        oa.add(FieldKeys.SYMBOL.text(symbol));

        oa.add(FieldKeys.PRICE.value(price));

        oa.add(FieldKeys.SIDE.text(orderSide));

        oa.add(FieldKeys.ROUTE_TO.text(routeTo));

        oa.add(FieldKeys.TIF.text(tif));

        oa.add(FieldKeys.AUX_PRICE.value(auxPrice));

        oa.add(FieldKeys.START_TIME.value(startingTime));

        oa.add(FieldKeys.END_TIME.value(endTime));

        return oa;
    }

    /**
     * A preview always waits for a reply.
     */
    @Override
    public boolean expectsReply() {
        return true;
    }
}
