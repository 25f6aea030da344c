package ccp;

import org.json.JSONObject;

import messages.FeatureUpdateMessage;

/**
 * The cloud storage of the user's watchlists and scanners, reached through the message channel
 * (Control.sendWatchlistRequest / sendScannerRequest / sendMessageRequest).
 */
public final class CcpClient {

    private CcpClient() {
    }

    /**
     * Told of the reply to a cloud storage request: its JSON payload (null when it has none) and the
     * message itself, or the error text.
     */
    public interface ResponseListener {
        void onResponse(JSONObject data, FeatureUpdateMessage message);

        void onError(String errorMessage);
    }
}
