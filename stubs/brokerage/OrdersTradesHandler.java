package stubs.brokerage;

import messages.BaseMessage;
import messages.Field;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the brokerage server's orders and trades lists (part of BrokerageServer): the live
 * orders of an account ("ol": its working orders, or those of one contract, with the columns asked
 * for, sent again whenever one of them changes) and its executions ("j": those of a period of days,
 * of a symbol or a contract, since a time, with the fields asked for; later executions follow;
 * "k": one execution's details); and the book of a contract ("dp": the sizes bid and asked at ten
 * prices on each side of its quote, again whenever the quote changes).
 */
public class OrdersTradesHandler {
    private static final long DAY = 24 * 3600 * 1000L;

    private final BrokerageServer m_server;
    private final BrokerageState m_state;
    /** Per session, its lists by request id. */
    private final Map<BrokerageServer.Session, Map<String, Subscription>> m_subscriptions = new ConcurrentHashMap<>();

    /** What one list shows, and what it sent last. */
    private static class Subscription {
        final FeatureUpdateMessage request;
        final Set<String> executionsSent = new HashSet<>();
        /** The body of the list (live orders or depth) sent last. */
        String lastSent;

        Subscription(FeatureUpdateMessage request) {
            this.request = request;
        }
    }

    private OrdersTradesHandler(BrokerageServer server) {
        m_server = server;
        m_state = server.state();
    }

    public static void register(BrokerageServer server) {
        OrdersTradesHandler h = new OrdersTradesHandler(server);
        server.setHandler("ol", h::onLiveOrders);
        server.setHandler("j", h::onExecutions);
        server.setHandler("k", h::onExecutionDetails);
        server.setHandler("dp", h::onDepth);
        Thread t = new Thread(h::pushChanges, "BrokerageServer-orders-trades");
        t.setDaemon(true);
        t.start();
    }

    private void subscribe(BrokerageServer.Session s, FeatureUpdateMessage r, Subscription sub) {
        s.subscriptions().put(r.getRequestId(), "list:" + r.getType());
        m_subscriptions.computeIfAbsent(s, k -> new ConcurrentHashMap<>()).put(r.getRequestId(), sub);
    }

    // --- live orders -------------------------------------------------------------------------

    private void onLiveOrders(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String account = FieldKeys.ACCOUNT.get(r);
        if (account == null || !m_state.accounts(s.user()).contains(account)) {
            s.error(r, "no such account " + account);
            return;
        }
        Subscription sub = new Subscription(r);
        BaseMessage reply = liveOrders(s, r);
        sub.lastSent = reply.getBody();
        if (r.getRequestId() != null) {
            subscribe(s, r, sub);
        }
        s.reply(r, reply);
    }

    /** The working orders of the request's account (and contract), one block each. */
    private BaseMessage liveOrders(BrokerageServer.Session s, FeatureUpdateMessage r) {
        String account = FieldKeys.ACCOUNT.get(r);
        String conid = conidOf(FieldKeys.CONID_EX.get(r));
        List<String> columns = columns(r);
        BaseMessage m = new BaseMessage("ol");
        for (BrokerageState.Order o : m_state.orders()) {
            if (!o.account.equals(account) || !("Submitted".equals(o.status) || "PreSubmitted".equals(o.status))
                    || conid != null && !conid.equals(conidOf(o.conidEx))) {
                continue;
            }
            BrokerageState.Contract c = m_state.contract(o.conidEx);
            double shown = shownPrice(o);
            m.add(FieldKeys.ORDER_ID.create(o.id));
            m.add(FieldKeys.ORDER_TYPE.create(o.type));
            m.add(FieldKeys.SIDE.create(o.side));
            m.add(FieldKeys.ORDER_DESCRIPTION.create((o.side == 'S' ? "SELL " : "BUY ") + qty(o.quantity) + " " + o.type + (shown != 0 ? " " + price(c, shown) : "")));
            m.add(FieldKeys.PRICE.create(shown != 0 ? price(c, shown) : null));
            m.add(FieldKeys.ORDER_STATUS.create(o.status));
            m.add(FieldKeys.CUM_FILL.create(o.filled));
            m.add(FieldKeys.LAST_PRICE.create(o.filled > 0 ? price(c, o.avgPrice) : null));
            m.add(FieldKeys.CONID_EX.create(o.conidEx));
            m.add(FieldKeys.SYMBOL.create(c != null ? c.values.get(1) : null));
            m.add(FieldKeys.ACCOUNT.create(o.account));
            m.add(FieldKeys.PARENT_ORDER_ID.create(o.parentId));
            for (String id : columns) {
                String value = "2".equals(id) && c != null ? m_state.quoted(c, 2, s.user()) : orderColumn(Integer.parseInt(id), o, c, s.user());
                if (value != null) {
                    m.add(new Field(Integer.parseInt(id), value));
                }
            }
        }
        return m;
    }

