/*
 * Splits a PDF command reply into field blocks, wraps each block in the update class its type code
 * names, and hands it to the PdfHandler. Once all blocks are handed on, it reports the command's
 * own outcome. onFailure reports a failed command through the same handler call.
 */
package app.pdf;

import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;
import utils.AppLog;

/**
 * Hands the replies of the PDF commands ("PC", "PU") to a PdfHandler: each block, starting at
 * TYPE_CODE, is an update of its kind; then the command's own result (MESSAGE, RESULT_CODE, final
 * unless MORE is set).
 */
public class AppContext {
    /**
     * Type codes that a block's TYPE_CODE is matched against; a block with another code is only
     * logged.
     */
    public static final long CONTRACT = 1;
    public static final long ORDER = 2;
    public static final long POSITION = 3;
    public static final long ACCOUNT = 4;
    public static final long QUOTE = 5;
    public static final long STATUS = 6;

    private final PdfHandler handler;

    public AppContext(PdfHandler handler) {
        this.handler = handler;
    }

    public void onResponse(FeatureUpdateMessage message) {
        for (MessageBlock block : MessageParser.parse(FieldKeys.TYPE_CODE.getKey(), message.getBody())) {
            Long type = FieldKeys.TYPE_CODE.get(block);
            if (type == null) {
                continue;
            }
            // The Long type unboxes here, so its value is compared, not the object.
            if (type == CONTRACT) {
                handler.onContractChange(new PdfContractChange(block));
            } else if (type == ORDER) {
                handler.onOrderUpdate(new PdfOrderUpdate(block));
            } else if (type == POSITION) {
                handler.onPositionUpdate(new PdfPositionUpdate(block));
            } else if (type == ACCOUNT) {
                handler.onAccountUpdate(new PdfAccountUpdate(block));
            } else if (type == QUOTE) {
                handler.onQuoteUpdate(new PdfQuoteUpdate(block));
            } else if (type == STATUS) {
                handler.onStatusUpdate(new PdfStatusUpdate(block));
            } else {
                AppLog.warning("PDF update of unknown type " + type);
            }
        }
        // The last flag is true only when the reply has no MORE field, so a handler can tell
        // whether more replies follow.
        handler.onCommand(message.getType(), FieldKeys.MESSAGE.get(message), errorCode(message), FieldKeys.MORE.get(message) == null, message);
    }

    public void onFailure(String statusText, String commandCode, FeatureUpdateMessage message) {
        // A failure is always reported as final; with no message there is no result code.
        handler.onCommand(commandCode, statusText, message == null ? null : errorCode(message), true, message);
    }

    private static Integer errorCode(FeatureUpdateMessage message) {
        String code = FieldKeys.RESULT_CODE.get(message);
        try {
            // The code is trimmed first: " 12" gives 12, while text that is no integer gives null
            // instead of an exception.
            return code == null ? null : Integer.valueOf(code.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether a failure's text still means the command was understood (its strategy could be read). */
    public static boolean isValidCommand(String errorText) {
        return errorText == null || !errorText.toLowerCase().contains("invalid strategy");
    }
}
