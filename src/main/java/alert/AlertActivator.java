/*
 * Builds an alert request, "aa" with the active flag or "ax" for a delete, adds the standard tags
 * and the alert id, and sends it through Control. The reply goes to the caller's callback as
 * onSuccess or onFailure.
 */
package alert;

import app.control.Control;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Activates or deactivates an alert on the server (type "aa": ORDER_ID, ORDER_ACTIVE), or deletes it (type "ax":
 * ORDER_ID).
 */
public class AlertActivator {
    public static final String TYPE = "aa";
    public static final String DELETE = "ax";

    /**
     * Written in onError before onFailure runs, so getError() inside onFailure returns this
     * request's text. A later success does not clear it.
     */
    private volatile String m_error;

    public void activate(Long alertId, boolean active, AlertCallback callback) {
        MessageRequest request = new MessageRequest(TYPE);
        request.add(FieldKeys.ORDER_ACTIVE.create(active));
        send(request, alertId, callback);
    }

    public void delete(Long alertId, AlertCallback callback) {
        send(new MessageRequest(DELETE), alertId, callback);
    }

    private void send(MessageRequest request, Long alertId, final AlertCallback callback) {
        request.addStandardTags();
        request.add(FieldKeys.ORDER_ID.create(alertId));
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                callback.onSuccess();
            }

            @Override
            protected void onError(String error) {
                m_error = error;
                callback.onFailure();
            }
        });
    }

    public String getError() {
        return m_error;
    }
}
