package stubs.brokerage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the brokerage server's data (part of BrokerageServer): what it knows and what the
 * app has done, kept in memory only. Users' accounts, a small set of contracts with prices, the
 * orders the app places, their executions and the positions they make, the links it hands out by
 * type, the time zones, the feature switches of sessions and the telemetry the app sent.
 */
public class BrokerageState {

    /** A contract the server has prices for; values keyed by columns.ColumnIds numbers. */
    public static class Contract {
        public final String conidEx;
        public final Map<Integer, String> values = new ConcurrentHashMap<Integer, String>();
        /** The factor between its quoted and traded price, which its order rules carry (1: none). */
        public int priceMagnifier = 1;
        /** The conid of the contract this one derives from (a future's or option's); null for a listed one. */
        public String underlying;
        /** A combo's legs with their ratios; null for a single contract. */
        public Map<Contract, Integer> legs;

        public Contract(String conidEx, String symbol, String description, String secType, String exchange, double bid, double ask, double last, double close) {
            this.conidEx = conidEx;
            values.put(1, symbol);
            values.put(21, description);
            values.put(20, secType);
            values.put(15, exchange);
            values.put(19, conidEx.substring(0, conidEx.indexOf('@')));
            values.put(22, "CASH".equals(secType) ? symbol.substring(4) : "USD"); // a currency pair's: its second currency
            // the reference id tells whether the order wheel trades it (":1": stocks)
            values.put(24, values.get(19) + ("STK".equals(secType) ? ":1" : ":0"));
            values.put(27, "1"); // the user may trade it
            setPrices(bid, ask, last, close);
        }

        /** What one unit of the price is worth: 100 for an option, 50 for ES's futures and their options, a combo's its first leg's, else 1. */
        public double multiplier() {
            String type = values.get(20);
            return legs != null ? legs.keySet().iterator().next().multiplier() : "OPT".equals(type) ? 100 : "FUT".equals(type) || "FOP".equals(type) ? 50 : 1;
        }

        /** The quantity traded on each day the server ran, oldest first. */
        private final Map<java.time.LocalDate, Double> m_volumes = new LinkedHashMap<java.time.LocalDate, Double>();
        /** Each trade since the server started: its time (ms), quantity and price. */
        private final List<double[]> m_trades = new ArrayList<double[]>();
        /** The day of the high and low, and they: from the prior close (where the day opens) and the day's last prices. */
        private java.time.LocalDate m_day;
        private double m_high;
        private double m_low;

        /** Sets the quote; change, the day's high and low and sizes follow from it, and a new last price is a trade of the last size. */
        public synchronized void setPrices(double bid, double ask, double last, double close) {
            boolean traded = !price(last).equals(values.get(2));
            values.put(3, price(bid));
            values.put(4, price(ask));
            values.put(13, price(close));
            values.put(12, price(close));
            values.put(76, price(close)); // the prior close
            values.put(16, price((bid + ask) / 2));
            values.put(5, "100");
            values.put(6, "100");
            values.put(14, "100");
            values.putIfAbsent(56, price(Math.max(last, close) * 1.2)); // 52-week high and low
            values.putIfAbsent(57, price(Math.min(last, close) * 0.8));
            values.putIfAbsent(25, "L");
            values.putIfAbsent(36, "L"); // its market data type: live (a delayed one's is set apart)
            if (traded) {
                trade(100, last);
            } else {
                setLast(last);
            }
        }

        /** The last price, its change from the close and the day's high and low. */
        private void setLast(double last) {
            double close = Double.parseDouble(values.get(13));
            values.put(2, price(last));
            values.put(7, price(last - close));
            values.put(8, format(close != 0 ? (last - close) * 100 / Math.abs(close) : 0) + "%");
            if (!java.time.LocalDate.now().equals(m_day)) {
                m_day = java.time.LocalDate.now();
                m_high = close;
                m_low = close;
            }
            m_high = Math.max(m_high, last);
            m_low = Math.min(m_low, last);
            values.put(10, price(m_high));
            values.put(11, price(m_low));
            yields();
        }

