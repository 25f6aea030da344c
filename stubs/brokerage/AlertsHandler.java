package stubs.brokerage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.fields.FieldKeys;

/**
 * Stand-in for the brokerage server's alerts (part of BrokerageServer, registered by it): kept per user in memory.
 * "al" lists an account's alerts; "as" saves one (a price condition's symbol must name a contract and its value be
 * a number), "aa" activates or deactivates one, "ax" deletes one. Conditions travel as entries (type, symbol,
 * conid@exchange, comparison, value, link: "a" and, "o" or). When a quote changes (quoteChanged), each active
 * alert whose conditions now hold is triggered: it goes inactive, its account's list is pushed to the user's
 * sessions and the user gets a notification of it.
 * Each user has one trading assistant alert ("am"): made, inactive and with no conditions, when he first asks for
 * it, and made again once deleted when the request's COMMAND is "create"; the app's save of it ("as", by its id)
 * activates it. Conditions other than price ones (margin, trade) keep their value as text.
 */
public class AlertsHandler {
    private static final int PRICE = 1;

    private static class Condition {
        final int type;
        final String symbol;
        final String conidEx;
        final String comparison;
        final String value;
        final String link;

        Condition(int type, String symbol, String conidEx, String comparison, String value, String link) {
            this.type = type;
            this.symbol = symbol;
            this.conidEx = conidEx;
            this.comparison = comparison;
            this.value = value;
            this.link = link;
        }

        String encode() {
            String f = MessageConstants.FIELD_SEPARATOR;
            return type + f + symbol + f + (conidEx == null ? "" : conidEx) + f + comparison + f + value + f + link;
        }

        /** A price condition holds when the contract's last price compares so to the value. */
        boolean holds(BrokerageState state) {
            BrokerageState.Contract c = conidEx != null ? state.contract(conidEx) : null;
            if (type != PRICE || c == null) {
                return false;
            }
            return ">=".equals(comparison) ? c.last() >= Double.parseDouble(value) : c.last() <= Double.parseDouble(value);
        }
    }

    private static class Alert {
        final long id;
        final String user;
        volatile String name;
        volatile String account;
        volatile String email;
        volatile List<Condition> conditions;
        volatile boolean active;
        volatile String status = "Inactive";

        Alert(long id, String user) {
            this.id = id;
            this.user = user;
        }