    /** The value of an order's column (columns.ColumnIds numbers); null for one it has none of. */
    private static String orderColumn(int id, BrokerageState.Order o, BrokerageState.Contract c, String user) {
        switch (id) {
            case 1: return c != null ? c.values.get(1) : null;
            case 2: return c != null ? c.values.get(2) : null;
            case 40: return String.valueOf(o.id);
            case 41: return o.status;
            case 42: return typeName(o.type);
            case 43: return String.valueOf(o.side);
            case 44: return qty(o.quantity);
            case 45: return o.price != 0 ? price(c, o.price) : null;
            case 46: return o.auxPrice != 0 ? price(c, o.auxPrice) : null;
            case 47: return user;
            case 48: return qty(o.filled);
            case 49: return o.tif;
            case 53: return o.filled > 0 ? price(c, o.avgPrice) : null;
            default: return null;
        }
    }

    private static String typeName(String type) {
        switch (type) {
            case "LMT": return "Limit";
            case "MKT": return "Market";
            case "STP": return "Stop";
            case "STP LMT": return "Stop Limit";
            default: return type;
        }
    }

    // --- depth ------------------------------------------------------------------------------

    private static final int DEPTH_LEVELS = 10;
    private static final double DEPTH_STEP = 0.01;

    private void onDepth(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BrokerageState.Contract c = m_state.contract(FieldKeys.CONID_EX.get(r));
        if (c == null) {
            s.error(r, "no such contract " + FieldKeys.CONID_EX.get(r));
            return;
        }
        Subscription sub = new Subscription(r);
        BaseMessage reply = depth(c);
        sub.lastSent = reply.getBody();
        if (r.getRequestId() != null) {
            subscribe(s, r, sub);
        }
        s.reply(r, reply);
    }

    /**
     * The last price, then a block (QUOTE_LEVEL, PRICE, SIDE, SIZE) per level: the bid and the
     * prices a cent apart below it, the ask and those above it; the sizes grow away from the quote.
     */
    private static BaseMessage depth(BrokerageState.Contract c) {
        BaseMessage m = new BaseMessage("dp");
        m.add(FieldKeys.PRICE.createText(c.values.get(2)));
        double bid = Double.parseDouble(c.values.get(3));
        double ask = Double.parseDouble(c.values.get(4));
        for (int i = 0; i < DEPTH_LEVELS; i++) {
            level(m, c, 2 * i, bid - i * DEPTH_STEP, 'B', 100 * (i + 1));
            level(m, c, 2 * i + 1, ask + i * DEPTH_STEP, 'S', 100 * (i + 1));
        }
        return m;
    }

    private static void level(BaseMessage m, BrokerageState.Contract c, int index, double price, char side, int size) {
        m.add(FieldKeys.QUOTE_LEVEL.create(index));
        m.add(FieldKeys.PRICE.createText(price(c, price)));
        m.add(FieldKeys.SIDE.create(side));
        m.add(FieldKeys.SIZE.create(size));
    }

