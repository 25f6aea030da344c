package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.fields.FieldKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the brokerage server's web-app channel ("wa", registered by BrokerageServer): the
 * login's request for the columns descriptor (columns.json, with the web apps' addresses: the news page's and the
 * fundamentals' on the pages' stand-in, WebPagesHandler), and the
 * web-app sessions. A session (ID) of a kind (KEY) subscribes ("SUB") and gets its page file
 * ("DL", the small pages kept in stubs/brokerage/pages), shakes hands ("HS"), sends the page's
 * messages ("IN") and signs off ("OFF"). The answers ("HS", "BT", "BC") are computed from the
 * server's state: its quotes, contracts, orders and positions, its scanners, the user's preset and
 * the table columns.
 */
public class WebAppHandler implements BrokerageServer.Handler {
    /** Where the web apps that are loaded by address live (their pages are not served here). */
    public static final String WEB_APPS = "https://webapps.example/";
    private static final Path PAGES = Paths.get("stubs", "brokerage", "pages");

    private final List<JSONObject> m_exercises = new CopyOnWriteArrayList<>();
    /** The contract of each order wheel and performance session (its handshake's CEX). */
    private final Map<String, String> m_contracts = new ConcurrentHashMap<>();
    private final BrokerageServer m_server;
    private long m_botMessages;

    public WebAppHandler(BrokerageServer server) {
        m_server = server;
    }

    @Override
    public void handle(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String id = FieldKeys.ID.get(r);
        String kind = FieldKeys.KEY.get(r);
        String text = FieldKeys.JSON_PAYLOAD.get(r);
        try {
            if (id == null) {
                if ("col".equals(kind)) {
                    reply(s, r, new JSONObject().put("T", "DL").put("P", new JSONObject().put("FL", new JSONArray()
                            .put(new JSONObject().put("FN", "columns.json").put("FV", "1").put("JD", columns().toString())))));
                } else {
                    s.error(r, "no web app session");
                }
                return;
            }
            if (text == null || text.isEmpty()) {
                return; // a session that loads its page by address: only registered
            }
            JSONObject m = new JSONObject(text);
            String type = m.optString("T");
            JSONObject p = m.optJSONObject("P");
            if ("SUB".equals(type)) {
                sendPages(s, id, p.optJSONArray("FL"));
            } else if ("HS".equals(type)) {
                push(s, id, "HS", new JSONObject());
                onHandshake(s, id, kind, p);
            } else if ("OFF".equals(type)) {
                m_contracts.remove(id);
            } else if ("IN".equals(type)) {
                if ("wl".equals(kind) && p != null && LIBRARY_ACTIONS.contains(p.optString("action"))) {
                    onLibrary(s, r, id, p.getString("action"), p.optJSONObject("data") != null ? p.getJSONObject("data") : new JSONObject());
                } else {
                    onInput(s, id, kind, p != null ? p : new JSONObject());
                }
            }
        } catch (JSONException e) {
            s.error(r, "malformed web app message: " + e.getMessage());
        }
    }

    /** The table columns the web apps know: key (the app's), id (the web apps'), name, the tables offering it. */
    private static final String[][] COLUMNS = {{"SYMBOL", "55", "Symbol", "watchlist"}, {"LAST", "31", "Last", "watchlist", "option_exercise"},
            {"CHANGE", "82", "Change", "watchlist"}, {"CHANGE_PERCENT", "83", "Change %", "watchlist"}, {"BID", "84", "Bid", "watchlist"},
            {"ASK", "86", "Ask", "watchlist"}, {"POSITION_SIZE", "76", "Position", "portfolio", "option_exercise"}, {"MARKET_VALUE", "77", "Mkt Value", "portfolio", "option_exercise"},
            {"UNREALIZED_PNL", "78", "Unrlzd P&L", "portfolio"}, {"DAILY_PNL", "79", "Daily P&L", "portfolio"},
            {"t.ac", "91", "Action", "trades"}, {"t.qt", "92", "Quantity", "trades"}, {"t.ap", "93", "Avg Price", "trades"},
            {"t.ex", "94", "Exchange", "trades"}, {"t.co", "95", "Commission", "trades"},
            {"EXPIRY", "96", "Expiry", "option_exercise"}};