        String message() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < conditions.size(); i++) {
                Condition c = conditions.get(i);
                sb.append(i > 0 ? ("o".equals(conditions.get(i - 1).link) ? " or " : " and ") : "")
                        .append(c.symbol).append(' ').append(c.comparison).append(' ').append(c.value);
            }
            return sb.toString();
        }

        /** The conditions taken left to right, each joined to the ones before by its predecessor's link. */
        boolean holds(BrokerageState state) {
            boolean result = false;
            for (int i = 0; i < conditions.size(); i++) {
                boolean h = conditions.get(i).holds(state);
                result = i == 0 ? h : "o".equals(conditions.get(i - 1).link) ? result || h : result && h;
            }
            return result;
        }
    }

    private final BrokerageServer m_server;
    private final AtomicLong m_ids = new AtomicLong(500);
    private final Map<Long, Alert> m_alerts = new ConcurrentHashMap<>();
    private final Map<String, Long> m_mta = new ConcurrentHashMap<>();

    public AlertsHandler(BrokerageServer server) {
        m_server = server;
        server.setHandler("al", this::onList);
        server.setHandler("as", this::onSave);
        server.setHandler("aa", this::onActivate);
        server.setHandler("ax", this::onDelete);
        server.setHandler("am", this::onMta);
    }

    /** The hook of a changed quote: the active alerts on the contract whose conditions now hold are triggered. */
    public void quoteChanged(BrokerageState.Contract contract) {
        for (Alert a : m_alerts.values()) {
            boolean onContract = false;
            for (Condition c : a.conditions) {
                onContract |= contract.conidEx.equals(c.conidEx);
            }
            if (a.active && onContract && a.holds(m_server.state())) {
                a.active = false;
                a.status = "Triggered";
                for (BrokerageServer.Session s : m_server.sessions()) {
                    if (a.user.equals(s.user())) {
                        try {
                            s.send(list(a.user, a.account));
                        } catch (IOException e) {
                            // the session is closing
                        }
                    }
                }
                m_server.notices().addFyi(a.user, "TR", "Alert triggered", a.name + ": " + a.message());
            }
        }
    }

    /** Adds an active alert of the user's: the contract's price compared so to the value. */
    public long add(String user, String account, String name, String conidEx, String comparison, double value) {
        Alert a = new Alert(m_ids.incrementAndGet(), user);
        a.name = name;
        a.account = account;
        a.conditions = new CopyOnWriteArrayList<>(List.of(new Condition(PRICE, m_server.state().contract(conidEx).values.get(1), conidEx, comparison, BrokerageState.Contract.format(value), "a")));
        a.active = true;
        a.status = "Active";
        m_alerts.put(a.id, a);
        return a.id;
    }

    /** The user's alert of this name, or null. */
    public Long alertId(String user, String name) {
        for (Alert a : m_alerts.values()) {
            if (a.user.equals(user) && a.name.equals(name)) {
                return a.id;
            }
        }
        return null;
    }

    /** The user's trading assistant alert: whether it is active, then its conditions as the alerts list words them; null when he has none. */
    public String tradingAssistant(String user) {
        Long id = m_mta.get(user);
        Alert a = id != null ? m_alerts.get(id) : null;
        return a == null ? null : (a.active ? "Active: " : "Inactive: ") + a.message();
    }

    private BaseMessage list(String user, String account) {
        BaseMessage m = new BaseMessage("al");
        List<Alert> alerts = new ArrayList<>(m_alerts.values());
        alerts.sort((x, y) -> Long.compare(x.id, y.id));
        for (Alert a : alerts) {
            if (a.user.equals(user) && (account == null || account.equals(a.account))) {
                add(m, a);
            }
        }
        return m;
    }

    private static void add(BaseMessage m, Alert a) {
        StringBuilder conditions = new StringBuilder();
        for (Condition c : a.conditions) {
            conditions.append(conditions.length() > 0 ? MessageConstants.ENTRY_SEPARATOR : "").append(c.encode());
        }
        m.add(FieldKeys.ORDER_ID.create(a.id));
        m.add(FieldKeys.NAME.create(a.name));
        m.add(FieldKeys.ACCOUNT.create(a.account));
        m.add(FieldKeys.MESSAGE.create(a.message()));
        m.add(FieldKeys.DESCRIPTION.create(a.name));
        m.add(FieldKeys.PARAMS.create(conditions.toString()));
        m.add(FieldKeys.ACTION.create(a.email));
        m.add(FieldKeys.ORDER_ACTIVE.create(a.active));
        m.add(FieldKeys.ORDER_STATUS.create(a.status));
        m.add(FieldKeys.FLAGS.create(1));
    }

    /** The user's trading assistant alert: made when he first asks for it, or when asked to create one after it was deleted. */
    private void onMta(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        Long id = m_mta.get(s.user());
        Alert a = id != null ? m_alerts.get(id) : null;
        if (a == null && (id == null || "create".equals(FieldKeys.COMMAND.get(r)))) {
            a = new Alert(m_ids.incrementAndGet(), s.user());
            a.name = "Trading Assistant";
            a.account = s.account();
            a.conditions = new CopyOnWriteArrayList<>();
            m_alerts.put(a.id, a);
            m_mta.put(s.user(), a.id);
        }
        if (a == null) {
            s.error(r, "no trading assistant alert");
            return;
        }
        BaseMessage reply = new BaseMessage("am");
        add(reply, a);
        s.reply(r, reply);
    }

    private void onList(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        s.reply(r, list(s.user(), FieldKeys.ACCOUNT.get(r)));
    }

    private Alert own(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String id = FieldKeys.ORDER_ID.get(r);
        Alert a = id != null ? m_alerts.get(Long.valueOf(id.trim())) : null;
        if (a == null || !a.user.equals(s.user())) {
            s.error(r, "no such alert " + id);
            return null;
        }
        return a;
    }

    private void onSave(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String name = FieldKeys.NAME.get(r);
        String account = FieldKeys.ACCOUNT.get(r);
        if (name == null || account == null || !s.state().accounts(s.user()).contains(account)) {
            s.error(r, "An alert needs a name and an account of the user");
            return;
        }
        List<Condition> conditions = new ArrayList<>();
        String params = FieldKeys.PARAMS.get(r);
        for (String entry : params == null ? new String[0] : params.split(MessageConstants.ENTRY_SEPARATOR)) {
            String[] p = entry.split(MessageConstants.FIELD_SEPARATOR, -1);
            BrokerageState.Contract c = bySymbol(s.state(), p[1]);
            if (Integer.parseInt(p[0]) == PRICE && c == null) {
                s.error(r, "Unknown contract " + p[1]);
                return;
            }
            try {
                conditions.add(new Condition(Integer.parseInt(p[0]), p[1], c != null ? c.conidEx : null, p[3],
                        Integer.parseInt(p[0]) == PRICE ? BrokerageState.Contract.format(Double.parseDouble(p[4])) : p[4], p[5]));
            } catch (NumberFormatException e) {
                s.error(r, "Not a number: " + p[4]);
                return;
            }
        }
        Alert a = FieldKeys.ORDER_ID.get(r) != null ? own(s, r) : new Alert(m_ids.incrementAndGet(), s.user());
        if (a == null) {
            return;
        }
        a.name = name;
        a.account = account;
        a.email = FieldKeys.ACTION.get(r);
        a.conditions = new CopyOnWriteArrayList<>(conditions);
        if (Long.valueOf(a.id).equals(m_mta.get(a.user))) {
            a.active = true;
            a.status = "Active";
        }
        m_alerts.put(a.id, a);
        BaseMessage reply = new BaseMessage("as");
        reply.add(FieldKeys.ORDER_ID.create(a.id));
        s.reply(r, reply);
    }

    private static BrokerageState.Contract bySymbol(BrokerageState state, String symbol) {
        for (BrokerageState.Contract c : state.contracts()) {
            if (c.values.get(1).equalsIgnoreCase(symbol)) {
                return c;
            }
        }
        return null;
    }

    private void onActivate(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        Alert a = own(s, r);
        if (a != null) {
            a.active = Boolean.TRUE.equals(FieldKeys.ORDER_ACTIVE.get(r));
            a.status = a.active ? "Active" : "Inactive";
            s.reply(r, new BaseMessage("aa"));
        }
    }

    private void onDelete(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        Alert a = own(s, r);
        if (a != null) {
            m_alerts.remove(a.id);
            s.reply(r, new BaseMessage("ax"));
        }
    }
}
