package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageConstants;
import messages.MessageParser;
import messages.fields.FieldKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the brokerage server's watchlist services (part of BrokerageServer): the cloud
 * storage of each user's watchlists ("wl": list, get and subscribe, snapshot, save, upgrade,
 * remove, unsubscribe), the quote pushes to every open market data subscription, the market data
 * availability notices of contracts whose data is delayed, and the futures roll prompts. Users with lists here get the cloud watchlist features.
 */
public class WatchlistHandler implements BrokerageServer.Handler {
    public static final String TYPE = "wl";
    /** Feature bits of the session (app.control.AllowedFeatures): the cloud and its watchlists. */
    static final long CLOUD_FEATURES = (1L << 3) | (1L << 62);

    /** A watchlist as the storage keeps it; rows are conidEx of the server's contracts. */
    public static class Watchlist {
        public final String id;
        public volatile String name;
        public final boolean readOnly;
        public final List<String> rows = new CopyOnWriteArrayList<String>();

        Watchlist(String id, String name, boolean readOnly, String... rows) {
            this.id = id;
            this.name = name;
            this.readOnly = readOnly;
            this.rows.addAll(Arrays.asList(rows));
        }
    }

    private final BrokerageServer m_server;
    private final Map<String, Map<String, Watchlist>> m_lists = new LinkedHashMap<String, Map<String, Watchlist>>();
    /** The requests received, as "action:id" (the action's code, the watchlist's id; "ma:" an availability request), oldest first. */
    private final List<String> m_received = new CopyOnWriteArrayList<String>();
    private int m_nextId = 100;
    /** The requests that wait while the service is held (as over a slow network), oldest first; null while it answers at once. */
    private List<Map.Entry<BrokerageServer.Session, FeatureUpdateMessage>> m_held;

    public WatchlistHandler(BrokerageServer server) {
        m_server = server;
        server.state().addContract(new BrokerageState.Contract("1004@SMART", "DELTA", "Delta Mining", "STK", "SMART", 9.98, 10.02, 10.00, 9.50));
        server.state().contract("1003@SMART").values.put(25, "D");
        server.state().contract("1003@SMART").values.put(36, "DP"); // its market data type: delayed, part of the quote
        server.state().contract("2001@IDEALPRO").values.put(25, "S");
        addList("alice", new Watchlist("1", "Tech", false, "1001@SMART", "1002@SMART", "1004@SMART"));
        addList("alice", new Watchlist("2", "Energy", false, "1003@SMART", "2001@IDEALPRO"));
        addList("alice", new Watchlist("90", "Top Movers", true, "1002@SMART", "1004@SMART"));
        addList("erin", new Watchlist("3", "Miners", false, "1004@SMART"));
        server.setHandler(MessageConstants.MD_AVAILABILITY, this::onAvailability);
    }

    /** The handler registered with the server. */
    public static WatchlistHandler of(BrokerageServer server) {
        return (WatchlistHandler) server.handler(TYPE);
    }

    public synchronized void addList(String user, Watchlist list) {
        Map<String, Watchlist> lists = m_lists.get(user);
        if (lists == null) {
            lists = new LinkedHashMap<String, Watchlist>();
            m_lists.put(user, lists);
            m_server.state().addUserFeatures(user, CLOUD_FEATURES);
            m_server.login().addFeatures(user, "CCP,MD_AVAILABILITY");
        }
        lists.put(list.id, list);
    }

    /** The user's watchlists, in the order they were made. */
    public synchronized List<Watchlist> lists(String user) {
        Map<String, Watchlist> lists = m_lists.get(user);
        return lists == null ? new ArrayList<Watchlist>() : new ArrayList<Watchlist>(lists.values());
    }

    /** A new list of the user's, with these rows. */
    public synchronized Watchlist create(String user, String name, List<String> rows) {
        Watchlist w = new Watchlist(Integer.toString(m_nextId++), name, false, rows.toArray(new String[0]));
        addList(user, w);
        return w;
    }

    public synchronized Watchlist remove(String user, String id) {
        Map<String, Watchlist> lists = m_lists.get(user);
        return lists != null ? lists.remove(id) : null;
    }

    public synchronized Watchlist list(String user, String name) {
        for (Watchlist w : lists(user)) {
            if (w.name.equals(name)) {
                return w;
            }
        }
        return null;
    }

    public List<String> received() {
        return m_received;
    }

    /** From now on the requests wait, unanswered, until release(). */
    public synchronized void hold() {
        m_held = new ArrayList<Map.Entry<BrokerageServer.Session, FeatureUpdateMessage>>();
    }

    /** Answers the requests that waited, in the order they came; from then on the service answers at once. */
    public synchronized void release() throws IOException {
        List<Map.Entry<BrokerageServer.Session, FeatureUpdateMessage>> held = m_held;
        m_held = null;
        for (Map.Entry<BrokerageServer.Session, FeatureUpdateMessage> e : held) {
            handle(e.getKey(), e.getValue());
        }
    }

