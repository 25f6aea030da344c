/*
 * Builds a PDF command request with code PC whose only added field is the given strategy text; the
 * private constructor leaves create as the sole way to build one.
 */
package app.pdf;

import messages.MessageRequest;
import messages.fields.FieldKeys;

public class PdfCommandRequest extends PdfCommand {

    public static String commandCode = "PC";

    private PdfCommandRequest() {
        super(commandCode);
    }

    public static MessageRequest create(String strategy) {
        PdfCommandRequest pdfCommand = new PdfCommandRequest();

        pdfCommand.add(FieldKeys.PDF_COMMAND.createText(strategy));

        return pdfCommand;
    }
}
