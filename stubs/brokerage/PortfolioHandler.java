package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the brokerage server's portfolio and account desk (part of BrokerageServer): the
 * positions and cash it keeps per account (seeded here for its users; the orders it fills change
 * them), the positions subscription ("pf": quantity, market value, average price and P&L from the
 * quotes it holds, an option's expiry) and the account values subscription ("acv": net liquidation, cash, margin,
 * available funds, excess liquidity and buying power computed from cash and quotes; the balances
 * also the account's delta and theta) and the cash
 * balances by currency with the pair that converts each to USD, the base currency ("cb"); the
 * order ticket's funds of an account ("ad") follow the same values. A
 * subscription is sent again whenever what it shows changes (a fill, a quote change).
 */
public class PortfolioHandler {
    /** The share of a position's value held as initial and as maintenance margin. */
    static final double INITIAL_MARGIN = 0.5;
    static final double MAINTENANCE_MARGIN = 0.25;
    private static final DateTimeFormatter EXPIRY = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("MMM dd ''yy").toFormatter(Locale.US);

    private final BrokerageServer m_server;
    private final BrokerageState m_state;
    /** Per session, its subscriptions by request id: what to send and what was sent last. */
    private final Map<BrokerageServer.Session, Map<String, Subscription>> m_subscriptions = new ConcurrentHashMap<>();

    private static class Subscription {
        final Supplier<BaseMessage> content;
        String last;

        Subscription(Supplier<BaseMessage> content) {
            this.content = content;
        }
    }

    private PortfolioHandler(BrokerageServer server) {
        m_server = server;
        m_state = server.state();
    }

    public static PortfolioHandler register(BrokerageServer server) {
        PortfolioHandler h = new PortfolioHandler(server);
        h.seed();
        server.setHandler("pf", (s, r) -> h.subscribe(s, r, () -> h.positions(s.user(), FieldKeys.ACCOUNT.get(r), "FX".equals(FieldKeys.NAME.get(r)),
                "b".equals(h.m_state.settings(s.user()).get("ipv")))));
        server.setHandler("cb", (s, r) -> s.reply(r, h.cashBalances(FieldKeys.ACCOUNT.get(r))));
        server.setHandler("ad", (s, r) -> h.subscribe(s, r, () -> h.funds(FieldKeys.ACCOUNT.get(r))));
        server.setHandler("acv", (s, r) -> h.subscribe(s, r, () -> h.accountValues(FieldKeys.ACCOUNT.get(r), FieldKeys.NAME.get(r))));
        Thread t = new Thread(h::pushChanges, "BrokerageServer-portfolio");
        t.setDaemon(true);
        t.start();
        return h;
    }

    /** The users' accounts start with these positions and cash; two more currency pairs give the cash its rates. */
    private void seed() {
        m_state.addContract(new BrokerageState.Contract("2002@IDEALPRO", "GBP.USD", "British Pound", "CASH", "IDEALPRO", 1.269, 1.271, 1.27, 1.26));
        m_state.addContract(new BrokerageState.Contract("2003@IDEALPRO", "USD.CHF", "Swiss Franc", "CASH", "IDEALPRO", 0.879, 0.881, 0.88, 0.89));
        m_state.setPosition("U1000001", "1001@SMART", 100, 95);
        m_state.setPosition("U1000001", "1002@SMART", 200, 52);
        // two ALPHA options that expire in 5 and 45 days
        LocalDate today = LocalDate.now();
        addOption("4101@SMART", today.plusDays(5), "100 Call", 4.9, 5.1, 5.0, 4.8);
        addOption("4102@SMART", today.plusDays(45), "95 Put", 1.9, 2.1, 2.0, 2.2);
        m_state.setPosition("U1000001", "4101@SMART", 2, 4.5);
        m_state.setPosition("U1000001", "4102@SMART", 3, 2.0);
        m_state.addCash("U1000001", "USD", 25000);
        m_state.addCash("U1000001", "EUR", 1000);
        m_state.addCash("U1000001", "GBP", 12.5);
        m_state.addCash("U1000001", "CHF", 8);
        m_state.addCash("U1000001", "HKD", 3.2);
        m_state.setPosition("U1000002", "1003@SMART", 400, 20);
        m_state.addCash("U1000002", "USD", 5000);
        m_state.setPosition("U2000001", "1002@SMART", 50, 48);
        m_state.addCash("U2000001", "USD", 10000);
        m_state.setPosition("U2000002", "1003@SMART", 1000, 24);
        m_state.addCash("U2000002", "USD", 2000);
        m_state.setPosition("DU0000001", "1001@SMART", 10, 90);
        m_state.addCash("DU0000001", "USD", 1000000);
        // ruth: three stocks, ZETA priced in EUR, the ALPHA/BETA spread and cash in USD, EUR and GBP
        BrokerageState.Contract zeta = new BrokerageState.Contract("1005@IBIS", "ZETA", "Zeta Motors", "STK", "IBIS", 39.95, 40.05, 40.00, 39.50);
        zeta.values.put(22, "EUR");
        m_state.addContract(zeta);
        m_state.setPosition("U5200001", "1001@SMART", 20, 90);
        m_state.setPosition("U5200001", "1002@SMART", 40, 45);
        m_state.setPosition("U5200001", "1005@IBIS", 150, 38);
        m_state.setPosition("U5200001", "1001/1;1002/-1@SMART", 6, 48);
        m_state.addCash("U5200001", "USD", 6400);
        m_state.addCash("U5200001", "EUR", 900);
        m_state.addCash("U5200001", "GBP", 7.25);
    }

    private void addOption(String conidEx, LocalDate expiry, String strike, double bid, double ask, double last, double close) {
        BrokerageState.Contract c = new BrokerageState.Contract(conidEx, "ALPHA", EXPIRY.format(expiry).toUpperCase(Locale.US) + " " + strike,
                "OPT", "SMART", bid, ask, last, close);
        c.underlying = "1001";
        c.values.put(30, "1"); // the holder may exercise it
        m_state.addContract(c);
    }

    /** An option's expiry, from its description ("MAR 20 '26 100 Call"); null for other contracts. */
    private static String expiry(BrokerageState.Contract c) {
        if (!"OPT".equals(c.values.get(20))) {
            return null;
        }
        String d = c.values.get(21);
        return DateTimeFormatter.BASIC_ISO_DATE.format(EXPIRY.parse(d.substring(0, d.indexOf('\'') + 3)));
    }

    private void subscribe(BrokerageServer.Session s, FeatureUpdateMessage r, Supplier<BaseMessage> content) throws IOException {
        if (FieldKeys.ACCOUNT.get(r) == null) {
            s.error(r, "no account");
            return;
        }
        Subscription sub = new Subscription(content);
        BaseMessage m = content.get();
        sub.last = m.encode();
        s.reply(r, m);
        if (r.getRequestId() != null) {
            s.subscriptions().put(r.getRequestId(), r.getType() + ":" + FieldKeys.ACCOUNT.get(r));
            m_subscriptions.computeIfAbsent(s, k -> new ConcurrentHashMap<>()).put(r.getRequestId(), sub);
        }
    }

    /**
     * Sends each subscription again when what it shows changed; drops those of closed sessions and
     * cancelled requests. Ends when the server stops.
     */
    private void pushChanges() {
        boolean started = false;
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (m_server.port() > 0) {
                started = true;
            } else if (started) {
                return;
            }
            List<BrokerageServer.Session> open = m_server.sessions();
            m_subscriptions.keySet().retainAll(open);
            for (Map.Entry<BrokerageServer.Session, Map<String, Subscription>> e : m_subscriptions.entrySet()) {
                BrokerageServer.Session s = e.getKey();
                e.getValue().keySet().retainAll(s.subscriptions().keySet());
                for (Map.Entry<String, Subscription> sub : e.getValue().entrySet()) {
                    BaseMessage m = sub.getValue().content.get();
                    String text = m.encode();
                    if (!text.equals(sub.getValue().last)) {
                        sub.getValue().last = text;
                        m.getBlock().set(FieldKeys.REQUEST_ID.create(sub.getKey()));
                        try {
                            s.send(m);
                        } catch (IOException ex) {
                            s.close();
                        }
                    }
                }
            }
        }
    }

    static String money(double v) {
        String text = String.format(Locale.US, "%,.2f", v);
        return "-0.00".equals(text) ? "0.00" : text; // zero, also from a short position's -0.0
    }

    private static double multiplier(BrokerageState.Contract c) {
        return c.multiplier();
    }

    /** What one unit of the currency is worth in USD, from the currency pairs' last prices. */
    double rate(String currency) {
        if ("USD".equals(currency)) {
            return 1;
        }
        BrokerageState.Contract c = pair(currency);
        return c == null ? 0 : c.values.get(1).startsWith("USD") ? 1 / c.last() : c.last();
    }

    /** The currency pair that converts the currency to USD (either way round), or null. */
    private BrokerageState.Contract pair(String currency) {
        for (BrokerageState.Contract c : m_state.contracts()) {
            if ((currency + ".USD").equals(c.values.get(1)) || ("USD." + currency).equals(c.values.get(1))) {
                return c;
            }
        }
        return null;
    }

    /**
     * The account's cash: the base currency (UNIT), then per currency (held, or one it can be
     * converted to) its balance and its pair to the base currency.
     */
    private BaseMessage cashBalances(String account) {
        BaseMessage m = new BaseMessage("cb");
        m.add(FieldKeys.UNIT.create("USD"));
        Map<String, Double> cash = m_state.cash(account);
        for (BrokerageState.Contract c : m_state.contracts()) {
            String symbol = c.values.get(1);
            if ("CASH".equals(c.values.get(20)) && symbol.contains("USD")) {
                cash.putIfAbsent(symbol.replace("USD", "").replace(".", ""), 0.0);
            }
        }
        for (Map.Entry<String, Double> e : cash.entrySet()) {
            BrokerageState.Contract pair = pair(e.getKey());
            m.add(FieldKeys.ORDER_CURRENCY.create(e.getKey()));
            m.add(FieldKeys.AMOUNT.create(BrokerageState.Contract.format(e.getValue())));
            if (pair != null) {
                m.add(FieldKeys.CONID_EX.create(pair.conidEx));
                m.add(FieldKeys.SYMBOL.create(pair.values.get(1)));
                m.add(FieldKeys.LAST_PRICE.create(pair.values.get(2)));
            }
        }
        return m;
    }

    /**
     * The account's positions: one block per contract held (or held before), starting at CONID_EX, then one per
     * currency of its cash (sec type CASH); values in the contract's currency, or in the base currency (USD) when
     * the user's setting says so. In FX mode its currency positions: per currency, the cash and the value of the
     * positions priced in it, valued in USD. A combination position is one row while the user's setting "c" (combo
     * positions) is on; off (as the app's default), its legs are counted into the legs' positions (BrokerageState.positions).
     */
    private BaseMessage positions(String user, String account, boolean fx, boolean base) {
        BaseMessage m = new BaseMessage("pf");
        m.add(FieldKeys.ACCOUNT.create(account));
        Map<String, Double> held = fx ? m_state.positions(account) : m_state.positions(user, account, null);
        Map<String, Double> cash = m_state.cash(account);
        if (fx) {
            for (Map.Entry<String, Double> p : held.entrySet()) {
                BrokerageState.Contract c = m_state.contract(p.getKey());
                cash.merge(c.values.get(22), p.getValue() * c.last() * multiplier(c), Double::sum);
            }
            held.clear();
        }
        for (Map.Entry<String, Double> p : held.entrySet()) {
            BrokerageState.Contract c = m_state.contract(p.getKey());
            double qty = p.getValue();
            double last = c.last();
            double close = Double.parseDouble(c.values.get(13));
            double avg = m_state.avgPrice(user, account, c.conidEx);
            double mult = multiplier(c) * (base ? rate(c.values.get(22)) : 1); // the values' factor
            m.add(FieldKeys.CONID_EX.create(c.conidEx));
            m.add(FieldKeys.SYMBOL.create(c.values.get(1)));
            m.add(FieldKeys.DESCRIPTION.create(c.values.get(21)));
            m.add(FieldKeys.SEC_TYPE.create(c.values.get(20)));
            m.add(FieldKeys.EXCHANGE.create(c.values.get(15)));
            m.add(FieldKeys.ORDER_CURRENCY.create(c.values.get(22)));
            m.add(FieldKeys.POSITION.create(BrokerageState.Contract.format(qty)));
            m.add(FieldKeys.LAST_PRICE.create(BrokerageState.Contract.format(last)));
            m.add(FieldKeys.AVG_PRICE.create(BrokerageState.Contract.format(avg)));
            m.add(FieldKeys.MARKET_VALUE.create(money(qty * last * mult)));
            m.add(FieldKeys.UNREALIZED_PNL.create(money(qty * (last - avg) * mult)));
            m.add(FieldKeys.DAILY_PNL.create(money(qty * (last - close) * mult)));
            m.add(FieldKeys.POSITION_EXPIRY.create(expiry(c)));
        }
        for (Map.Entry<String, Double> e : cash.entrySet()) {
            BrokerageState.Contract pair = pair(e.getKey());
            m.add(FieldKeys.CONID_EX.create(pair != null ? pair.conidEx : e.getKey()));
            m.add(FieldKeys.SYMBOL.create(e.getKey()));
            m.add(FieldKeys.DESCRIPTION.create(e.getKey() + (fx ? "" : " Cash")));
            m.add(FieldKeys.SEC_TYPE.create("CASH"));
            m.add(FieldKeys.ORDER_CURRENCY.create(e.getKey()));
            m.add(FieldKeys.POSITION.create(BrokerageState.Contract.format(e.getValue())));
            m.add(FieldKeys.MARKET_VALUE.create(money(e.getValue() * (base || fx ? rate(e.getKey()) : 1))));
        }
        return m;
    }

    /** An account's cash and positions' value (net and gross) in USD. */
    double[] totals(String account) {
        double cash = 0;
        for (Map.Entry<String, Double> e : m_state.cash(account).entrySet()) {
            cash += e.getValue() * rate(e.getKey());
        }
        double gross = 0;
        double value = 0;
        for (Map.Entry<String, Double> p : m_state.positions(account).entrySet()) {
            BrokerageState.Contract c = m_state.contract(p.getKey());
            double v = p.getValue() * c.last() * multiplier(c) * rate(c.values.get(22));
            value += v;
            gross += Math.abs(v);
        }
        return new double[]{cash, value, gross};
    }

    /**
     * An account's delta and theta in USD from its positions and the last prices. A position's delta
     * is its value in its underlying: a stock's or future's its market value, an option's the option
     * model's delta (ChartHandler.delta) times its quantity, its multiplier and its underlying's last
     * price. Its theta is what it loses in a day: an option's time value (its last price above what
     * exercising it now gives) spread evenly over the days left to its expiry (at least one); none
     * for others.
     */
    double[] greeks(String account) {
        double delta = 0;
        double theta = 0;
        for (Map.Entry<String, Double> p : m_state.positions(account).entrySet()) {
            BrokerageState.Contract c = m_state.contract(p.getKey());
            double units = p.getValue() * multiplier(c) * rate(c.values.get(22));
            String[] w = c.values.get(21).split(" ");
            if (!("OPT".equals(c.values.get(20)) || "FOP".equals(c.values.get(20))) || w.length < 5) {
                delta += units * c.last();
                continue;
            }
            double spot = m_state.contract(c.underlying).last();
            double strike = Double.parseDouble(w[3]);
            boolean call = "Call".equalsIgnoreCase(w[4]);
            long days = Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(w[0] + " " + w[1] + " " + w[2], EXPIRY)));
            delta += units * spot * ChartHandler.delta(call, spot, strike, days / 365.0);
            theta -= units * Math.max(0, c.last() - Math.max(0, call ? spot - strike : strike - spot)) / days;
        }
        return new double[]{delta, theta};
    }

    /** An account's funds for the order ticket ("ad"): BuyingPower and AvailableFunds, as the account values have them. */
    private BaseMessage funds(String account) {
        double[] t = totals(account);
        double available = t[0] + t[1] - t[2] * INITIAL_MARGIN;
        BaseMessage m = new BaseMessage("ad");
        m.add(FieldKeys.ITEM.create("BuyingPower"));
        m.add(FieldKeys.ITEM_VALUE.create(money(4 * available)));
        m.add(FieldKeys.ITEM.create("AvailableFunds"));
        m.add(FieldKeys.ITEM_VALUE.create(money(available)));
        m.add(FieldKeys.AVAILABLE.create(false));
        return m;
    }

    /** The account's values of one kind (the account screen's page names), one NAME and ITEM_VALUE pair per line. */
    private BaseMessage accountValues(String account, String kind) {
        double[] t = totals(account);
        double cash = t[0];
        double value = t[1];
        double gross = t[2];
        double netLiquidation = cash + value;
        double initial = gross * INITIAL_MARGIN;
        double maintenance = gross * MAINTENANCE_MARGIN;
        double excess = netLiquidation - maintenance;
        double available = netLiquidation - initial;
        List<String[]> lines = new ArrayList<>();
        if ("Balances".equals(kind)) {
            lines.add(new String[]{"Net Liquidation", money(netLiquidation)});
            lines.add(new String[]{"Total Cash", money(cash)});
            lines.add(new String[]{"Gross Position Value", money(gross)});
            lines.add(new String[]{"Excess Liquidity", money(excess)});
            lines.add(new String[]{"Buying Power", money(available * 4)});
            double[] greeks = greeks(account);
            lines.add(new String[]{"Delta", money(greeks[0])});
            lines.add(new String[]{"Theta", money(greeks[1])});
        } else if ("Margin".equals(kind)) {
            lines.add(new String[]{"Initial Margin", money(initial)});
            lines.add(new String[]{"Maintenance Margin", money(maintenance)});
        } else if ("Funds".equals(kind)) {
            lines.add(new String[]{"Available Funds", money(available)});
            lines.add(new String[]{"Excess Liquidity", money(excess)});
            lines.add(new String[]{"Buying Power", money(available * 4)});
        } else {
            for (Map.Entry<String, Double> e : m_state.cash(account).entrySet()) {
                lines.add(new String[]{e.getKey() + " Cash", money(e.getValue())});
            }
            lines.add(new String[]{"Stock Market Value", money(value)});
        }
        BaseMessage m = new BaseMessage("acv");
        m.add(FieldKeys.ACCOUNT.create(account));
        for (String[] line : lines) {
            m.add(FieldKeys.NAME.create(line[0]));
            m.add(FieldKeys.ITEM_VALUE.create(line[1]));
        }
        return m;
    }
}
