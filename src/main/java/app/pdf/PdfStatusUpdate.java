/*
 * Keeps the state text of one status block, read from its PDF_UPDATE field; toString shows only
 * that text, not the symbol.
 */
package app.pdf;

import messages.MessageBlock;
import messages.fields.FieldKeys;

/** What the server says of the strategy's state. */
public class PdfStatusUpdate extends PdfMessageBase {
    private final String status;

    PdfStatusUpdate(MessageBlock message) {
        super(message);
        status = FieldKeys.PDF_UPDATE.get(message);
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "PdfStatusUpdate[" + status + "]";
    }
}