    // --- "wl" ----------------------------------------------------------------------------------

    @Override
    public void handle(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String action = FieldKeys.ACTION.get(r);
        List<MessageBlock> items = MessageParser.parse(FieldKeys.ID.getKey(), r.getBody());
        BaseMessage reply = new BaseMessage(TYPE);
        reply.add(FieldKeys.ACTION.create(action));
        synchronized (this) {
            if (m_held != null) {
                m_held.add(new java.util.AbstractMap.SimpleEntry<BrokerageServer.Session, FeatureUpdateMessage>(s, r));
                return;
            }
            Map<String, Watchlist> lists = m_lists.get(s.user());
            if (lists == null) {
                s.error(r, "no cloud storage for " + s.user());
                return;
            }
            for (MessageBlock item : items) {
                m_received.add(action + ":" + item.getString(FieldKeys.ID.getKey()));
            }
            if (items.isEmpty()) {
                m_received.add(action + ":");
            }
            if ("I".equals(action)) {
                for (Watchlist w : lists.values()) {
                    addList(reply, w);
                }
            } else if ("L".equals(action)) {
                // the client's lists: known ones with their content, deleted ones by id alone; an entry without id (a list
                // it saved without learning its id) asks for the lists it names by no id
                List<String> ids = new ArrayList<String>();
                for (MessageBlock item : items) {
                    String id = item.getString(FieldKeys.ID.getKey());
                    ids.add(id == null ? "" : id);
                }
                for (String id : ids) {
                    Watchlist w = lists.get(id);
                    if (w != null) {
                        addList(reply, w);
                    } else if (!id.isEmpty()) {
                        reply.add(FieldKeys.ID.create(id));
                    }
                }
                for (Watchlist w : ids.contains("") ? lists.values() : new ArrayList<Watchlist>()) {
                    if (!ids.contains(w.id)) {
                        addList(reply, w);
                    }
                }
            } else if ("V".equals(action) || "U".equals(action) || "S".equals(action)) {
                for (MessageBlock item : items) {
                    addList(reply, store(lists, item));
                }
            } else if ("G".equals(action) || "N".equals(action)) {
                for (MessageBlock item : items) {
                    Watchlist w = lists.get(item.getString(FieldKeys.ID.getKey()));
                    if (w != null) {
                        addList(reply, w);
                    } else {
                        reply.add(FieldKeys.ID.create(item.getString(FieldKeys.ID.getKey())));
                    }
                }
            } else if ("R".equals(action)) {
                for (MessageBlock item : items) {
                    String id = item.getString(FieldKeys.ID.getKey());
                    Watchlist w = lists.get(id);
                    if (w != null && !w.readOnly) {
                        lists.remove(id);
                        reply.add(FieldKeys.ID.create(id));
                    }
                }
            } else if (!"X".equals(action)) {
                s.error(r, "unknown watchlist action " + action);
                return;
            }
        }
        s.reply(r, reply);
    }

    /** Keeps the content of a SAVE/UPGRADE/SUBSCRIBE item; one without id gets a new one. */
    private Watchlist store(Map<String, Watchlist> lists, MessageBlock item) {
        String id = item.getString(FieldKeys.ID.getKey());
        Watchlist w = id != null && !id.isEmpty() ? lists.get(id) : null;
        if (w == null || w.readOnly) {
            w = new Watchlist(id != null && !id.isEmpty() && w == null ? id : Integer.toString(m_nextId++), null, false);
            lists.put(w.id, w);
        }
        String name = item.getString(FieldKeys.SERVER_NAME.getKey());
        if (name != null && !name.isEmpty()) {
            w.name = name;
        }
        String params = item.getString(FieldKeys.PARAMS.getKey());
        if (params != null) {
            w.rows.clear();
            // {"I":[{"C":"conid@exchange",...},...]}: the contracts in their order
            int i = 0;
            while ((i = params.indexOf("\"C\":\"", i)) >= 0) {
                int end = params.indexOf('"', i + 5);
                w.rows.add(params.substring(i + 5, end));
                i = end;
            }
        }
        return w;
    }

    private void addList(BaseMessage m, Watchlist w) {
        String params = params(w);
        m.add(FieldKeys.ID.create(w.id));
        m.add(FieldKeys.SERVER_NAME.create(w.name));
        m.add(FieldKeys.HASH.create(Integer.toHexString((w.name + params).hashCode())));
        m.add(FieldKeys.PARAMS.create(params));
        m.add(FieldKeys.TYPE_CODE.create(w.readOnly ? 1L : 0L));
    }

