/*
 * Receives a parsed preview response, a progress status text, or a failure reason.
 */
package orders.preview;

public interface PreviewListener {
    void onResponse(OrderPreview.OrderPreviewResponse previewResponse);

    void onStatus(String statusText);

    void onFailure(String reason);
}
