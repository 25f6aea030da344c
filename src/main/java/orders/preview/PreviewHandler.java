/*
 * Adapts listener callbacks for an order preview to a PreviewListener: replies and failure replies
 * both become an OrderPreviewResponse, errors pass their reason on, and progress sends a formatted
 * status text.
 */
package orders.preview;

import listeners.ListenerAdapter;

import messages.FeatureUpdateMessage;

import text.TemplateFormatter;

public class PreviewHandler extends ListenerAdapter {

    private final PreviewListener listener;

    public PreviewHandler(PreviewListener previewListener) {
        this.listener = previewListener;
    }

    @Override
    protected void onMessage(FeatureUpdateMessage message) {
        listener.onResponse(new OrderPreview.OrderPreviewResponse(message));
    }

    @Override
    protected void onFailure(String msg, FeatureUpdateMessage message) {
        // The base handling runs first, then the message is still parsed so its errors and
        // warnings reach the listener. The response's ok flag comes from the message itself.
        super.onFailure(msg, message);

        // forward error data update even in case of failure response
        onMessage(message);
    }

    @Override
    protected void onError(String reason) {
        listener.onFailure(reason);
    }

    @Override
    public void onProgress() {
        listener.onStatus(TemplateFormatter.format(TemplateFormatter.PREVIEW_STATUS));
    }
}
