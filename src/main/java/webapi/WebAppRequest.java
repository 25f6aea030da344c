package webapi;

import messages.MessageConstants;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * A message for a web app session ("wa"): the session id (ID, may be null), the JSON text for the
 * web app's server side (JSON_PAYLOAD), the web app kind (KEY) and whether the session
 * outlives the screen (FLAGS 1). The reply carries JSON.
 */
public class WebAppRequest extends MessageRequest {

    private WebAppRequest() {
        super(MessageConstants.WEB_APP);
    }

    public static WebAppRequest create(String sessionId, String payload, String kind, boolean persistent) {
        WebAppRequest request = new WebAppRequest();
        request.addStandardTags();
        request.add(FieldKeys.ID.create(sessionId));
        request.add(FieldKeys.JSON_PAYLOAD.create(payload));
        request.add(FieldKeys.KEY.create(kind));
        request.add(FieldKeys.FLAGS.create(persistent ? 1 : 0));
        return request;
    }
}
