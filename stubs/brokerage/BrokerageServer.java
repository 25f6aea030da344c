package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.MessageParser;
import messages.fields.FieldKeys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the brokerage server that the app's message channel (app.control.Control,
 * messages.*) talks to. A plain server on 127.0.0.1 speaking the channel's wire format
 * (messages.MessageConstants): for each connection it runs the login phase (LoginHandler, AUTH's
 * part) unless logins are switched off, sends the session's feature switches and accounts, then
 * answers each request from its state (BrokerageState) with the handler registered for the
 * request's type. Areas add their requests with setHandler(type, handler).
 */
public class BrokerageServer {
    public static final int DEFAULT_PORT = 4000;

    /** Answers one request type. */
    public interface Handler {
        void handle(Session session, FeatureUpdateMessage request) throws IOException;
    }

    /** One client connection. */
    public class Session {
        private final Socket m_socket;
        private final DataOutputStream m_out;
        private final AtomicLong m_sent = new AtomicLong();
        private final Map<String, String> m_subscriptions = new ConcurrentHashMap<String, String>();
        private volatile String m_user;
        private volatile String m_account;

        Session(Socket socket, DataOutputStream out) {
            m_socket = socket;
            m_out = out;
        }

        public String user() {
            return m_user;
        }

        /** The server's port that the client connected to. */
        public int port() {
            return m_socket.getLocalPort();
        }

        public BrokerageState state() {
            return m_state;
        }

        /** The account the user chose last (the app's account switch), else the user's first. */
        public String account() {
            List<String> accounts = m_state.accounts(m_user);
            return accounts.contains(m_account) ? m_account : accounts.get(0);
        }

        /** Messages sent to this client so far. */
        public long sentCount() {
            return m_sent.get();
        }

        /** Sends a message; the threads that answer and push to this client write one frame at a time. */
        public synchronized void send(BaseMessage message) throws IOException {
            writeFrame(m_out, message.encode());
            m_sent.incrementAndGet();
        }

        /** Sends the reply of a request: it carries the request's id. */
        public void reply(FeatureUpdateMessage request, BaseMessage reply) throws IOException {
            String id = request.getRequestId();
            if (id != null) {
                reply.getBlock().set(FieldKeys.REQUEST_ID.create(id));
            }
            send(reply);
        }

        public void error(FeatureUpdateMessage request, String text) throws IOException {
            BaseMessage reply = new BaseMessage(request.getType());
            reply.add(FieldKeys.ERROR.create(text));
            reply(request, reply);
        }

        /** The streaming requests (by request id) of this client, with what they are about. */
        public Map<String, String> subscriptions() {
            return m_subscriptions;
        }

