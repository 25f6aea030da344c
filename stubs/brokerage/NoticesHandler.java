package stubs.brokerage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

/**
 * Stand-in for the brokerage server's notices (part of BrokerageServer, registered by it): kept per user in
 * memory, the bulletins ("bl": the list; COMMAND "read" with ID marks one read), the FYI notifications ("fy": the
 * list, newest first; COMMAND "read" with ID) and the kinds of them the user wants ("fs": the list; COMMAND "set"
 * with KEY and FLAGS); the news of each contract ("nh": headlines of a contract, or of those held in an account;
 * "ns": a story). A new bulletin or notification is pushed to the user's sessions as its list.
 */
public class NoticesHandler {

    private static class Bulletin {
        final int id;
        final String text;
        volatile boolean read;

        Bulletin(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    private static class Fyi {
        final String id;
        final String kind;
        final String title;
        final String text;
        final String time;
        volatile boolean read;

        Fyi(String id, String kind, String title, String text) {
            this.id = id;
            this.kind = kind;
            this.title = title;
            this.text = text;
            this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        }
    }

    private static class News {
        final String id;
        final String conidEx;
        final String headline;
        final String source;
        final String time;
        final String body;

        News(String id, String conidEx, String headline, String source, String body) {
            this.id = id;
            this.conidEx = conidEx;
            this.headline = headline;
            this.source = source;
            this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
            this.body = body;
        }
    }

    /** The kinds of notifications: code and name. */
    private static final String[][] KINDS = {{"TR", "Trading"}, {"MA", "Margin"}, {"AC", "Account"}, {"NW", "News"}};

    private final BrokerageServer m_server;
    private final AtomicInteger m_ids = new AtomicInteger();
    private final Map<String, List<Bulletin>> m_bulletins = new ConcurrentHashMap<>();
    private final Map<String, List<Fyi>> m_fyis = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> m_fyiKinds = new ConcurrentHashMap<>();
    private final List<News> m_news = new CopyOnWriteArrayList<>();

    public NoticesHandler(BrokerageServer server) {
        m_server = server;
        server.setHandler("bl", this::onBulletins);
        server.setHandler("fy", this::onFyis);
        server.setHandler("fs", this::onFyiSettings);
        server.setHandler("nh", this::onHeadlines);
        server.setHandler("ns", this::onStory);
        addNews("1001@SMART", "Alpha Industries beats estimates", "Wire", "<p>Alpha Industries reported quarterly earnings above estimates.</p>");
        addNews("1001@SMART", "Alpha opens a new plant", "Daily", "<p>Alpha Industries opened its third plant.</p>");
        addNews("1002@SMART", "Beta Foods recalls a snack line", "Wire", "<p>Beta Foods recalled one of its snack lines.</p>");
        addNews("1003@SMART", "Gamma Energy raises its dividend", "Daily", "<p>Gamma Energy raised its quarterly dividend.</p>");
        addNews("2001@IDEALPRO", "Euro steady before the rate decision", "Wire", "<p>The euro held steady.</p>");
        addFyi("alice", "AC", "Statement ready", "Your monthly statement is available.");
        addFyi("alice", "MA", "Margin check", "Your account U1000001 meets its margin requirement.");
    }

    // --- bulletins -----------------------------------------------------------------------------

    /** A new bulletin for the user, pushed to the user's sessions; returns its id. */
    public int addBulletin(String user, String text) {
        Bulletin b = new Bulletin(m_ids.incrementAndGet(), text);
        m_bulletins.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(b);
        push(user, bulletins(user));
        return b.id;
    }

    /** Whether the user has read the bulletin. */
    public boolean isBulletinRead(String user, int id) {
        for (Bulletin b : m_bulletins.getOrDefault(user, new ArrayList<>())) {
            if (b.id == id) {
                return b.read;
            }
        }
        return false;
    }

    private void onBulletins(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        if ("read".equals(FieldKeys.COMMAND.get(r))) {
            for (Bulletin b : m_bulletins.getOrDefault(s.user(), new ArrayList<>())) {
                if (String.valueOf(b.id).equals(FieldKeys.ID.get(r))) {
                    b.read = true;
                }
            }
        }
        if (r.getRequestId() != null) {
            s.reply(r, bulletins(s.user()));
        }
    }

    private BaseMessage bulletins(String user) {
        BaseMessage m = new BaseMessage("bl");
        for (Bulletin b : m_bulletins.getOrDefault(user, new ArrayList<>())) {
            m.add(FieldKeys.ID.create(b.id));
            m.add(FieldKeys.MESSAGE.create(b.text));
            m.add(FieldKeys.FLAGS.create(b.read ? 1 : 0));
        }
        return m;
    }

    // --- FYI notifications ---------------------------------------------------------------------

    /** A new notification of a kind for the user, kept and pushed when the user wants that kind; returns its id or null. */
    public String addFyi(String user, String kind, String title, String text) {
        if (!fyiKinds(user).getOrDefault(kind, false)) {
            return null;
        }
        Fyi f = new Fyi(String.valueOf(m_ids.incrementAndGet()), kind, title, text);
        m_fyis.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(0, f);
        push(user, fyis(user));
        return f.id;
    }

    private void onFyis(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        if ("read".equals(FieldKeys.COMMAND.get(r))) {
            for (Fyi f : m_fyis.getOrDefault(s.user(), new ArrayList<>())) {
                if (f.id.equals(FieldKeys.ID.get(r))) {
                    f.read = true;
                }
            }
        }
        s.reply(r, fyis(s.user()));
    }

    private BaseMessage fyis(String user) {
        BaseMessage m = new BaseMessage("fy");
        for (Fyi f : m_fyis.getOrDefault(user, new ArrayList<>())) {
            m.add(FieldKeys.ID.create(f.id));
            m.add(FieldKeys.TITLE.create(f.title));
            m.add(FieldKeys.MESSAGE.create(f.text));
            m.add(FieldKeys.TIME.create(f.time));
            m.add(FieldKeys.FLAGS.create(f.read ? 1 : 0));
        }
        return m;
    }

    private Map<String, Boolean> fyiKinds(String user) {
        return m_fyiKinds.computeIfAbsent(user, u -> {
            Map<String, Boolean> kinds = new LinkedHashMap<>();
            for (String[] k : KINDS) {
                kinds.put(k[0], true);
            }
            return kinds;
        });
    }

    private void onFyiSettings(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        Map<String, Boolean> kinds = fyiKinds(s.user());
        String key = FieldKeys.KEY.get(r);
        if ("set".equals(FieldKeys.COMMAND.get(r)) && kinds.containsKey(key)) {
            kinds.put(key, Integer.valueOf(1).equals(FieldKeys.FLAGS.get(r)));
        }
        BaseMessage m = new BaseMessage("fs");
        for (String[] k : KINDS) {
            m.add(FieldKeys.KEY.create(k[0]));
            m.add(FieldKeys.NAME.create(k[1]));
            m.add(FieldKeys.FLAGS.create(kinds.get(k[0]) ? 1 : 0));
        }
        s.reply(r, m);
    }

    // --- news ----------------------------------------------------------------------------------

    /** A news story about a contract; returns its id. */
    public String addNews(String conidEx, String headline, String source, String body) {
        News n = new News(String.valueOf(m_ids.incrementAndGet()), conidEx, headline, source, body);
        m_news.add(0, n);
        return n.id;
    }

    /** The headlines of a contract (CONID_EX), else of the contracts held in the account (ACCOUNT), newest first. */
    private void onHeadlines(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String conidEx = FieldKeys.CONID_EX.get(r);
        String account = FieldKeys.ACCOUNT.get(r);
        if (conidEx == null && (account == null || !s.state().accounts(s.user()).contains(account))) {
            s.error(r, "no such account " + account);
            return;
        }
        BaseMessage m = new BaseMessage("nh");
        for (News n : m_news) {
            if (conidEx != null ? n.conidEx.equals(conidEx) : s.state().position(s.user(), account, n.conidEx) != 0) {
                BrokerageState.Contract c = s.state().contract(n.conidEx);
                m.add(FieldKeys.ID.create(n.id));
                m.add(FieldKeys.TITLE.create(n.headline));
                m.add(FieldKeys.SOURCE.create(n.source));
                m.add(FieldKeys.TIME.create(n.time));
                m.add(FieldKeys.SYMBOL.create(c != null ? c.values.get(1) : n.conidEx));
            }
        }
        s.reply(r, m);
    }

    private void onStory(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        for (News n : m_news) {
            if (n.id.equals(FieldKeys.ID.get(r))) {
                BaseMessage m = new BaseMessage("ns");
                m.add(FieldKeys.TITLE.create(n.headline));
                m.add(FieldKeys.MESSAGE.create(n.body));
                s.reply(r, m);
                return;
            }
        }
        s.error(r, "no such story");
    }

    // --- pushes --------------------------------------------------------------------------------

    /** Sends the message to the user's sessions (one whose connection went is skipped). */
    private void push(String user, BaseMessage message) {
        for (BrokerageServer.Session s : m_server.sessions()) {
            if (user.equals(s.user())) {
                try {
                    s.send(message);
                } catch (IOException e) {
                    // the session is closing
                }
            }
        }
    }
}
