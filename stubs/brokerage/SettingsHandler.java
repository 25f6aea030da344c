package stubs.brokerage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

/**
 * Stand-in for the server's side of the app's settings changes ("st" requests, their changes as a
 * JSON object): every change is accepted and kept for the user (BrokerageState.settings), and the reply
 * echoes the accepted values; a key sent as null asks for the user's kept value, which the reply carries (the
 * server's default where the user never set it: off, "c" for "ipv"). A change of "c" (combo positions) changes the positions the user's quotes carry,
 * one of "fxp" (FX precision) the decimals of his currency pairs' prices (BrokerageState.quoted): the quotes of the user's open market data
 * subscriptions are sent again to his sessions (no alert runs).
 */
public class SettingsHandler implements BrokerageServer.Handler {
    public static final String TYPE = "st";

    private final BrokerageServer m_server;

    public SettingsHandler(BrokerageServer server) {
        m_server = server;
    }

    @Override
    public void handle(BrokerageServer.Session session, FeatureUpdateMessage request) throws IOException {
        JSONObject changes = new JSONObject();
        JSONObject accepted = new JSONObject();
        try {
            changes = new JSONObject(String.valueOf(FieldKeys.JSON_PAYLOAD.get(request)));
            for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (changes.isNull(key)) {
                    // asked for: the kept value, else the default (combo positions and FX precision off, values not in base currency)
                    String kept = session.state().settings(session.user()).get(key);
                    accepted.put(key, kept != null ? kept : "ipv".equals(key) ? "c" : "false");
                    continue;
                }
                session.state().settings(session.user()).put(key, changes.get(key).toString());
                accepted.put(key, changes.get(key));
            }
        } catch (JSONException e) {
            // no changes to keep
        }
        BaseMessage reply = new BaseMessage(TYPE);
        reply.add(FieldKeys.JSON_PAYLOAD.create(accepted.toString()));
        session.reply(request, reply);
        // combo positions or FX precision changed: the user's subscribed quotes carry other positions or decimals now
        if (!changes.isNull("c") || !changes.isNull("fxp")) {
            for (BrokerageServer.Session s : m_server.sessions()) {
                if (session.user().equals(s.user())) {
                    WatchlistHandler.of(m_server).pushPositions(s);
                }
            }
        }
    }
}
