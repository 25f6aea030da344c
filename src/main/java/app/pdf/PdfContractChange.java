/*
 * Parses a contract change message into a user symbol, a stock flag and an array of expiries, with
 * each comma-separated expiry token parsed by PdfExpiry.
 */
package app.pdf;

import utils.AppLog;

import java.util.Arrays;

import messages.MessageBlock;
import messages.fields.FieldKeys;

public class PdfContractChange extends PdfMessageBase {

    private final String userSymbol;

    private final boolean stock;

    private final PdfExpiry[] expiries;


    PdfContractChange(MessageBlock message) {
        super(message);

        this.userSymbol = FieldKeys.PDF_USER_SYMBOL.get(message);

        String stkStr = FieldKeys.PDF_CONTRACT_FLAGS.get(message);
        // The flag defaults to true. It is false only when the flags text exists and contains
        // stock=false, so a missing field counts as stock.
        this.stock = (stkStr == null) || !stkStr.contains("stock=false");

        // comma separated list of expiries, each parsed by PdfExpiry
        String expStr = FieldKeys.PDF_EXPIRIES.get(message);

        // A missing or empty expiry field yields an empty array rather than null, so getExpiries
        // never returns null.
        if (AppLog.isEmpty(expStr)) {
            AppLog.warning("PDF expiry string empty !");
            this.expiries = new PdfExpiry[0];
        } else {
            // For example, A#d,B gives two expiries. String.split drops trailing empty tokens, so
            // A, gives only one.
            String[] expArr = expStr.split(",");

            this.expiries = new PdfExpiry[expArr.length];

            for (int i = 0; i < expArr.length; i++)
                this.expiries[i] = new PdfExpiry(expArr[i]);
        }
    }

    @Override
    public String toString() {
        return "PdfContractChangeReplyMessage [m_expryList=" +
                (this.expiries != null ? Arrays.asList(this.expiries) : null) + ", " +
                "m_symbol=" + getSymbol() + ", m_userSymbol=" + userSymbol + "]";
    }

    public PdfExpiry[] getExpiries() {
        return expiries;
    }

    public boolean isStock() {
        return stock;
    }
}
