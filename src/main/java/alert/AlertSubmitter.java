package alert;

import app.control.Control;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Saves an alert on the server (type "as": ORDER_ID of an alert to change, NAME, ACCOUNT, the conditions in PARAMS,
 * the email address in ACTION; the reply has the alert's ORDER_ID, or the server's refusal).
 */
public class AlertSubmitter {
    public static final String TYPE = "as";

    private volatile String m_error;
    private volatile Long m_alertId;

    public void submit(boolean isNew, AlertSpec spec, final AlertCallback callback) {
        MessageRequest request = new MessageRequest(TYPE);
        request.addStandardTags();
        request.add(FieldKeys.ORDER_ID.create(isNew ? null : spec.getId()));
        request.add(FieldKeys.NAME.create(spec.getName()));
        request.add(FieldKeys.ACCOUNT.create(spec.getAccount()));
        request.add(FieldKeys.PARAMS.create(spec.encodeConditions()));
        request.add(FieldKeys.ACTION.create(spec.getEmail()));
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                m_alertId = Long.valueOf(FieldKeys.ORDER_ID.get(message));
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

    public Long getAlertId() {
        return m_alertId;
    }
}
