/*
 * Builds an "ep" request that carries a symbol and a time. The private constructor forces callers
 * through create, which calls prepare before adding the two fields.
 */
package app.chart;

import messages.MessageRequest;
import messages.fields.FieldKeys;

public class EstimatedPriceRequest extends MessageRequest {

    private EstimatedPriceRequest() {
        super("ep");
    }

    public static EstimatedPriceRequest create(String symbol, long time) {
        EstimatedPriceRequest req = new EstimatedPriceRequest();
        req.prepare();
        req.add(FieldKeys.SYMBOL.create(symbol));
        req.add(FieldKeys.TIME.create(time));
        return req;
    }
}