    private String params(Watchlist w) {
        StringBuilder sb = new StringBuilder("{\"I\":[");
        for (String conidEx : w.rows) {
            BrokerageState.Contract c = m_server.state().contract(conidEx);
            if (sb.charAt(sb.length() - 1) != '[') {
                sb.append(',');
            }
            sb.append("{\"C\":\"").append(conidEx).append('"');
            if (c != null) {
                sb.append(",\"S\":\"").append(c.values.get(1)).append("\",\"D\":\"").append(c.values.get(21))
                        .append("\",\"T\":\"").append(c.values.get(20)).append('"');
            }
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    // --- quotes, availability, futures roll ----------------------------------------------------

    /** Changes a contract's quote and pushes it. */
    public void setQuote(String conidEx, double bid, double ask, double last) throws IOException {
        BrokerageState.Contract c = m_server.state().contract(conidEx);
        synchronized (c) {
            c.setPrices(bid, ask, last, Double.parseDouble(c.values.get(13)));
            pushQuote(c);
        }
    }

    /**
     * After a contract's quote changed (alerts on it may trigger): pushes it to every open market data subscription of it,
     * and the quotes of the combos it is a leg of, made from their legs now, to theirs.
     */
    void pushQuote(BrokerageState.Contract c) throws IOException {
        // a subscription's first answer is built and sent under the same lock: it cannot be sent old after this push
        synchronized (c) {
            m_server.alerts().quoteChanged(c);
            for (BrokerageServer.Session s : m_server.sessions()) {
                for (Map.Entry<String, String> e : s.subscriptions().entrySet()) {
                    BrokerageState.Contract combo = e.getValue().contains("/") ? m_server.state().contract(e.getValue()) : null;
                    if (c.conidEx.equals(e.getValue()) || (combo != null && combo.legs != null && combo.legs.containsKey(c))) {
                        BaseMessage quote = BrokerageServer.quote(combo != null ? combo : c, s);
                        quote.getBlock().set(FieldKeys.REQUEST_ID.create(e.getKey()));
                        s.send(quote);
                    }
                }
            }
        }
    }

    /**
     * After the positions or decimals a client's quotes carry changed (its account chosen, the user's combo positions or FX precision): its
     * subscribed quotes are sent again, to it alone; no price changed, so no alert runs.
     */
    void pushPositions(BrokerageServer.Session s) throws IOException {
        for (Map.Entry<String, String> e : s.subscriptions().entrySet()) {
            BrokerageState.Contract c = m_server.state().contract(e.getValue());
            if (c != null) {
                synchronized (c) {
                    BaseMessage quote = BrokerageServer.quote(c, s);
                    quote.getBlock().set(FieldKeys.REQUEST_ID.create(e.getKey()));
                    s.send(quote);
                }
            }
        }
    }

    /** After a market data request: a contract whose data is delayed gets its availability notice. */
    void onSubscribed(BrokerageServer.Session s, BrokerageState.Contract c) throws IOException {
        if (c.values.getOrDefault(25, "").startsWith("D")) {
            BaseMessage notice = new BaseMessage(MessageConstants.MD_AVAILABILITY);
            addNotice(notice, c);
            s.send(notice);
        }
    }

    /** The availability notices of the delayed contracts the client has subscribed. */
    private void onAvailability(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        m_received.add(MessageConstants.MD_AVAILABILITY + ":");
        BaseMessage reply = new BaseMessage(MessageConstants.MD_AVAILABILITY);
        for (String conidEx : new java.util.LinkedHashSet<String>(s.subscriptions().values())) {
            BrokerageState.Contract c = m_server.state().contract(conidEx);
            if (c != null && c.values.getOrDefault(25, "").startsWith("D")) {
                addNotice(reply, c);
            }
        }
        s.reply(r, reply);
    }

    private static void addNotice(BaseMessage m, BrokerageState.Contract c) {
        m.add(FieldKeys.CONID_EX.create(c.conidEx));
        m.add(FieldKeys.SYMBOL.create(c.values.get(1)));
        m.add(FieldKeys.EXCHANGE.create(c.values.get(15)));
        m.add(FieldKeys.SOURCE.create("delayed"));
    }

    /** A future's name: its symbol and expiry. */
    private static String name(BrokerageState.Contract future) {
        return future.values.get(1) + " " + future.values.get(21);
    }

    /** Prompts the user's sessions to roll an expiring future into the next one. */
    public void pushFutureRoll(String user, String fromConidEx, String toConidEx) throws IOException {
        BrokerageState.Contract from = m_server.state().contract(fromConidEx);
        BrokerageState.Contract to = m_server.state().contract(toConidEx);
        for (BrokerageServer.Session s : m_server.sessions()) {
            if (user.equals(s.user())) {
                BaseMessage prompt = new BaseMessage(MessageConstants.FUTURES_ROLL);
                prompt.add(FieldKeys.TITLE.create("Roll " + name(from)));
                prompt.add(FieldKeys.MESSAGE.create(name(from) + " expires soon. Its next contract is " + name(to) + "."));
                s.send(prompt);
            }
        }
    }
}
