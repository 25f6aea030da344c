/*
 * Builds a "pp" request with a symbol, a time and one ITEM field for each entry of items, in list
 * order. An empty list adds no ITEM fields, and a null list throws NullPointerException in the
 * loop.
 */
package app.chart;

import messages.MessageRequest;
import messages.fields.FieldKeys;

import java.util.List;

public class PriceProbabilityRequest extends MessageRequest {

    private PriceProbabilityRequest() {
        super("pp");
    }

    public static PriceProbabilityRequest create(String symbol, long time, List<String> items) {
        PriceProbabilityRequest req = new PriceProbabilityRequest();
        req.prepare();
        req.add(FieldKeys.SYMBOL.create(symbol));
        req.add(FieldKeys.TIME.create(time));
        for (String item : items) {
            req.add(FieldKeys.ITEM.create(item));
        }
        return req;
    }

}
