/*
 * Forwards listener callbacks for PDF command replies to an AppContext, sending replies to
 * onResponse and both failures and errors to onFailure.
 */
package app.pdf;

import listeners.CommandListener;
import listeners.ListenerAdapter;

import messages.FeatureUpdateMessage;

public class PdfCommandAdapter extends ListenerAdapter implements CommandListener {

    private final AppContext listener;

    public PdfCommandAdapter(AppContext listener) {
        this.listener = listener;
    }

    @Override
    protected void onMessage(FeatureUpdateMessage message) {
        listener.onResponse(message);
    }

    @Override
    protected void onFailure(String statusText, FeatureUpdateMessage message) {
        // The failed message's type (FIX tag 35) is passed on as the command code.
        String commandCode = message.getType();
        listener.onFailure(statusText, commandCode, message);
    }

    @Override
    protected void onError(String reason) {
        // Transport errors come without a message, so both the command code and the message are
        // passed as null.
        listener.onFailure(reason, null, null);
    }

    /**
     * Delegates unchanged to AppContext.
     */
    public static boolean isValidCommand(String errorText) {
        return AppContext.isValidCommand(errorText);
    }
}
