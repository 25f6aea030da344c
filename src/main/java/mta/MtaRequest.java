package mta;

import alert.AlertCallback;
import alert.AlertSpec;
import app.control.Control;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Asks the server for the trading assistant's alert of the user (type "am"; with create, COMMAND "create" makes
 * one when there is none); the reply is the alert's block, as AlertSpec.fromBlock reads it.
 */
public class MtaRequest {
    public static final String TYPE = "am";

    private volatile AlertSpec m_alert;
    private volatile String m_error;

    public void request(final AlertCallback callback, boolean create) {
        MessageRequest request = new MessageRequest(TYPE);
        request.addStandardTags();
        request.add(FieldKeys.COMMAND.create(create ? "create" : null));
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                m_alert = null;
                for (MessageBlock b : MessageParser.parse(FieldKeys.ORDER_ID.getKey(), message.getBody())) {
                    m_alert = AlertSpec.fromBlock(b);
                }
                if (m_alert != null) {
                    callback.onSuccess();
                } else {
                    onError("no trading assistant alert");
                }
            }

            @Override
            protected void onError(String error) {
                m_error = error;
                callback.onFailure();
            }
        });
    }

    public AlertSpec getAlert() {
        return m_alert;
    }

    public String getErrorMessage() {
        return m_error;
    }
}