    /** The columns descriptor: the columns' ids and the web apps' addresses. */
    private JSONObject columns() throws JSONException {
        JSONArray columns = new JSONArray();
        for (String[] c : COLUMNS) {
            columns.put(new JSONObject().put("key", c[0]).put("id", c[1]).put("name", c[2]).put("tables", new JSONArray(Arrays.asList(c).subList(3, c.length))));
        }
        return new JSONObject().put("columns", columns).put("webapps", new JSONArray()
                .put(new JSONObject().put("type", "home").put("url", WEB_APPS + "home").put("sso", false))
                .put(new JSONObject().put("type", "news-reader").put("url", m_server.pages().server().url() + "/news/?conid={conid}&id={newsId}").put("sso", true))
                .put(new JSONObject().put("type", "fundamentals").put("url", m_server.pages().server().url() + "/fundamentals/{conid}/").put("sso", true)));
    }

    /** "DL" with each page asked for: its version, and its text unless the app has that version. */
    private void sendPages(BrokerageServer.Session s, String id, JSONArray wanted) throws JSONException, IOException {
        JSONArray files = new JSONArray();
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
            JSONObject f = wanted.getJSONObject(i);
            String name = f.getString("FN");
            byte[] page;
            try {
                page = Files.readAllBytes(PAGES.resolve(name));
            } catch (IOException e) {
                continue;
            }
            String version = Integer.toHexString(java.util.Arrays.hashCode(page));
            JSONObject file = new JSONObject().put("FN", name).put("FV", version);
            if (!version.equals(f.optString("FV"))) {
                file.put("FD", Base64.getEncoder().encodeToString(page));
            }
            files.put(file);
        }
        push(s, id, "DL", new JSONObject().put("FL", files));
    }

    private void onHandshake(BrokerageServer.Session s, String id, String kind, JSONObject p) throws JSONException, IOException {
        if ("ts".equals(kind)) {
            push(s, id, "BT", presets(s));
        } else if ("sw".equals(kind) && s.state().contract(p.optString("CEX", null)) != null) {
            BrokerageState.Contract c = s.state().contract(p.getString("CEX"));
            m_contracts.put(id, c.conidEx);
            push(s, id, "BT", new JSONObject().put("action", "contract").put("data", quote(s, c).put("preset", presets(s).get("data"))));
            push(s, id, "BC", workingOrders(s, c.conidEx));
        } else if ("cmb".equals(kind) && p.optJSONObject("CMB") != null) {
            // the web combo: the underlying's contracts of the sec type asked for (UCO: its conid, STY)
            JSONObject cmb = p.getJSONObject("CMB");
            JSONArray contracts = new JSONArray();
            for (BrokerageState.Contract c : s.state().contracts()) {
                if (cmb.optString("UCO").equals(c.underlying) && cmb.optString("STY").equals(c.values.get(20))) {
                    contracts.put(quote(s, c).put("description", c.values.get(21)));
                }
            }
            push(s, id, "BT", new JSONObject().put("action", "chain").put("data", new JSONObject().put("symbol", cmb.optString("SMB"))
                    .put("secType", cmb.optString("STY")).put("contracts", contracts)));
        } else if ("bot".equals(kind) && s.state().contract(p.optString("CEX", null)) != null) {
            // the assistant opened about a contract (CEX) tells its price first
            BrokerageState.Contract c = s.state().contract(p.getString("CEX"));
            push(s, id, "BT", new JSONObject().put("MID", Long.toString(++m_botMessages)).put("CT", new JSONObject().put("text", c.values.get(1)
                    + " last " + s.state().quoted(c, 2, s.user()) + ", bid " + s.state().quoted(c, 3, s.user()) + ", ask " + s.state().quoted(c, 4, s.user()))));
        } else if ("mf".equals(kind) && s.state().contract(p.optString("CEX", null)) != null) {
            // a fund's section: its name and price (net asset value)
            BrokerageState.Contract c = s.state().contract(p.getString("CEX"));
            push(s, id, "BT", new JSONObject().put("action", "fund").put("data", quote(s, c).put("name", c.values.get(21))));
        } else if ("perf".equals(kind) && s.state().contract(p.optString("CEX", null)) != null) {
            // a contract's performance for the quantity asked for (PRF.QTY, negative for a sell)
            m_contracts.put(id, p.getString("CEX"));
            push(s, id, "BT", performance(s, m_contracts.get(id), p.optJSONObject("PRF") != null ? p.getJSONObject("PRF").optDouble("QTY", 0) : 0));
        } else if ("cal".equals(kind) && s.state().contract(p.optString("CEX", null)) != null) {
            // the contract's events: its own expiry and those of its derivatives
            BrokerageState.Contract c = s.state().contract(p.getString("CEX"));
            JSONArray events = new JSONArray();
            for (BrokerageState.Contract d : s.state().contracts()) {
                long expiry = ChartHandler.expiry(d);
                if ((d == c || c.values.get(19).equals(d.underlying)) && expiry > 0) {
                    String date = java.time.Instant.ofEpochMilli(expiry).atZone(java.time.ZoneOffset.UTC).toLocalDate().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
                    events.put(new JSONObject().put("id", Long.parseLong(d.values.get(19))).put("title", d.values.get(1) + " " + d.values.get(21) + " expires")
                            .put("start", date).put("end", date));
                }
            }
            push(s, id, "BT", new JSONObject().put("action", "events").put("data", new JSONObject().put("symbol", c.values.get(1)).put("events", events)));
        } else if ("col".equals(kind) && p.optJSONObject("CLM") != null) {
            // the column chooser: the table's columns, the ones shown first
            JSONObject clm = p.getJSONObject("CLM");
            JSONArray available = new JSONArray();
            for (int i = 0; i < columns().getJSONArray("columns").length(); i++) {
                JSONObject c = columns().getJSONArray("columns").getJSONObject(i);
                if (c.getJSONArray("tables").toString().contains("\"" + clm.optString("TBL") + "\"")) {
                    available.put(new JSONObject().put("id", c.get("id")).put("name", c.get("name")));
                }
            }
            push(s, id, "BT", new JSONObject().put("action", "columns").put("data", new JSONObject().put("table", clm.optString("TBL"))
                    .put("selected", clm.optJSONArray("SLC")).put("available", available)));
        } else if ("wl".equals(kind)) {
            // the library: of scanners when the page asks for them (SC), else of watchlists
            boolean scanners = p.optJSONObject("WL") != null && p.getJSONObject("WL").has("SC");
            JSONArray items = new JSONArray();
            if (scanners) {
                for (Map.Entry<String, String[]> e : ScannersHandler.serverScanners().entrySet()) {
                    items.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()[0]).put("read_only", true));
                }
            } else {
                for (String[] list : libraryLists(s.state())) {
                    items.put(new JSONObject().put("id", list[0]).put("name", list[1]).put("read_only", true));
                }
            }
            push(s, id, "BT", new JSONObject().put("action", "library").put("data", new JSONObject().put("kind", scanners ? "scanners" : "watchlists").put("items", items)));
            push(s, id, "BT", mine(s));
        } else if ("oe".equals(kind)) {
            // the options the chosen account holds: the one asked for (by its conid, with or without its exchange), else all
            String account = s.account();
            BrokerageState.Contract asked = s.state().contract(p.optString("CEX", null));
            JSONArray options = new JSONArray();
            for (BrokerageState.Contract c : s.state().contracts()) {
                double held = s.state().position(s.user(), account, c.conidEx);
                if ("OPT".equals(c.values.get(20)) && held > 0 && (!p.has("CEX") || c == asked)) {
                    options.put(quote(s, c).put("description", c.values.get(1) + " " + c.values.get(21)).put("position", held));
                }
            }
            push(s, id, "BT", new JSONObject().put("action", "options").put("data", new JSONObject().put("options", options).put("account", account)));
        }
    }

    private void onInput(BrokerageServer.Session s, String id, String kind, JSONObject p) throws JSONException, IOException {
        JSONObject data = p.optJSONObject("data") != null ? p.getJSONObject("data") : new JSONObject();
        if ("hp".equals(kind) && "get_quote".equals(p.optString("action"))) {
            push(s, id, "BT", new JSONObject().put("action", "get_quote").put("data", quotes(s, data)));
        } else if ("perf".equals(kind) && "quantity_change".equals(data.optString("user_action")) && m_contracts.containsKey(id)) {
            push(s, id, "BT", performance(s, m_contracts.get(id), data.getJSONObject("context").getDouble("quantity")));
        } else if ("bot".equals(kind)) {
            push(s, id, "BT", new JSONObject().put("MID", Long.toString(++m_botMessages)).put("CT", new JSONObject().put("text", answer(s, p.optString("text")))));
        } else if ("ts".equals(kind) && "save_preset".equals(data.optString("action"))) {
            JSONObject change = data.getJSONObject("data");
            JSONObject preset = presets(s).getJSONObject("data");
            for (java.util.Iterator<String> it = change.keys(); it.hasNext(); ) {
                String k = it.next();
                preset.put(k, change.get(k));
            }
            s.state().setPreset(s.user(), preset.toString());
            push(s, id, "BT", presets(s));
        } else if ("sw".equals(kind) && "place_order".equals(data.optString("action")) && m_contracts.containsKey(id)) {
            JSONObject order = data.getJSONObject("data");
            String side = order.optString("side", "B");
            double quantity = order.optDouble("quantity");
            if (!(quantity > 0) || !("B".equals(side) || "S".equals(side))) {
                push(s, id, "BT", new JSONObject().put("action", "order_result").put("data", new JSONObject().put("error", "The quantity must be greater than zero")));
                return;
            }
            BrokerageState.Order o = s.state().addOrder(s.account(), m_contracts.get(id), side.charAt(0), quantity, order.optDouble("price", 0));
            o.type = order.optString("orderType", "LMT");
            push(s, id, "BT", new JSONObject().put("action", "order_result").put("data", new JSONObject().put("orderId", o.id).put("status", o.status)));
            push(s, id, "BC", workingOrders(s, o.conidEx));
        } else if ("wl".equals(kind) && "add_watchlist".equals(p.optString("action"))) {
            // the library's list becomes one of the user's cloud lists (read-only), which the app adds as a page
            for (String[] list : libraryLists(s.state())) {
                if (list[0].equals(data.optString("id"))) {
                    WatchlistHandler.of(m_server).addList(s.user(), new WatchlistHandler.Watchlist(list[0], list[1], true, list[2].split(",")));
                    push(s, id, "BT", new JSONObject().put("action", "add_watchlist").put("data", new JSONObject().put("requestID", data.optString("requestID"))
                            .put("watchlist", new JSONObject().put("id", list[0]).put("name", list[1]).put("read_only", true))));
                }
            }
        } else if ("wl".equals(kind) && "add_scanner".equals(p.optString("action"))) {
            String[] scanner = ScannersHandler.serverScanners().get(data.optString("id"));
            if (scanner != null) {
                push(s, id, "BT", new JSONObject().put("action", "add_scanner").put("data", new JSONObject().put("requestID", data.optString("requestID"))
                        .put("scanner", new JSONObject().put("id", data.getString("id")).put("name", scanner[0]).put("read_only", true))));
            }
        } else if ("oe".equals(kind) && "exercise".equals(data.optString("action"))) {
            JSONObject order = data.getJSONObject("data");
            String account = s.account();
            BrokerageState.Contract c = s.state().contract(order.getString("conidEx"));
            int quantity = order.optInt("quantity");
            if (c == null || !"OPT".equals(c.values.get(20)) || quantity <= 0 || quantity > s.state().position(s.user(), account, c.conidEx)) {
                push(s, id, "BT", new JSONObject().put("action", "exercise_result").put("data", new JSONObject().put("error", "nothing to exercise")));
                return;
            }
            JSONObject exercise = new JSONObject().put("conidEx", c.conidEx).put("quantity", quantity)
                    .put("lapse", order.optBoolean("lapse")).put("account", account).put("status", "Submitted");
            m_exercises.add(exercise);
            push(s, id, "BT", new JSONObject().put("action", "exercise_result").put("data", exercise));
        }
    }

    private static final List<String> LIBRARY_ACTIONS = java.util.Arrays.asList("delete", "get_scanner", "rename_watchlist", "rename_scanner",
            "save_watchlist", "save_scanner");

    /**
     * The library page's actions on the user's own lists and scanners: delete (its reply answers the app's bulk delete),
     * get a scanner's parameters, rename (a read-only one is refused with a prompt, whose message the app marks read),
     * save a copy under a new name (the app adds it as a page); the page then gets the user's lists again.
     */
    private void onLibrary(BrokerageServer.Session s, FeatureUpdateMessage r, String id, String action, JSONObject data) throws JSONException, IOException {
        WatchlistHandler lists = WatchlistHandler.of(m_server);
        Map<String, String[]> scanners = m_server.scanners().scanners(s.user());
        String item = data.optString("id");
        String type = action.endsWith("_scanner") || "scanner".equals(data.optString("type")) ? "scanner" : "watchlist";
        boolean isScanner = "scanner".equals(type);
        WatchlistHandler.Watchlist list = null;
        for (WatchlistHandler.Watchlist w : lists.lists(s.user())) {
            list = w.id.equals(item) ? w : list;
        }
        String[] scanner = scanners.containsKey(item) ? scanners.get(item) : ScannersHandler.serverScanners().get(item);
        if ("delete".equals(action)) {
            if (isScanner) {
                scanners.remove(item);
                m_server.scanners().open(s.user()).remove(item);
            } else {
                lists.remove(s.user(), item);
            }
            reply(s, r, new JSONObject().put("T", "BT").put("P", new JSONObject().put("action", "delete").put("data", data)));
        } else if (isScanner ? scanner == null : list == null) {
            return;
        } else if ("get_scanner".equals(action)) {
            push(s, id, "BT", new JSONObject().put("action", "get_scanner").put("data", new JSONObject().put("id", item).put("name", scanner[0])
                    .put("params", new JSONObject(scanner[1]))));
        } else if (action.startsWith("rename_") && (isScanner ? ScannersHandler.serverScanners().containsKey(item) : list.readOnly)) {
            push(s, id, "PR", new JSONObject().put("action", "prompt").put("data", new JSONObject().put("title", "Rename")
                    .put("text", (isScanner ? scanner[0] : list.name) + " is read-only: it keeps its name")
                    .put("message_ids", new JSONArray().put(java.util.UUID.randomUUID().toString()))
                    .put("user_actions", new JSONArray().put(new JSONObject().put("id", "ok").put("text", "OK")))));
            return;
        } else if (action.startsWith("rename_")) {
            if (isScanner) {
                scanner[0] = data.getString("name");
            } else {
                list.name = data.getString("name");
            }
            push(s, id, "BT", new JSONObject().put("action", "context").put("data", new JSONObject().put("updated_" + type,
                    new JSONObject().put("id", item).put("name", data.getString("name")))));
        } else {
            String copy;
            if (isScanner) {
                int n = scanners.size() + 1;
                while (scanners.containsKey("s" + n)) {
                    n++;
                }
                copy = "s" + n;
                scanners.put(copy, new String[]{data.getString("name"), scanner[1]});
            } else {
                copy = lists.create(s.user(), data.getString("name"), list.rows).id;
            }
            push(s, id, "BT", new JSONObject().put("action", "add_" + type).put("data", new JSONObject().put("requestID", data.optString("requestID"))
                    .put(type, new JSONObject().put("id", copy).put("name", data.getString("name")).put("read_only", false))));
        }
        push(s, id, "BT", mine(s));
    }

    /** "mine": the user's own lists and scanners, and whether the app has them open as pages. */
    private JSONObject mine(BrokerageServer.Session s) throws JSONException {
        JSONArray watchlists = new JSONArray();
        for (WatchlistHandler.Watchlist w : WatchlistHandler.of(m_server).lists(s.user())) {
            // every list of the user's cloud storage is one of the app's pages (the app closes a list by removing it)
            watchlists.put(new JSONObject().put("id", w.id).put("name", w.name).put("read_only", w.readOnly).put("is_open", true));
        }
        JSONArray scanners = new JSONArray();
        synchronized (m_server.scanners().scanners(s.user())) {
            for (Map.Entry<String, String[]> e : m_server.scanners().scanners(s.user()).entrySet()) {
                scanners.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()[0])
                        .put("read_only", ScannersHandler.serverScanners().containsKey(e.getKey())).put("is_open", m_server.scanners().open(s.user()).contains(e.getKey())));
            }
        }
        return new JSONObject().put("action", "mine").put("data", new JSONObject().put("watchlists", watchlists).put("scanners", scanners));
    }

    /** The exercises (and lapses) the users asked for, oldest first. */
    public List<JSONObject> exercises() {
        return m_exercises;
    }

    /** The quotes of the contracts asked for ("conidEx": one or an array). */
    private static JSONObject quotes(BrokerageServer.Session s, JSONObject data) throws JSONException {
        JSONArray asked = data != null ? data.optJSONArray("conidEx") : null;
        if (asked == null && data != null && data.has("conidEx")) {
            asked = new JSONArray().put(data.getString("conidEx"));
        }
        JSONArray quotes = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            BrokerageState.Contract c = s.state().contract(asked.getString(i));
            if (c != null) {
                quotes.put(quote(s, c));
            }
        }
        return new JSONObject().put("quotes", quotes);
    }

    /** The contract's quote as the session's user is quoted it (BrokerageState.quoted). */
    private static JSONObject quote(BrokerageServer.Session s, BrokerageState.Contract c) throws JSONException {
        return new JSONObject().put("conidEx", c.conidEx).put("symbol", c.values.get(1)).put("last", s.state().quoted(c, 2, s.user()))
                .put("bid", s.state().quoted(c, 3, s.user())).put("ask", s.state().quoted(c, 4, s.user())).put("change", s.state().quoted(c, 7, s.user()));
    }

    /** The assistant's answer: the quote of each symbol the text names, else how to ask. */
    private String answer(BrokerageServer.Session s, String text) {
        StringBuilder b = new StringBuilder();
        for (BrokerageState.Contract c : s.state().contracts()) {
            String symbol = c.values.get(1);
            if (text != null && text.toUpperCase(java.util.Locale.US).contains(symbol)) {
                b.append(b.length() > 0 ? "; " : "").append(symbol).append(" last ").append(s.state().quoted(c, 2, s.user()))
                        .append(", bid ").append(s.state().quoted(c, 3, s.user())).append(", ask ").append(s.state().quoted(c, 4, s.user()));
            }
        }
        return b.length() > 0 ? b.toString() : "Hello " + s.user() + ", name a symbol and I tell you its price.";
    }

    /** The watchlist library: id, name and rows (conidEx, comma separated) of lists made of the contracts held. */
    private static List<String[]> libraryLists(BrokerageState state) {
        StringBuilder stocks = new StringBuilder();
        StringBuilder currencies = new StringBuilder();
        for (BrokerageState.Contract c : state.contracts()) {
            StringBuilder b = "STK".equals(c.values.get(20)) ? stocks : "CASH".equals(c.values.get(20)) ? currencies : null;
            if (b != null) {
                b.append(b.length() > 0 ? "," : "").append(c.conidEx);
            }
        }
        return java.util.Arrays.asList(new String[]{"lib_stk", "US Stocks", stocks.toString()}, new String[]{"lib_cash", "Currencies", currencies.toString()});
    }

    /**
     * "performance": what an order of the quantity (negative: a sell) in the contract makes of the selected account's
     * position: its value at the last price, the position held and after it, and what a 1% price move gives on it.
     */
    private static JSONObject performance(BrokerageServer.Session s, String conidEx, double quantity) throws JSONException {
        BrokerageState.Contract c = s.state().contract(conidEx);
        double last = Double.parseDouble(c.values.get(2));
        double held = s.state().position(s.user(), s.account(), c.conidEx);
        return new JSONObject().put("action", "performance").put("data", new JSONObject().put("symbol", c.values.get(1)).put("quantity", quantity)
                .put("last", s.state().quoted(c, 2, s.user())).put("value", format(quantity * last * c.multiplier())).put("position", held).put("after", held + quantity)
                .put("move", format((held + quantity) * last * c.multiplier() / 100)));
    }

    private static String format(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }

    /** "contract_data": how many of the chosen account's orders for the contract are working. */
    private static JSONObject workingOrders(BrokerageServer.Session s, String conidEx) throws JSONException {
        String account = s.account();
        int working = 0;
        for (BrokerageState.Order o : s.state().orders()) {
            if (o.account.equals(account) && o.conidEx.equals(conidEx) && ("Submitted".equals(o.status) || "PreSubmitted".equals(o.status))) {
                working++;
            }
        }
        return new JSONObject().put("action", "contract_data").put("data", new JSONObject().put("working_qty", Integer.toString(working)));
    }

    /** The user's order preset (the one the order entry starts from). */
    private static JSONObject presets(BrokerageServer.Session s) throws JSONException {
        String preset = s.state().preset(s.user());
        return new JSONObject().put("action", "presets").put("data", preset != null ? new JSONObject(preset) : new JSONObject());
    }

    private static void push(BrokerageServer.Session s, String id, String type, JSONObject payload) throws JSONException, IOException {
        BaseMessage m = new BaseMessage(MessageConstants.WEB_APP);
        m.add(FieldKeys.ID.create(id));
        m.add(FieldKeys.JSON_PAYLOAD.create(new JSONObject().put("T", type).put("P", payload).toString()));
        s.send(m);
    }

    private static void reply(BrokerageServer.Session s, FeatureUpdateMessage r, JSONObject payload) throws IOException {
        BaseMessage m = new BaseMessage(MessageConstants.WEB_APP);
        m.add(FieldKeys.JSON_PAYLOAD.create(payload.toString()));
        s.reply(r, m);
    }
}
