/*
 * Callback interface that receives each kind of parsed PDF message, plus command results carrying
 * a command code, status text, an error code, a final flag and the raw message.
 */
package app.pdf;

import messages.FeatureUpdateMessage;

public interface PdfHandler {
    void onOrderUpdate(PdfOrderUpdate orderUpdateResponse);

    void onContractChange(PdfContractChange contractChange);

    void onPositionUpdate(PdfPositionUpdate positionUpdate);

    void onAccountUpdate(PdfAccountUpdate pdfAccountUpdate);

    void onQuoteUpdate(PdfQuoteUpdate quote);

    void onStatusUpdate(PdfStatusUpdate status);

    void onCommand(String commandCode, String statusMessage, Integer errorCode, boolean isFinal, FeatureUpdateMessage message);
}