        public void close() {
            try {
                m_socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private final BrokerageState m_state = new BrokerageState();
    private final Map<String, Handler> m_handlers = new ConcurrentHashMap<String, Handler>();
    private final List<Session> m_sessions = new CopyOnWriteArrayList<Session>();
    private final LoginHandler m_login = new LoginHandler();
    private final NoticesHandler m_notices;
    private final AlertsHandler m_alerts;
    private final WebPagesHandler m_pages;
    private final ChartHandler m_charts;
    private final PortfolioHandler m_portfolio;
    private final ScannersHandler m_scanners;
    /** The ids of the messages that the users read ("mr", which web apps send for the prompts they showed). */
    private final List<String> m_readMarks = new CopyOnWriteArrayList<String>();
    private volatile boolean m_loginRequired = true;
    private volatile boolean m_answerPings = true;
    private volatile ServerSocket m_server;
    private final List<ServerSocket> m_servers = new CopyOnWriteArrayList<ServerSocket>();

    public BrokerageServer() {
        setHandler(MessageConstants.HEARTBEAT, this::onHeartbeat);
        setHandler(MessageConstants.LINKS, this::onLinks);
        setHandler(MessageConstants.SNAPSHOT_COMMAND, this::onCommand);
        setHandler(MessageConstants.TELEMETRY, this::onTelemetry);
        setHandler(MessageConstants.LOGOUT, this::onClientLogout);
        setHandler(MessageConstants.SUBSCRIPTION, this::onMarketData);
        setHandler(MessageConstants.UNSUBSCRIBE, (s, r) -> s.subscriptions().remove(FieldKeys.ID.get(r)));
        setHandler(MessageConstants.ACCOUNTS, this::onSelectAccount);
        setHandler("mr", (s, r) -> m_readMarks.addAll(MessageParser.parse(FieldKeys.ID.getKey(), r.getBody()).stream()
                .map(b -> b.getString(FieldKeys.ID.getKey())).collect(java.util.stream.Collectors.toList())));
        OrderHandler.register(this);
        OrdersTradesHandler.register(this);
        m_portfolio = PortfolioHandler.register(this);
        setHandler(CloseHandler.TYPE, new CloseHandler());
        setHandler("cs", new SearchHandler());
        setHandler(SettingsHandler.TYPE, new SettingsHandler(this));
        m_notices = new NoticesHandler(this);
        m_alerts = new AlertsHandler(this);
        setHandler(WatchlistHandler.TYPE, new WatchlistHandler(this));
        m_pages = new WebPagesHandler(this);
        setHandler(MessageConstants.WEB_APP, new WebAppHandler(this));
        m_scanners = ScannersHandler.register(this);
        m_charts = ChartHandler.register(this);
    }

    public ChartHandler charts() {
        return m_charts;
    }

    PortfolioHandler portfolio() {
        return m_portfolio;
    }

    public ScannersHandler scanners() {
        return m_scanners;
    }

    public List<String> readMarks() {
        return m_readMarks;
    }

    public BrokerageState state() {
        return m_state;
    }

    public LoginHandler login() {
        return m_login;
    }

    public NoticesHandler notices() {
        return m_notices;
    }

    public AlertsHandler alerts() {
        return m_alerts;
    }

    public WebPagesHandler pages() {
        return m_pages;
    }

    /** With false, heartbeats go unanswered (so the app's pong timeout fires). */
    public void setAnswerPings(boolean answer) {
        m_answerPings = answer;
    }

    public void setHandler(String type, Handler handler) {
        m_handlers.put(type, handler);
    }

    public Handler handler(String type) {
        return m_handlers.get(type);
    }

    public List<Session> sessions() {
        return new ArrayList<Session>(m_sessions);
    }

    /**
     * Listens on 127.0.0.1 at the port (0: any free one); returns the port. Started again, the
     * server listens on one more port too, with the same state; port() stays the first one.
     */
    public int start(int port) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        if (m_server == null) {
            m_server = server;
        }
        m_servers.add(server);
        Thread t = new Thread(() -> acceptLoop(server), "BrokerageServer-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public int port() {
        ServerSocket s = m_server;
        return s != null ? s.getLocalPort() : -1;
    }

    public void stop() {
        m_server = null;
        for (ServerSocket s : m_servers) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        m_servers.clear();
        for (Session session : m_sessions) {
            session.close();
        }
        m_pages.stop();
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "BrokerageSession-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            socket.setTcpNoDelay(true);
            BufferedInputStream bin = new BufferedInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            if (isProbe(bin)) {
                answerProbe(out);
                return;
            }
            DataInputStream in = new DataInputStream(bin);
            session = new Session(socket, out);
            if (m_loginRequired) {
                session.m_user = m_login.login(in, out);
                if (session.m_user == null) {
                    return;
                }
            }
            endOtherSessions(session);
            m_sessions.add(session);
            sendSessionStart(session);
            expireLater(session, m_login.sessionLength(session.m_user));
            while (true) {
                FeatureUpdateMessage request = MessageParser.decode(readFrame(in));
                Handler h = m_handlers.get(request.getType());
                if (h != null) {
                    h.handle(session, request);
                } else if (request.getRequestId() != null) {
                    session.error(request, "unknown request type " + request.getType());
                }
            }
        } catch (EOFException e) {
            // the client closed
        } catch (IOException e) {
            // connection lost
        } finally {
            if (session != null) {
                m_sessions.remove(session);
                if (session.m_user != null) {
                    m_login.logout(session.m_user);
                }
                session.close();
            } else {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    /**
     * A user has one session: a new login of the user ends the older ones with a "competition"
     * logout (the user logged in elsewhere); the user's login state now belongs to the new one.
     */
    private void endOtherSessions(Session session) throws IOException {
        for (Session other : m_sessions) {
            if (session.m_user != null && session.m_user.equals(other.m_user)) {
                other.m_user = null;
                BaseMessage logout = new BaseMessage(MessageConstants.LOGOUT);
                logout.add(FieldKeys.COMMAND.create("competition"));
                logout.add(FieldKeys.MESSAGE.create("The user logged in elsewhere"));
                other.send(logout);
                other.close();
            }
        }
    }

    /** One frame of the channel: a 4-byte big-endian length, then the message's UTF-8 text. */
    static void writeFrame(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    static String readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("bad frame length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A session of a user whose sessions last a limited time: once it is over, the server ends it as expired. */
    private void expireLater(final Session session, final long length) {
        if (length <= 0) {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(length);
                if (m_sessions.contains(session)) {
                    BaseMessage logout = new BaseMessage(MessageConstants.LOGOUT);
                    logout.add(FieldKeys.COMMAND.create("expired"));
                    logout.add(FieldKeys.MESSAGE.create("The session has expired"));
                    session.send(logout);
                    session.close();
                }
            } catch (InterruptedException | IOException e) {
                // the session ended anyway
            }
        }, "BrokerageSession-expiry");
        t.setDaemon(true);
        t.start();
    }

    /** A client's port probe (app.net.MiscUrlsChecker) starts with "MMMM" instead of a frame. */
    private static boolean isProbe(BufferedInputStream in) throws IOException {
        in.mark(4);
        byte[] head = new byte[4];
        int n = 0;
        while (n < 4) {
            int r = in.read(head, n, 4 - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        in.reset();
        if (n == 4 && "MMMM".equals(new String(head, StandardCharsets.US_ASCII))) {
            in.skip(4);
            return true;
        }
        return false;
    }

    /** The probe's answer: "key=value" lines (no SSL on this server, and the help address), then the end. */
    private void answerProbe(DataOutputStream out) throws IOException {
        out.write(("ssl=0\nhelp=" + m_state.links("help").get(0).url + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** After the login: the session's feature switches (client id, feature flags), then its accounts. */
    private void sendSessionStart(Session session) throws IOException {
        session.send(featuresMessage(session));
        BaseMessage accounts = new BaseMessage(MessageConstants.ACCOUNTS);
        for (String a : m_state.accounts(session.user())) {
            accounts.add(FieldKeys.ACCOUNT.create(a));
        }
        for (String a : m_state.accounts(session.user())) {
            accounts.add(FieldKeys.HAS_MANUAL_ORDER_TIME_UI.create(m_state.requiresManualTime(a)));
        }
        session.send(accounts);
    }

    private BaseMessage featuresMessage(Session session) {
        String features = m_state.allowedFeatures();
        if (features != null && !features.startsWith("$")) { // an encoded value stays as it is
            BigInteger bits = new BigInteger(features);
            if (session.user() != null && m_login.isReadOnly(session.user())) {
                bits = bits.setBit(1);
            }
            if (session.user() != null) {
                bits = bits.or(BigInteger.valueOf(m_state.userFeatureBits(session.user())));
            }
            // past a long's bits the features go in the encoded form
            features = bits.bitLength() < 64 ? bits.toString() : "$" + Base64.getEncoder().encodeToString(bits.toByteArray());
        }
        BaseMessage m = new BaseMessage(MessageConstants.FEATURES);
        m.add(FieldKeys.ALLOWED_FEATURES.create(features));
        m.add(FieldKeys.CLIENT_ID.create(m_sessions.indexOf(session) + 1));
        m.add(FieldKeys.FEATURE_FLAGS.create(m_state.featureFlags()));
        return m;
    }

    // --- pushes --------------------------------------------------------------------------------

    /** Changes the feature switches and sends them to every connected client. */
    public void pushFeatures(String allowedFeatures) throws IOException {
        m_state.setAllowedFeatures(allowedFeatures);
        for (Session s : m_sessions) {
            s.send(featuresMessage(s));
        }
    }

    /**
     * Ends every session: with a redirect ("host:port") the clients move there once they have read
     * this message; without, they are logged out. The sockets are closed after the message.
     */
    public void pushLogout(String redirect) throws IOException {
        for (Session s : m_sessions) {
            BaseMessage logout = new BaseMessage(MessageConstants.LOGOUT);
            logout.add(FieldKeys.REDIRECT.create(redirect));
            logout.add(FieldKeys.LAST_MESSAGE_ID.create(s.sentCount() + 1));
            s.send(logout);
            if (redirect == null) {
                s.close();
            }
        }
    }

    // --- handlers ------------------------------------------------------------------------------

    private void onHeartbeat(Session s, FeatureUpdateMessage r) throws IOException {
        if (m_answerPings) {
            s.reply(r, new BaseMessage(MessageConstants.HEARTBEAT));
        }
    }

    /** One block per link of each type asked for, starting at LINK_TYPE. */
    private void onLinks(Session s, FeatureUpdateMessage r) throws IOException {
        BaseMessage reply = new BaseMessage(MessageConstants.LINKS);
        for (String type : r.getBlock().getAll(FieldKeys.LINK_TYPE.getKey())) {
            for (BrokerageState.Link l : m_state.links(type)) {
                reply.add(FieldKeys.LINK_TYPE.create(l.type));
                reply.add(FieldKeys.LINK_CAPTION.create(l.caption));
                reply.add(FieldKeys.LINK_URL.create(l.url));
                reply.add(FieldKeys.LINK_PROPS.create(l.props));
                reply.add(FieldKeys.LINK_KIND.create(l.kind));
                reply.add(FieldKeys.LINK_SUBTYPE.create(l.subtype));
            }
        }
        s.reply(r, reply);
    }

    private void onCommand(Session s, FeatureUpdateMessage r) throws IOException {
        String command = FieldKeys.COMMAND.get(r);
        if ("timezones".equals(command)) {
            BaseMessage reply = new BaseMessage(MessageConstants.SNAPSHOT_COMMAND);
            for (String tz : m_state.timezones()) {
                reply.add(FieldKeys.TIMEZONES.create(tz));
            }
            s.reply(r, reply);
        } else {
            s.error(r, "unknown command " + command);
        }
    }

    /** Keeps the event and acknowledges it ({"ok":1}); an event without payload gets {"ok":0}. */
    private void onTelemetry(Session s, FeatureUpdateMessage r) throws IOException {
        String json = FieldKeys.JSON_PAYLOAD.get(r);
        boolean ok = json != null && json.startsWith("{");
        if (ok) {
            m_state.addTelemetry(json);
        }
        BaseMessage reply = new BaseMessage(MessageConstants.TELEMETRY);
        reply.add(FieldKeys.TELEMETRY_RESULT.create("{\"ok\":" + (ok ? 1 : 0) + "}"));
        s.reply(r, reply);
    }

    private void onClientLogout(Session s, FeatureUpdateMessage r) {
        Integer minutes = FieldKeys.AUTOLOGOUT.get(r);
        if (minutes != null) {
            m_state.setAutologout(s.user(), minutes);
        }
    }

    /** A quote of a contract; a streaming request stays subscribed. */
    private void onMarketData(Session s, FeatureUpdateMessage r) throws IOException {
        BrokerageState.Contract c = m_state.contract(FieldKeys.CONID_EX.get(r));
        if (c == null) {
            s.error(r, "no such contract " + FieldKeys.CONID_EX.get(r));
            return;
        }
        synchronized (c) {
            if (!"snapshot".equals(FieldKeys.COMMAND.get(r)) && r.getRequestId() != null) {
                s.subscriptions().put(r.getRequestId(), c.conidEx);
            }
            s.reply(r, quote(c, s));
        }
        WatchlistHandler.of(this).onSubscribed(s, c);
    }

    /** The quote as a client sees it: its user's prices (BrokerageState.quoted), with the position its account holds in the contract (and its average cost). */
    static BaseMessage quote(BrokerageState.Contract c, Session s) {
        BaseMessage m = new BaseMessage(MessageConstants.SUBSCRIPTION);
        m.add(FieldKeys.CONID_EX.create(c.conidEx));
        for (Integer field : c.values.keySet()) {
            m.add(new messages.Field(field, s.state().quoted(c, field, s.user())));
        }
        double position = s.state().position(s.user(), s.account(), c.conidEx);
        // a contract not held reads "0" (the app offers no copy of it)
        m.add(new messages.Field(26, position != 0 ? BrokerageState.Contract.format(position) : "0"));
        if (position != 0) {
            m.add(new messages.Field(66, BrokerageState.Contract.format(s.state().avgPrice(s.user(), s.account(), c.conidEx))));
        }
        return m;
    }

    private void onSelectAccount(Session s, FeatureUpdateMessage r) throws IOException {
        String account = FieldKeys.ACCOUNT_ID.get(r);
        if (account != null && m_state.accounts(s.user()).contains(account)) {
            s.m_account = account;
            BaseMessage reply = new BaseMessage(MessageConstants.ACCOUNTS);
            reply.add(FieldKeys.ACCOUNT_ID.create(account));
            s.reply(r, reply);
            // the session's subscribed quotes carry the chosen account's positions now
            WatchlistHandler.of(this).pushPositions(s);
        } else {
            s.error(r, "no such account " + account);
        }
    }

    /** Runs the server on the port given (default 4000) until the process ends. */
    public static void main(String[] args) throws IOException, InterruptedException {
        BrokerageServer server = new BrokerageServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("BrokerageServer listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
