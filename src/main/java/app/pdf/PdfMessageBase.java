package app.pdf;

import messages.MessageBlock;
import messages.fields.FieldKeys;

/**
 * One update of a PDF reply: a block of fields about a symbol.
 */
public class PdfMessageBase {
    private final String symbol;

    PdfMessageBase(MessageBlock message) {
        symbol = FieldKeys.SYMBOL.get(message);
    }

    public String getSymbol() {
        return symbol;
    }
}
