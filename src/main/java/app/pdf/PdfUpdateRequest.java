/*
 * Builds a PDF update request with code PU that carries the given status text in its update field;
 * create is the only way to build one.
 */
package app.pdf;

import messages.fields.FieldKeys;

public class PdfUpdateRequest extends PdfCommand {

    private PdfUpdateRequest(){
        super("PU");
    }

    public static PdfUpdateRequest create (String statusMessage) {

        PdfUpdateRequest pdfUpdateRequest = new PdfUpdateRequest();

        pdfUpdateRequest.add(FieldKeys.PDF_UPDATE.createText(statusMessage));

        return pdfUpdateRequest;
    }
}
