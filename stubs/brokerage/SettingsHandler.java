package stubs.brokerage;

import java.io.IOException;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

/**
 * Stand-in for the server's side of the app's settings changes ("st" requests, their changes as a
 * JSON object): every change is accepted, and the reply echoes the accepted values.
 */
public class SettingsHandler implements BrokerageServer.Handler {
    public static final String TYPE = "st";

    @Override
    public void handle(BrokerageServer.Session session, FeatureUpdateMessage request) throws IOException {
        BaseMessage reply = new BaseMessage(TYPE);
        reply.add(FieldKeys.JSON_PAYLOAD.create(FieldKeys.JSON_PAYLOAD.get(request)));
        session.reply(request, reply);
    }
}