        /** A bond's (one with a maturity, field 80) yields to maturity at its last, bid and ask prices (33 to 35), from the prices as they are now. */
        private void yields() {
            if (values.get(80) == null) {
                return;
            }
            double coupon = Double.parseDouble(values.get(77).replace("%", ""));
            double years = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), java.time.LocalDate.parse(values.get(80))) / 365.25;
            int[] fields = {33, 34, 35};
            int[] prices = {2, 3, 4};
            for (int i = 0; i < fields.length; i++) {
                // the usual approximation of the yield to maturity: the coupon and the gain to par a year, over the mean of price and par
                double price = Double.parseDouble(values.get(prices[i]));
                values.put(fields[i], format((coupon + (100 - price) / years) * 100 / ((100 + price) / 2)) + "%");
            }
        }

        /** A trade (a tick's or a fill's) at its price, the new last price: the day's volume grows by its quantity; the average volume is the days' mean. */
        public synchronized void trade(double quantity, double price) {
            m_trades.add(new double[]{System.currentTimeMillis(), Math.abs(quantity), price});
            setLast(price);
            double day = m_volumes.merge(java.time.LocalDate.now(), Math.abs(quantity), Double::sum);
            values.put(9, String.format(java.util.Locale.US, "%.0f", day));
            values.put(55, String.format(java.util.Locale.US, "%.0f", m_volumes.values().stream().mapToDouble(Double::doubleValue).average().orElse(0)));
        }

        /** The quantity traded from one time (ms) up to another. */
        public synchronized double volume(long from, long to) {
            double sum = 0;
            for (double[] t : m_trades) {
                sum += t[0] >= from && t[0] < to ? t[1] : 0;
            }
            return sum;
        }

        /** Open, high, low and close of the trades from one time (ms) up to another, opening at the price before them; null before the first trade. */
        public synchronized double[] prices(long from, long to) {
            double[] bar = null;
            for (double[] t : m_trades) {
                if (t[0] >= to) {
                    break;
                }
                if (bar == null || t[0] < from) {
                    bar = new double[]{t[2], t[2], t[2], t[2]};
                } else {
                    bar[1] = Math.max(bar[1], t[2]);
                    bar[2] = Math.min(bar[2], t[2]);
                    bar[3] = t[2];
                }
            }
            return bar;
        }

        public double last() {
            return Double.parseDouble(values.get(2));
        }

        static String format(double v) {
            return String.format(java.util.Locale.US, "%.2f", v);
        }

        /** The decimals a user is quoted its prices to: a currency pair's four, five while his FX precision ("fxp") is on; another's two. */
        public int decimals(boolean fxp) {
            return !"CASH".equals(values.get(20)) ? 2 : fxp ? 5 : 4;
        }

        /** A price as a user is quoted it (decimals). */
        public String price(double v, boolean fxp) {
            return String.format(java.util.Locale.US, "%." + decimals(fxp) + "f", v);
        }

        /** A price as kept (and an order's): a currency pair's keeps its decimals (up to five), another's has two. */
        String price(double v) {
            if (!"CASH".equals(values.get(20))) {
                return format(v);
            }
            java.math.BigDecimal d = java.math.BigDecimal.valueOf(v).setScale(5, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
            return d.setScale(Math.max(2, d.scale())).toPlainString();
        }
    }

    /** An order the app placed: what it asks for, and how far it got. */
    public static class Order {
        public final long id;
        public final String account;
        public final String conidEx;
        public final char side;
        public volatile double quantity;
        public volatile double price;
        public volatile String type = "LMT";
        public volatile double auxPrice;
        public volatile String tif = "DAY";
        /** Whether the order may work outside regular trading hours, as the request sent it (null: not sent). */
        public volatile Boolean outsideRth;
        /** Where the order is routed, as the request named it (null: not named). */
        public volatile String exchange;
        /** A trailing order's amount and its unit ("amt" or "%"); a relative order's offset (a fraction). */
        public volatile Double trailingAmount;
        public volatile String trailingUnit;
        public volatile Double offsetPercent;
        public volatile Long parentId;
        public volatile String status = "Submitted";
        public volatile double filled;
        public volatile double avgPrice;
        public volatile Long manualCancelTime;
        public volatile String ocaGroup;
        /** The muni compliance data the order came with (what its bond's order rules carried); null without. */
        public volatile String muniCompliance;

        Order(long id, String account, String conidEx, char side, double quantity, double price) {
            this.id = id;
            this.account = account;
            this.conidEx = conidEx;
            this.side = side;
            this.quantity = quantity;
            this.price = price;
        }
    }

    /** A fill of an order. */
    public static class Execution {
        public final String id;
        public final Order order;
        public final double price;
        public final long time;

        Execution(String id, Order order, double price, long time) {
            this.id = id;
            this.order = order;
            this.price = price;
            this.time = time;
        }
    }

    /** A link the server hands out: its type (what the app asks for) and its parts. */
    public static class Link {
        public final String type;
        public final String caption;
        public final String url;
        public final String props;
        public final int kind;
        public final String subtype;

        public Link(String type, String caption, String url, String props, int kind, String subtype) {
            this.type = type;
            this.caption = caption;
            this.url = url;
            this.props = props;
            this.kind = kind;
            this.subtype = subtype;
        }
    }

    private final Map<String, List<String>> m_accounts = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, Contract> m_contracts = new LinkedHashMap<String, Contract>();
    private final List<Execution> m_executions = new CopyOnWriteArrayList<Execution>();
    private final List<Order> m_orders = new CopyOnWriteArrayList<Order>();
    private final Map<String, Double> m_positions = new ConcurrentHashMap<String, Double>();
    private final Map<String, Double> m_costs = new ConcurrentHashMap<String, Double>();
    private final Map<String, Double> m_cash = new ConcurrentHashMap<String, Double>();
    private final java.util.concurrent.atomic.AtomicLong m_ids = new java.util.concurrent.atomic.AtomicLong(1000);
    private final List<Link> m_links = new CopyOnWriteArrayList<Link>();
    private final List<String> m_timezones = new CopyOnWriteArrayList<String>();
    private final List<String> m_telemetry = new CopyOnWriteArrayList<String>();
    private final Map<String, Integer> m_autologout = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Long> m_userFeatures = new ConcurrentHashMap<String, Long>();
    private final Map<String, String> m_presets = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, String>> m_settings = new ConcurrentHashMap<String, Map<String, String>>();
    private volatile String m_allowedFeatures;
    private final String m_featureFlags = "LOGIN_TELEMETRY=1";

    public BrokerageState() {
        m_accounts.put("alice", new ArrayList<String>(Arrays.asList("U1000001")));
        m_accounts.put("bob", new ArrayList<String>(Arrays.asList("U2000001", "U2000002")));
        m_accounts.put("demo", new ArrayList<String>(Arrays.asList("DU0000001")));
        m_accounts.put("ruth", new ArrayList<String>(Arrays.asList("U5200001")));
        addContract(new Contract("1001@SMART", "ALPHA", "Alpha Industries", "STK", "SMART", 99.95, 100.05, 100.00, 98.50));
        addContract(new Contract("1002@SMART", "BETA", "Beta Foods", "STK", "SMART", 49.98, 50.02, 50.00, 51.00));
        addContract(new Contract("1003@SMART", "GAMMA", "Gamma Energy", "STK", "SMART", 24.99, 25.01, 25.00, 25.00));
        contract("1003@SMART").priceMagnifier = 100; // a price rule: its ticket warns of it
        addContract(new Contract("2001@IDEALPRO", "EUR.USD", "European Euro", "CASH", "IDEALPRO", 1.08, 1.09, 1.085, 1.08));
        addContract(new Contract("5001@FUNDSERV", "OMEGA", "Omega Growth Fund", "FUND", "FUNDSERV", 12.34, 12.34, 12.34, 12.30));
        m_presets.put("alice", "{\"OT\":\"LMT\",\"QTY\":\"25\",\"TIF\":\"GTC\",\"ORTH\":true}");
        addContract(new Contract("3000@CME", "ES", "E-mini S&P 500", "IND", "CME", 5000, 5000.5, 5000.25, 4990));
        addDerivative("3000", new Contract("3001@CME", "ES", "MAR 20 '26", "FUT", "CME", 5010, 5010.5, 5010.25, 5000));
        addDerivative("3000", new Contract("3002@CME", "ES", "JUN 18 '26", "FUT", "CME", 5060, 5060.5, 5060.25, 5050));
        addDerivative("3000", new Contract("3003@CME", "ES", "SEP 18 '26", "FUT", "CME", 5110, 5110.5, 5110.25, 5100));
        addDerivative("3000", new Contract("3004@CME", "ES", "MAR 20 '26 5000 Call", "FOP", "CME", 80, 81, 80.5, 79));
        addContract(bond("6001@SMART", "NAUT", "Nautilus Shipping 4.5% 2031", 4.5, 2, java.time.LocalDate.of(2031, 6, 15), 97.8, 98.2, 98.0, 97.5));
        // KEEL matures near NAUT (their order rules list each other as comparable bonds); ORCA near no other bond
        addContract(bond("6002@SMART", "KEEL", "Keel Harbour Authority 4.25% 2032", 4.25, 2, java.time.LocalDate.of(2032, 3, 1), 98.6, 99.0, 98.8, 98.4));
        addContract(bond("6003@SMART", "ORCA", "Orca Rail 6% 2045", 6, 1, java.time.LocalDate.of(2045, 9, 1), 103.1, 103.6, 103.4, 103.0));
        addDerivative("1001", new Contract("4001@SMART", "ALPHA", "MAR 20 '26 100 Call", "OPT", "SMART", 4.9, 5.1, 5.0, 4.8));
        addDerivative("1001", new Contract("4002@SMART", "ALPHA", "MAR 20 '26 105 Call", "OPT", "SMART", 2.4, 2.6, 2.5, 2.3));
        addDerivative("1001", new Contract("4003@SMART", "ALPHA", "MAR 20 '26 95 Put", "OPT", "SMART", 1.9, 2.1, 2.0, 2.2));
        m_links.add(new Link("help", "User guide", "https://help.example/guide", "", 0, "guide"));
        m_links.add(new Link("help", "Contact", "https://help.example/contact", "", 0, "contact"));
        m_links.add(new Link("account", "Account management", "appaction://AM.LOGIN", "W", 1, "account"));
        m_links.add(new Link("mobile_tour", "Tour", "https://help.example/tour", "", 0, "tour"));
        m_links.add(new Link("rest_telemetry", "Telemetry", "https://telemetry.example/add", "", 0, "telemetry"));
        m_timezones.addAll(Arrays.asList("America/New_York", "America/Chicago", "Europe/London", "Europe/Zurich", "Asia/Hong_Kong", "Asia/Tokyo"));
        // telemetry, ccp watchlists, option exercise, news, company search, notifications, type-ahead search ... (bits of
        // app.control.AllowedFeatures); the assistant and the tax optimizer (38, 76); the currency conversion (66); bond and
        // fund data (54); delayed data where there is no live data, and its snapshots (19)
        m_allowedFeatures = BigInteger.valueOf((1L << 53) | (1L << 6) | (1L << 46) | (1L << 10) | (1L << 39) | (1L << 44) | (1L << 18) | (1L << 38) | (1L << 54) | (1L << 19))
                .setBit(66).setBit(76).setBit(78).toString();
    }

    // --- accounts ------------------------------------------------------------------------------

    public List<String> accounts(String user) {
        List<String> a = user != null ? m_accounts.get(user) : null;
        return a != null ? Collections.unmodifiableList(a) : Collections.singletonList("DU0000001");
    }

    /** Accounts whose orders carry the time the user gave them (regulation): U1000001 (alice's). */
    public boolean requiresManualTime(String account) {
        return "U1000001".equals(account);
    }

    public void setAccounts(String user, List<String> accounts) {
        m_accounts.put(user, new ArrayList<String>(accounts));
    }

    // --- contracts -----------------------------------------------------------------------------

    public synchronized void addContract(Contract c) {
        m_contracts.put(c.conidEx, c);
    }

    /** Adds the derivative; its underlying lists the sec types of its derivatives (field 29, "FUT,FOP"). */
    private void addDerivative(String underlying, Contract c) {
        c.underlying = underlying;
        addContract(c);
        Contract u = contract(underlying);
        String types = u.values.getOrDefault(29, "");
        if (!Arrays.asList(types.split(",")).contains(c.values.get(20))) {
            u.values.put(29, types.isEmpty() ? c.values.get(20) : types + "," + c.values.get(20));
        }
    }

    /**
     * A bond: its coupon (% of the face value of 100 a year, paid so many times a year), its maturity and the next coupon's
     * date (field 77 to 80), and its yields to maturity at the last, bid and ask prices (33 to 35), each from the price as it is
     * whenever its prices change (Contract.yields).
     */
    static Contract bond(String conidEx, String symbol, String description, double coupon, int perYear, java.time.LocalDate maturity,
                         double bid, double ask, double last, double close) {
        Contract c = new Contract(conidEx, symbol, description, "BOND", conidEx.substring(conidEx.indexOf('@') + 1), bid, ask, last, close);
        java.time.LocalDate next = maturity;
        while (next.minusMonths(12 / perYear).isAfter(java.time.LocalDate.now())) {
            next = next.minusMonths(12 / perYear);
        }
        c.values.put(77, Contract.format(coupon) + "%");
        c.values.put(78, String.valueOf(perYear));
        c.values.put(79, next.toString());
        c.values.put(80, maturity.toString());
        c.yields();
        return c;
    }

    /** All contracts, in the order they were added. */
    public synchronized List<Contract> contracts() {
        return new ArrayList<Contract>(m_contracts.values());
    }

    /** A contract by "conid@exchange", or by conid alone; a combo's ("conid/ratio;...@exchange") is made from its legs. */
    public synchronized Contract contract(String conidEx) {
        if (conidEx == null) {
            return null;
        }
        if (conidEx.contains("/")) {
            return combo(conidEx);
        }
        Contract c = m_contracts.get(conidEx);
        if (c == null) {
            for (Contract x : m_contracts.values()) {
                if (x.conidEx.startsWith(conidEx + "@")) {
                    return x;
                }
            }
        }
        return c;
    }

    /**
     * A combo "conid/ratio;conid/ratio@exchange" (the option chain's, a future's spread; without "@exchange": at its first
     * leg's exchange) as one contract, with its legs ("Buy 1 ALPHA STK<br>Sell 1 BETA STK") and their count, from its legs' quotes
     * as they are now: its bid sells the bought legs at their bid and buys back the sold ones at their ask, its ask the other
     * way, its last and close are the legs' summed by ratio; null when a leg is unknown.
     */
    private Contract combo(String conidEx) {
        Map<Contract, Integer> legs = new LinkedHashMap<Contract, Integer>();
        double bid = 0, ask = 0, last = 0, close = 0;
        StringBuilder name = new StringBuilder();
        StringBuilder legsText = new StringBuilder();
        for (String leg : (conidEx.contains("@") ? conidEx.substring(0, conidEx.indexOf('@')) : conidEx).split(";")) {
            Contract c = contract(leg.substring(0, leg.indexOf('/')));
            if (c == null) {
                return null;
            }
            int ratio = Integer.parseInt(leg.substring(leg.indexOf('/') + 1));
            legs.put(c, ratio);
            bid += ratio * Double.parseDouble(c.values.get(ratio > 0 ? 3 : 4));
            ask += ratio * Double.parseDouble(c.values.get(ratio > 0 ? 4 : 3));
            last += ratio * c.last();
            close += ratio * Double.parseDouble(c.values.get(13));
            name.append(name.length() > 0 ? ", " : "").append(ratio > 0 ? "+" : "").append(ratio).append(' ').append(c.values.get(21));
            legsText.append(legsText.length() > 0 ? "<br>" : "").append(ratio > 0 ? "Buy " : "Sell ").append(Math.abs(ratio)).append(' ')
                    .append(c.values.get(1)).append(' ').append(c.values.get(20));
        }
        Contract first = legs.keySet().iterator().next();
        String exchange = conidEx.contains("@") ? conidEx.substring(conidEx.indexOf('@') + 1) : first.values.get(15);
        Contract combo = new Contract(conidEx.contains("@") ? conidEx : conidEx + "@" + exchange, first.values.get(1), name.toString(), "BAG", exchange, bid, ask, last, close);
        combo.legs = legs;
        combo.values.put(39, legsText.toString());
        combo.values.put(60, String.valueOf(legs.size()));
        return combo;
    }

    // --- orders, executions, positions ---------------------------------------------------------

    /** Keeps a new order; it gets the next order id. */
    public Order addOrder(String account, String conidEx, char side, double quantity, double price) {
        Order o = new Order(m_ids.incrementAndGet(), account, conidEx, side, quantity, price);
        m_orders.add(o);
        return o;
    }

    public List<Order> orders() {
        return Collections.unmodifiableList(m_orders);
    }

    public Order order(Long id) {
        for (Order o : m_orders) {
            if (id != null && o.id == id) {
                return o;
            }
        }
        return null;
    }

    /** Fills the rest of an order at a price: the execution is kept and the position changes. */
    public Execution fill(Order o, double price) {
        double qty = o.quantity - o.filled;
        o.avgPrice = price;
        o.filled = o.quantity;
        o.status = "Filled";
        Execution e = new Execution("E" + m_ids.incrementAndGet(), o, price, System.currentTimeMillis());
        m_executions.add(e);
        hold(o.account, o.conidEx, o.side == 'S' ? -qty : qty, price);
        return e;
    }

    /** The account's position in the contract changes by the signed quantity at the price; a combo's legs change by their ratios, each at its side of its quote. */
    private void hold(String account, String conidEx, double signed, double price) {
        Contract c = contract(conidEx);
        if (c != null && c.legs != null) {
            for (Map.Entry<Contract, Integer> leg : c.legs.entrySet()) {
                double legSigned = signed * leg.getValue();
                hold(account, leg.getKey().conidEx, legSigned, Double.parseDouble(leg.getKey().values.get(legSigned > 0 ? 4 : 3)));
            }
            return;
        }
        if (c != null) {
            c.trade(Math.abs(signed), price);
        }
        String symbol = c != null ? c.values.get(1) : "";
        if (c != null && "CASH".equals(c.values.get(20))) {
            // a currency pair: the base currency is bought or sold for the quote currency
            addCash(account, symbol.substring(0, 3), signed);
            addCash(account, symbol.substring(4), -signed * price);
        } else {
            double multiplier = c != null ? c.multiplier() : 1;
            String key = account + "|" + conidEx;
            double before = position(account, conidEx);
            double after = before + signed;
            // the cost of what is held: a reducing fill keeps the average price, a new position starts from the fill
            double cost = Math.signum(before) == Math.signum(signed) || before == 0 ? m_costs.getOrDefault(key, 0.0) + signed * price
                    : after == 0 ? 0 : Math.signum(after) != Math.signum(before) ? after * price : m_costs.getOrDefault(key, 0.0) * after / before;
            m_positions.put(key, after);
            m_costs.put(key, cost);
            addCash(account, c != null ? c.values.get(22) : "USD", -signed * price * multiplier);
        }
    }

    /** Sets what an account holds of a contract and at what average price. */
    public void setPosition(String account, String conidEx, double quantity, double avgPrice) {
        m_positions.put(account + "|" + conidEx, quantity);
        m_costs.put(account + "|" + conidEx, quantity * avgPrice);
    }

    /** The contracts an account holds a position in (zero ones too, once held), with the quantities; its combos last. */
    public Map<String, Double> positions(String account) {
        Map<String, Double> res = new LinkedHashMap<String, Double>();
        for (Contract c : contracts()) {
            Double p = m_positions.get(account + "|" + c.conidEx);
            if (p != null) {
                res.put(c.conidEx, p);
            }
        }
        for (Map.Entry<String, Double> e : m_positions.entrySet()) {
            if (e.getKey().startsWith(account + "|") && e.getKey().contains("/")) {
                res.put(e.getKey().substring(account.length() + 1), e.getValue());
            }
        }
        return res;
    }

    /**
     * The contracts an account holds a position in, as every answer to the user tells them: while the user's setting "c"
     * (combo positions) is off, as the app starts, each combination is counted into its legs, whose positions change by its
     * quantity times their ratios, and is dropped. Its cost goes with it into costs (when given): each leg's part at its last
     * price, the first leg's also the combo's cost above its value, so that the legs' added value and P&L are the combo's.
     */
    public Map<String, Double> positions(String user, String account, Map<String, Double> costs) {
        Map<String, Double> held = positions(account);
        if ("true".equals(settings(user).get("c"))) {
            return held;
        }
        for (String conidEx : new ArrayList<String>(held.keySet())) {
            Contract c = contract(conidEx);
            if (c == null || c.legs == null) {
                continue;
            }
            double qty = held.remove(conidEx);
            double rest = qty * (avgPrice(account, conidEx) - c.last());
            for (Map.Entry<Contract, Integer> leg : c.legs.entrySet()) {
                double legQty = qty * leg.getValue();
                held.merge(leg.getKey().conidEx, legQty, Double::sum);
                if (costs != null) {
                    costs.merge(leg.getKey().conidEx, legQty * leg.getKey().last() + rest, Double::sum);
                }
                rest = 0;
            }
        }
        return held;
    }

    /** The position an account holds in a contract as the user's answers tell it (see positions(user, account, costs)). */
    public double position(String user, String account, String conidEx) {
        Contract c = contract(conidEx);
        return c != null ? positions(user, account, null).getOrDefault(c.conidEx, 0.0) : 0;
    }

    /** The average price of that position: what was paid for it, with the cost its combos' legs brought. */
    public double avgPrice(String user, String account, String conidEx) {
        Contract c = contract(conidEx);
        Map<String, Double> costs = new java.util.HashMap<String, Double>();
        double qty = c != null ? positions(user, account, costs).getOrDefault(c.conidEx, 0.0) : 0;
        return qty == 0 ? 0 : (avgPrice(account, c.conidEx) * position(account, c.conidEx) + costs.getOrDefault(c.conidEx, 0.0)) / qty;
    }

    /** The average price paid for an account's position in a contract. */
    public double avgPrice(String account, String conidEx) {
        double p = position(account, conidEx);
        return p == 0 ? 0 : m_costs.getOrDefault(account + "|" + conidEx, 0.0) / p;
    }

    public void addCash(String account, String currency, double amount) {
        m_cash.merge(account + "|" + currency, amount, Double::sum);
    }

    /** An account's cash by currency. */
    public Map<String, Double> cash(String account) {
        Map<String, Double> res = new java.util.TreeMap<String, Double>();
        for (Map.Entry<String, Double> e : m_cash.entrySet()) {
            if (e.getKey().startsWith(account + "|")) {
                res.put(e.getKey().substring(account.length() + 1), e.getValue());
            }
        }
        return res;
    }

    /** The position an account holds in a contract (negative: short). */
    public double position(String account, String conidEx) {
        Double p = m_positions.get(account + "|" + conidEx);
        return p != null ? p : 0;
    }


    public List<Execution> executions() {
        return Collections.unmodifiableList(m_executions);
    }

    public Execution execution(String id) {
        for (Execution e : m_executions) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** The user's order preset (JSON: OT order type, QTY, TIF, ORTH, LP, SP, PTOD, SLOD), or null. */
    public String preset(String user) {
        return user != null ? m_presets.get(user) : null;
    }

    public void setPreset(String user, String json) {
        if (json == null) {
            m_presets.remove(user);
        } else {
            m_presets.put(user, json);
        }
    }

    /** The settings the user changed ("st": "ipv" position values in base currency, "b" on), by key: the accepted values. */
    public Map<String, String> settings(String user) {
        return m_settings.computeIfAbsent(user != null ? user : "", k -> new ConcurrentHashMap<String, String>());
    }

    // --- links, time zones, features, telemetry ------------------------------------------------

    public List<Link> links(String type) {
        List<Link> res = new ArrayList<Link>();
        for (Link l : m_links) {
            if (l.type.equals(type)) {
                res.add(l);
            }
        }
        return res;
    }

    public void addLink(Link link) {
        m_links.add(link);
    }

    public List<String> timezones() {
        return Collections.unmodifiableList(m_timezones);
    }

    /** The fields of a quote that are prices (columns.ColumnIds): last, bid, ask, change, high, low, closes, 52-week high and low, mid. */
    private static final java.util.Set<Integer> PRICES = java.util.Set.of(2, 3, 4, 7, 10, 11, 12, 13, 16, 56, 57, 76);

    /** Whether the user's FX precision ("fxp") is on. */
    public boolean fxp(String user) {
        return "true".equals(settings(user).get("fxp"));
    }

    /** A field of the contract's quote as the user is quoted it: a currency pair's prices to his decimals (Contract.price). */
    public String quoted(Contract c, int field, String user) {
        String v = c.values.get(field);
        return v != null && PRICES.contains(field) && "CASH".equals(c.values.get(20)) ? c.price(Double.parseDouble(v), fxp(user)) : v;
    }

    public String allowedFeatures() {
        return m_allowedFeatures;
    }

    public void setAllowedFeatures(String value) {
        m_allowedFeatures = value;
    }

    /** Feature bits a user's sessions get on top of the allowed features. */
    public void addUserFeatures(String user, long bits) {
        m_userFeatures.merge(user, bits, (a, b) -> a | b);
    }

    public long userFeatureBits(String user) {
        return m_userFeatures.getOrDefault(user, 0L);
    }

    /** The feature flags sent with the session settings: "NAME=value" entries split by ';'. */
    public String featureFlags() {
        return m_featureFlags;
    }

    public void addTelemetry(String json) {
        m_telemetry.add(json);
    }

    /** The telemetry payloads received, oldest first. */
    public List<String> telemetry() {
        return Collections.unmodifiableList(m_telemetry);
    }

    public void setAutologout(String user, int minutes) {
        m_autologout.put(user != null ? user : "", minutes);
    }

}
