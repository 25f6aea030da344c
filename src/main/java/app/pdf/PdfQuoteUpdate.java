/*
 * Keeps the last price of one quote block as the text it came in, next to the symbol the base
 * class reads; toString shows both.
 */
package app.pdf;

import messages.MessageBlock;
import messages.fields.FieldKeys;

/** The last price of the strategy's underlying. */
public class PdfQuoteUpdate extends PdfMessageBase {
    private final String lastPrice;

    PdfQuoteUpdate(MessageBlock message) {
        super(message);
        lastPrice = FieldKeys.LAST_PRICE.get(message);
    }

    public String getLastPrice() {
        return lastPrice;
    }

    @Override
    public String toString() {
        return "PdfQuoteUpdate[" + getSymbol() + " " + lastPrice + "]";
    }
}
