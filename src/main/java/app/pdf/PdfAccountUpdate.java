/*
 * Holds the account id, equity and margin of one account block of a PDF reply, all kept as the
 * text the fields give, next to the symbol the base class reads.
 */
package app.pdf;

import messages.MessageBlock;
import messages.fields.FieldKeys;

/** The account's values the strategy is weighed against: equity and margin. */
public class PdfAccountUpdate extends PdfMessageBase {
    private final String account;
    private final String equity;
    private final String margin;

    /**
     * Each field is read once here and never changes after.
     */
    PdfAccountUpdate(MessageBlock message) {
        super(message);
        account = FieldKeys.ACCOUNT.get(message);
        equity = FieldKeys.EQUITY.get(message);
        margin = FieldKeys.MARGIN.get(message);
    }

    public String getAccount() {
        return account;
    }

    public String getEquity() {
        return equity;
    }

    public String getMargin() {
        return margin;
    }

    @Override
    public String toString() {
        return "PdfAccountUpdate[" + account + " equity=" + equity + " margin=" + margin + "]";
    }
}