    // --- executions --------------------------------------------------------------------------

    /**
     * The executions of an account (request "j"): all that match come at once, flagged MORE (the
     * list starts afresh), later ones as they happen. A request without account ends a list.
     */
    private void onExecutions(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BaseMessage reply = new BaseMessage("j");
        if (FieldKeys.ACCOUNT.get(r) == null) {
            s.reply(r, reply);
            return;
        }
        Subscription sub = new Subscription(r);
        reply.add(FieldKeys.MORE.create("1"));
        for (BrokerageState.Execution e : m_state.executions()) {
            if (matches(r, e)) {
                addExecution(reply, e, columns(r));
                sub.executionsSent.add(e.id);
            }
        }
        if (r.getRequestId() != null) {
            subscribe(s, r, sub);
        }
        s.reply(r, reply);
    }

    /** The account's executions in the period (days back from now), of the symbol or contract, since the time. */
    private boolean matches(FeatureUpdateMessage r, BrokerageState.Execution e) {
        Integer period = FieldKeys.DAYS_TO_NEXT_EXECUTION_BLOCK.get(r);
        Long since = FieldKeys.DOWNLOAD_SINCE.get(r);
        String symbol = FieldKeys.SYMBOL_U.get(r);
        String conid = conidOf(FieldKeys.CONID_EX.get(r));
        BrokerageState.Contract c = m_state.contract(e.order.conidEx);
        String contractSymbol = c != null ? c.values.get(1) : "";
        return e.order.account.equals(FieldKeys.ACCOUNT.get(r))
                && (period == null || period <= 0 || e.time >= System.currentTimeMillis() - period * DAY)
                && (since == null || e.time >= since)
                && (symbol == null || contractSymbol.toUpperCase(Locale.US).startsWith(symbol.trim().toUpperCase(Locale.US)))
                && (conid == null || conid.equals(conidOf(e.order.conidEx)));
    }

    private void onExecutionDetails(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BrokerageState.Execution e = m_state.execution(FieldKeys.EXECUTION_ID.get(r));
        if (e == null || !m_state.accounts(s.user()).contains(e.order.account)) {
            s.error(r, "no such execution " + FieldKeys.EXECUTION_ID.get(r));
            return;
        }
        BaseMessage reply = new BaseMessage("k");
        addExecution(reply, e, columns(r));
        s.reply(r, reply);
    }

    /** One execution's block: its id, then each field asked for (ids of the execution columns). */
    private void addExecution(BaseMessage m, BrokerageState.Execution e, List<String> fields) {
        BrokerageState.Order o = e.order;
        BrokerageState.Contract c = m_state.contract(o.conidEx);
        double amount = o.quantity * e.price * (c != null ? c.multiplier() : 1);
        double commission = OrderHandler.commission(o.quantity, e.price);
        m.add(FieldKeys.EXECUTION_ID.create(e.id));
        for (String f : fields) {
            switch (Integer.parseInt(f)) {
                case 1: m.add(FieldKeys.SYMBOL_U.create(c != null ? c.values.get(1) : null)); break;
                case 2: m.add(FieldKeys.SIDE.create(o.side)); break;
                case 4: m.add(FieldKeys.TRADE_TIME.create(time(e.time))); break;
                case 5: m.add(FieldKeys.SIZE_USD.create(qty(o.quantity))); break;
                case 6: m.add(FieldKeys.LAST_PRICE.create(price(c, e.price))); break;
                case 10: m.add(FieldKeys.EXCHANGE.create(c != null ? c.values.get(15) : null)); break;
                case 11: m.add(FieldKeys.COMMISSION.create(commission)); break;
                case 12: m.add(FieldKeys.NET_AMOUNT.create(o.side == 'S' ? amount - commission : -amount - commission)); break;
                case 13: m.add(FieldKeys.ACCOUNT.create(o.account)); break;
                case 14: m.add(FieldKeys.COMPANY_NAME.create(c != null ? c.values.get(21) : null)); break;
                case 15: m.add(FieldKeys.CONTRACT_DESCRIPTION_1.create(c != null ? c.values.get(21) : null)); break;
                case 16: m.add(FieldKeys.CONTRACT_DESCRIPTION_2.create(c != null ? c.values.get(1) : null)); break;
                case 17: m.add(FieldKeys.SEC_TYPE.create(c != null ? c.values.get(20) : null)); break;
                case 20: m.add(FieldKeys.EXCH_EXEC_ID.create("X" + e.id)); break;
                case 22: m.add(FieldKeys.ORDER_ID.create(o.id)); break;
                case 23: m.add(FieldKeys.CONID_EX.create(o.conidEx)); break;
                case 28: m.add(FieldKeys.FORMATTED_SIZE.create(qty(o.quantity))); break;
                default: break;
            }
        }
    }

