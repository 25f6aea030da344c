package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the brokerage server's scanners (part of BrokerageServer): each user's scanners ("sn": listed,
 * created or saved, deleted, got, their parameters; the server's own three first; "C" tells which the app opened as pages,
 * "R" that it closed one, which stays stored), the instruments a new scanner may use ("si":
 * the sec types of the contracts the server holds, each with their exchanges as locations, and the scan types, its own
 * scanners' names and parameters) and the runs ("sr": the contracts of the parameters' "instrument" - stocks when none -
 * and "location", if given, ranked by "sort" - change_pct or volume - and "order" - desc or asc).
 */
public class ScannersHandler {
    private static final int MAX_RESULTS = 10;
    /** The user's scanners by id: name and parameters. */
    private final Map<String, Map<String, String[]>> m_scanners = new ConcurrentHashMap<>();
    /** The ids of the scanners each user's app has open as pages. */
    private final Map<String, Set<String>> m_open = new ConcurrentHashMap<>();

    public static ScannersHandler register(BrokerageServer server) {
        ScannersHandler h = new ScannersHandler();
        server.setHandler("sn", h::onScanners);
        server.setHandler("sr", h::onRun);
        server.setHandler("si", ScannersHandler::onInstruments);
        return h;
    }

    /** The server's own scanners (also its scanner library's): id, name and parameters. */
    static Map<String, String[]> serverScanners() {
        Map<String, String[]> m = new LinkedHashMap<>();
        m.put("top_gainers", new String[]{"Top % Gainers", "{\"sort\":\"change_pct\",\"order\":\"desc\"}"});
        m.put("top_losers", new String[]{"Top % Losers", "{\"sort\":\"change_pct\",\"order\":\"asc\"}"});
        m.put("most_active", new String[]{"Most Active", "{\"sort\":\"volume\",\"order\":\"desc\"}"});
        return m;
    }

    /** The user's scanners by id: name and parameters. */
    public Map<String, String[]> scanners(String user) {
        return m_scanners.computeIfAbsent(user != null ? user : "", u -> Collections.synchronizedMap(serverScanners()));
    }

    /** The ids of the user's scanners that the app has open as pages. */
    public Set<String> open(String user) {
        return m_open.computeIfAbsent(user != null ? user : "", u -> ConcurrentHashMap.newKeySet());
    }

    /** The reply lists the user's scanners (for "G" and "V": the ones asked for or saved) after the action's change;
     *  "G" or "P" naming one scanner the user doesn't hold, or "R" one that isn't open, gets an error. */
    private void onScanners(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String action = FieldKeys.ACTION.get(r);
        Map<String, String[]> mine = scanners(s.user());
        List<String> asked = new ArrayList<>();
        for (MessageBlock b : MessageParser.parse(FieldKeys.ID.getKey(), r.getBody())) {
            String id = b.getString(FieldKeys.ID.getKey());
            if (id == null) {
                continue;
            }
            String params = b.getString(FieldKeys.PARAMS.getKey());
            if ("D".equals(action)) {
                mine.remove(id);
            } else if (params != null && ("C".equals(action) && !mine.containsKey(id) || "V".equals(action))) {
                // "C" registers a scanner the server doesn't hold; one it holds keeps its stored name and parameters
                id = id.isEmpty() ? "s" + (mine.size() + 1) : id;
                mine.put(id, new String[]{b.getString(FieldKeys.SERVER_NAME.getKey()), params});
            }
            if ("C".equals(action)) {
                open(s.user()).add(id);
            } else if ("R".equals(action) && !open(s.user()).remove(id)) {
                s.error(r, "scanner " + id + " is not open");
                return;
            } else if ("D".equals(action)) {
                open(s.user()).remove(id);
            }
            asked.add(id);
        }
        BaseMessage reply = new BaseMessage("sn");
        reply.add(FieldKeys.ACTION.create(action));
        // "G" gets one scanner, "P" its parameters to run it
        String[] got = ("G".equals(action) || "P".equals(action)) && asked.size() == 1 ? mine.get(asked.get(0)) : null;
        if (got == null && ("G".equals(action) || "P".equals(action)) && asked.size() == 1) {
            s.error(r, "no such scanner " + asked.get(0));
            return;
        }
        if (got != null) {
            // one scanner got: its parameters as the JSON payload, with its name and hash
            reply.add(FieldKeys.ID.create(asked.get(0)));
            reply.add(FieldKeys.SERVER_NAME.create(got[0]));
            reply.add(FieldKeys.HASH.create(Integer.toHexString(got[1].hashCode())));
            reply.add(FieldKeys.JSON_PAYLOAD.create(got[1]));
            s.reply(r, reply);
            return;
        }
        synchronized (mine) {
            for (Map.Entry<String, String[]> e : mine.entrySet()) {
                if (!"G".equals(action) && !"V".equals(action) || asked.contains(e.getKey())) {
                    reply.add(FieldKeys.ID.create(e.getKey()));
                    reply.add(FieldKeys.SERVER_NAME.create(e.getValue()[0]));
                    reply.add(FieldKeys.HASH.create(Integer.toHexString(e.getValue()[1].hashCode())));
                    reply.add(FieldKeys.PARAMS.create(e.getValue()[1]));
                }
            }
        }
        s.reply(r, reply);
    }

    /** The instruments and scan types, as the JSON payload. */
    private static void onInstruments(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        Map<String, Set<String>> locations = new LinkedHashMap<>();
        for (BrokerageState.Contract c : s.state().contracts()) {
            locations.computeIfAbsent(c.values.get(20), t -> new LinkedHashSet<>()).add(c.values.get(15));
        }
        JSONArray instruments = new JSONArray();
        JSONArray types = new JSONArray();
        JSONObject answer = new JSONObject();
        try {
            for (Map.Entry<String, Set<String>> e : locations.entrySet()) {
                instruments.put(new JSONObject().put("type", e.getKey()).put("locations", new JSONArray(e.getValue())));
            }
            for (String[] scanner : serverScanners().values()) {
                types.put(new JSONObject().put("name", scanner[0]).put("params", new JSONObject(scanner[1])));
            }
            answer.put("instruments", instruments).put("scan_types", types);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        BaseMessage reply = new BaseMessage("si");
        reply.add(FieldKeys.JSON_PAYLOAD.create(answer.toString()));
        s.reply(r, reply);
    }

    /** A scanner's run: the contracts ranked by its parameters, as CONID_EX fields. */
    private void onRun(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        JSONObject params;
        try {
            params = new JSONObject(FieldKeys.PARAMS.get(r));
        } catch (JSONException | NullPointerException e) {
            s.error(r, "The scanner's parameters are not readable");
            return;
        }
        final int column = "volume".equals(params.optString("sort")) ? 9 : 8;
        Comparator<BrokerageState.Contract> rank = Comparator.comparingDouble(c -> number(c.values.get(column)));
        if (!"asc".equals(params.optString("order"))) {
            rank = rank.reversed();
        }
        BaseMessage reply = new BaseMessage("sr");
        String instrument = params.optString("instrument", "STK");
        String location = params.optString("location");
        s.state().contracts().stream().filter(c -> instrument.equals(c.values.get(20))
                && (location.isEmpty() || location.equals(c.values.get(15)))).sorted(rank).limit(MAX_RESULTS)
                .forEach(c -> reply.add(FieldKeys.CONID_EX.create(c.conidEx)));
        s.reply(r, reply);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.replace("%", "").trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
