/*
 * Holds the position of one position block of a PDF reply as text, and its average price as the
 * Double the PRICE field gives, next to the symbol.
 */
package app.pdf;

import messages.MessageBlock;
import messages.fields.FieldKeys;

/** The position the account holds in a contract of the strategy. */
public class PdfPositionUpdate extends PdfMessageBase {
    private final String position;
    private final Double averagePrice;

    PdfPositionUpdate(MessageBlock message) {
        super(message);
        position = FieldKeys.POSITION.get(message);
        averagePrice = FieldKeys.PRICE.get(message);
    }

    public String getPosition() {
        return position;
    }

    public Double getAveragePrice() {
        return averagePrice;
    }

    @Override
    public String toString() {
        // Shows the symbol, the position and its average price.
        return "PdfPositionUpdate[" + getSymbol() + " " + position + " @ " + averagePrice + "]";
    }
}