    // --- pushes --------------------------------------------------------------------------------

    /** Sends each open list what changed in it: live orders again when they changed, new executions. */
    private void pushChanges() {
        while (true) {
            try {
                Thread.sleep(100);
                for (BrokerageServer.Session s : m_server.sessions()) {
                    Map<String, Subscription> subs = m_subscriptions.getOrDefault(s, new ConcurrentHashMap<>());
                    for (Map.Entry<String, Subscription> e : subs.entrySet()) {
                        if (!s.subscriptions().containsKey(e.getKey())) {
                            subs.remove(e.getKey());
                        } else {
                            push(s, e.getKey(), e.getValue());
                        }
                    }
                }
                m_subscriptions.keySet().retainAll(m_server.sessions());
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException e) {
                // the session ended meanwhile; the next round drops it
            }
        }
    }

    private void push(BrokerageServer.Session s, String requestId, Subscription sub) throws IOException {
        BaseMessage m;
        if (!"j".equals(sub.request.getType())) {
            BrokerageState.Contract c = m_state.contract(FieldKeys.CONID_EX.get(sub.request));
            m = "ol".equals(sub.request.getType()) ? liveOrders(s, sub.request) : depth(c);
            if (m.getBody().equals(sub.lastSent)) {
                return;
            }
            sub.lastSent = m.getBody();
        } else {
            m = new BaseMessage("j");
            for (BrokerageState.Execution e : m_state.executions()) {
                if (!sub.executionsSent.contains(e.id) && matches(sub.request, e)) {
                    addExecution(m, e, columns(sub.request));
                    sub.executionsSent.add(e.id);
                }
            }
            if (m.getBlock().isEmpty()) {
                return;
            }
        }
        m.getBlock().set(FieldKeys.REQUEST_ID.create(requestId));
        s.send(m);
    }

    // --- helpers -----------------------------------------------------------------------------

    private static List<String> columns(FeatureUpdateMessage r) {
        List<String> ids = new ArrayList<>();
        String list = FieldKeys.FID_LIST.get(r);
        for (String id : list != null ? list.split(",") : new String[0]) {
            if (id.trim().matches("\\d+")) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static String conidOf(String conidEx) {
        return conidEx == null ? null : conidEx.contains("@") ? conidEx.substring(0, conidEx.indexOf('@')) : conidEx;
    }

    private static String qty(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    /** The price an order is shown and described with: a stop (limit) order's and a trailing stop's is its stop price. */
    static double shownPrice(BrokerageState.Order o) {
        return o.type.startsWith("STP") || "TRAIL".equals(o.type) ? o.auxPrice : o.price;
    }

    /** A price of the contract as its quotes have it (a currency pair's with its decimals). */
    static String price(BrokerageState.Contract c, double v) {
        return c != null ? c.price(v) : BrokerageState.Contract.format(v);
    }

    /** The server's time form: UTC "yyyyMMdd-HH:mm:ss". */
    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
