package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.fields.FieldKeys;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Stand-in for the brokerage server's charts and probability lab (part of BrokerageServer):
 * <ul>
 * <li>"hd": the bars of a contract for the period or bar size asked (PARAMS "period|barSize|type|
 * maxBars|direction"), made from its prices: in the time the server has run the open, high, low and close
 * of its trades in the bar's time, before that from a start price (the close, further off for longer
 * periods) to its last price, with a steady swing; each bar's volume what it traded in the bar's time;
 * PRECISION, PRICE_FORMAT, SYMBOL and UNIT, one
 * TIME and ITEM_VALUE ("open,high,low,close,volume") block a bar, then the values of the studies
 * asked for (ITEM, joined by ENTRY_SEPARATOR: "SMA(20)", "EMA(10)", "BB(20,2)", "RSI(14)",
 * "VOLUME"), one GROUP_ID group each (its place in the request) with a QUANTITY (time),
 * ITEM_VALUE, ITEM_SEQUENCE (bar) and CONID item a bar; a study it does not know gets a
 * GROUP_ERROR;</li>
 * <li>the snapshot command "studies": the studies it computes with their placement, bar mode and
 * parameters (users may choose them: the feature ALLOW_STUDY_CONFIG);</li>
 * <li>"ep": the estimated price range of a contract (SYMBOL) until a time (TIME, ms): its last
 * price widened by the volatility over the days until then;</li>
 * <li>"PC": a probability lab strategy (PDF_COMMAND "BUY|SELL quantity symbol [description]"),
 * answered with the updates of the contract (its option expiries), its quote, the strategy's order
 * (price, probability of profit, expected profit, delta, margin ... from a lognormal model), the
 * user's position in it and the account's equity and margin, then a status.</li>
 * </ul>
 */
public class ChartHandler {
    private static final double VOLATILITY = 0.3;
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;
    private static final String[] STUDIES = {
        "SMA" + MessageConstants.FIELD_SEPARATOR + "main" + MessageConstants.FIELD_SEPARATOR + "line" + MessageConstants.FIELD_SEPARATOR + "period:num:20:2:200:1",
        "EMA" + MessageConstants.FIELD_SEPARATOR + "main" + MessageConstants.FIELD_SEPARATOR + "line" + MessageConstants.FIELD_SEPARATOR + "period:num:10:2:200:1",
        "BB" + MessageConstants.FIELD_SEPARATOR + "main" + MessageConstants.FIELD_SEPARATOR + "line" + MessageConstants.FIELD_SEPARATOR + "period:num:20:2:200:1;width:choice:2:1/2/3",
        "RSI" + MessageConstants.FIELD_SEPARATOR + "separate" + MessageConstants.FIELD_SEPARATOR + "line" + MessageConstants.FIELD_SEPARATOR + "period:num:14:2:100:1",
        "VOLUME" + MessageConstants.FIELD_SEPARATOR + "separate" + MessageConstants.FIELD_SEPARATOR + "histogram",
    };

    private final BrokerageState m_state;
    private final PortfolioHandler m_portfolio;
    private final List<String> m_requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private ChartHandler(BrokerageServer server) {
        m_state = server.state();
        m_portfolio = server.portfolio();
    }

    public static ChartHandler register(BrokerageServer server) {
        ChartHandler h = new ChartHandler(server);
        // users may choose the studies of their charts (ALLOW_STUDY_CONFIG)
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(8).toString());
        server.setHandler("hd", h::onBars);
        server.setHandler("ep", h::onEstimatedRange);
        server.setHandler("PC", h::onStrategy);
        final BrokerageServer.Handler commands = server.handler(MessageConstants.SNAPSHOT_COMMAND);
        server.setHandler(MessageConstants.SNAPSHOT_COMMAND, (s, r) -> {
            if ("studies".equals(FieldKeys.COMMAND.get(r))) {
                h.onStudies(s, r);
            } else {
                commands.handle(s, r);
            }
        });
        return h;
    }

    /** The chart requests so far ("hd": the contract, PARAMS and ITEM), in order. */
    public List<String> requests() {
        return m_requests;
    }

    private void onStudies(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BaseMessage reply = new BaseMessage(MessageConstants.SNAPSHOT_COMMAND);
        reply.add(FieldKeys.ITEM.create(String.join(MessageConstants.ENTRY_SEPARATOR, STUDIES)));
        reply.add(FieldKeys.KEY.create("SMA" + MessageConstants.FIELD_SEPARATOR + "EMA"));
        s.reply(r, reply);
    }

    // --- bars ----------------------------------------------------------------------------------

    private void onBars(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BrokerageState.Contract c = m_state.contract(FieldKeys.CONID_EX.get(r));
        if (c == null) {
            s.error(r, "no such contract " + FieldKeys.CONID_EX.get(r));
            return;
        }
        String[] params = String.valueOf(FieldKeys.PARAMS.get(r)).split("\\|");
        String period = params.length > 0 && !"null".equals(params[0]) ? params[0] : null;
        String barSize = params.length > 1 && !"null".equals(params[1]) ? params[1] : null;
        String item = FieldKeys.ITEM.get(r);
        m_requests.add(c.conidEx + " " + FieldKeys.PARAMS.get(r) + " " + item);
        long barMillis = barSize != null ? minutes(barSize) * MINUTE : barOfPeriod(period);
        long span = period != null ? minutes(period) * MINUTE : 60 * barMillis;
        if (barMillis <= 0 || span <= 0) {
            s.error(r, "unknown period " + period + " or bar size " + barSize);
            return;
        }
        int n = (int) Math.max(2, Math.min(500, span / barMillis));
        int decimals = c.decimals(m_state.fxp(s.user())); // as the user's quotes of it
        long end = System.currentTimeMillis() / barMillis * barMillis;
        double[][] bars = bars(c, n, span, end, barMillis);

        BaseMessage reply = new BaseMessage("hd");
        reply.add(FieldKeys.SYMBOL.create(c.values.get(1)));
        reply.add(FieldKeys.UNIT.create(c.values.get(22)));
        reply.add(FieldKeys.PRECISION.create(decimals));
        reply.add(FieldKeys.PRICE_FORMAT.create("decimal"));
        long[] times = new long[n];
        for (int i = 0; i < n; i++) {
            times[i] = end - (n - 1 - i) * barMillis;
            reply.add(FieldKeys.TIME.create(times[i]));
            reply.add(FieldKeys.ITEM_VALUE.create(num(bars[0][i], decimals) + "," + num(bars[1][i], decimals) + "," + num(bars[2][i], decimals)
                    + "," + num(bars[3][i], decimals) + "," + (long) bars[4][i]));
        }
        if (item != null) {
            String[] studies = item.split(MessageConstants.ENTRY_SEPARATOR);
            for (int k = 0; k < studies.length; k++) {
                reply.add(FieldKeys.GROUP_ID.create(String.valueOf(k)));
                double[][] values = study(studies[k], bars);
                if (values == null) {
                    reply.add(FieldKeys.GROUP_ERROR.create("no values for " + studies[k]));
                    continue;
                }
                for (int i = 0; i < n; i++) {
                    StringBuilder v = new StringBuilder();
                    boolean any = false;
                    for (int j = 0; j < values.length; j++) {
                        v.append(j > 0 ? "," : "");
                        if (!Double.isNaN(values[j][i])) {
                            v.append(num(values[j][i], 4));
                            any = true;
                        }
                    }
                    if (any) {
                        reply.add(FieldKeys.QUANTITY.create(String.valueOf(times[i])));
                        reply.add(FieldKeys.ITEM_VALUE.create(v.toString()));
                        reply.add(FieldKeys.ITEM_SEQUENCE.create(i));
                        reply.add(FieldKeys.CONID.create(c.values.get(19)));
                    }
                }
            }
        }
        s.reply(r, reply);
    }

    /** Minutes of a period or bar size: "5min", "1h", "1d", "1w", "1m" (month), "1y". */
    static long minutes(String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)(min|h|d|w|m|y)").matcher(key == null ? "" : key.trim().toLowerCase(Locale.US));
        if (!m.matches()) {
            return 0;
        }
        long n = Long.parseLong(m.group(1));
        switch (m.group(2)) {
            case "min": return n;
            case "h": return n * 60;
            case "d": return n * 60 * 24;
            case "w": return n * 60 * 24 * 7;
            case "m": return n * 60 * 24 * 30;
            default: return n * 60 * 24 * 365;
        }
    }

    /** The bar size a chart of a period is drawn with: up to a day 5 minutes, a week an hour, up to half a year a day, longer a week. */
    private static long barOfPeriod(String period) {
        long m = minutes(period);
        if (m <= 0) {
            return 0;
        }
        return (m <= 24 * 60 ? 5 : m <= 7 * 24 * 60 ? 60 : m <= 183 * 24 * 60 ? 24 * 60 : 7 * 24 * 60) * MINUTE;
    }

    /**
     * Open, high, low, close and volume of n bars over a span; the last bar starts at end. A bar in the time the
     * server has run takes its prices from the contract's trades in its time (opening at the price before them), a bar
     * before that has closes that go from the start price to the last price with a swing of 0.4% of it and opens at
     * the one before's close; a bar's volume is what the contract traded in its time.
     */
    private static double[][] bars(BrokerageState.Contract c, int n, long span, long end, long barMillis) {
        double last = c.last();
        double close = Double.parseDouble(c.values.get(13));
        double days = span / (double) DAY;
        double start = days <= 1 ? close : close * (1 - 0.01 * Math.sqrt(days));
        double swing = last * 0.004;
        double[][] b = new double[5][n];
        double previous = start;
        for (int i = 0; i < n; i++) {
            long from = end - (n - 1 - i) * barMillis;
            double[] traded = c.prices(from, from + barMillis);
            double t = i / (double) (n - 1);
            double price = traded != null ? traded[3] : i == n - 1 ? last : start + (last - start) * t + swing * Math.sin(i * 0.9);
            b[0][i] = traded != null ? traded[0] : previous;
            b[3][i] = price;
            b[1][i] = traded != null ? traded[1] : Math.max(previous, price) + swing / 2;
            b[2][i] = traded != null ? traded[2] : Math.min(previous, price) - swing / 2;
            b[4][i] = c.volume(from, from + barMillis);
            previous = price;
        }
        return b;
    }

    /** The lines of a study over the bars (NaN where it has no value yet); null for one it does not know. */
    private static double[][] study(String request, double[][] bars) {
        int open = request.indexOf('(');
        String name = open < 0 ? request : request.substring(0, open);
        String[] args = open < 0 ? new String[0] : request.substring(open + 1, request.length() - 1).split(",");
        double[] closes = bars[3];
        int period = args.length > 0 ? (int) Double.parseDouble(args[0]) : 14;
        switch (name) {
            case "VOLUME":
                return new double[][]{bars[4].clone()};
            case "SMA":
                return new double[][]{sma(closes, period)};
            case "EMA":
                return new double[][]{ema(closes, period)};
            case "BB": {
                double width = args.length > 1 ? Double.parseDouble(args[1]) : 2;
                double[] mid = sma(closes, period);
                double[] up = new double[closes.length];
                double[] down = new double[closes.length];
                for (int i = 0; i < closes.length; i++) {
                    double sd = Double.NaN;
                    if (!Double.isNaN(mid[i])) {
                        double sum = 0;
                        for (int j = i - period + 1; j <= i; j++) {
                            sum += (closes[j] - mid[i]) * (closes[j] - mid[i]);
                        }
                        sd = Math.sqrt(sum / period);
                    }
                    up[i] = mid[i] + width * sd;
                    down[i] = mid[i] - width * sd;
                }
                return new double[][]{up, mid, down};
            }
            case "RSI": {
                double[] rsi = new double[closes.length];
                for (int i = 0; i < closes.length; i++) {
                    rsi[i] = Double.NaN;
                    if (i >= period) {
                        double gain = 0;
                        double loss = 0;
                        for (int j = i - period + 1; j <= i; j++) {
                            double d = closes[j] - closes[j - 1];
                            gain += Math.max(0, d);
                            loss += Math.max(0, -d);
                        }
                        rsi[i] = loss == 0 ? 100 : 100 - 100 / (1 + gain / loss);
                    }
                }
                return new double[][]{rsi};
            }
            default:
                return null;
        }
    }

    private static double[] sma(double[] v, int period) {
        double[] r = new double[v.length];
        double sum = 0;
        for (int i = 0; i < v.length; i++) {
            sum += v[i] - (i >= period ? v[i - period] : 0);
            r[i] = i >= period - 1 ? sum / period : Double.NaN;
        }
        return r;
    }

    private static double[] ema(double[] v, int period) {
        double[] r = new double[v.length];
        double k = 2.0 / (period + 1);
        for (int i = 0; i < v.length; i++) {
            r[i] = i == 0 ? v[0] : v[i] * k + r[i - 1] * (1 - k);
        }
        return r;
    }

    private static String num(double v, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    // --- estimated price range -----------------------------------------------------------------

    /** The last price widened by VOLATILITY * sqrt(years until TIME), at least a day's worth. */
    private void onEstimatedRange(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BrokerageState.Contract c = m_state.contract(FieldKeys.SYMBOL.get(r));
        if (c == null) {
            s.error(r, "no such contract");
            return;
        }
        String until = FieldKeys.TIME.get(r);
        double days = until == null ? 1 : Math.max(1, (Long.parseLong(until.trim()) - System.currentTimeMillis()) / (double) DAY);
        double width = VOLATILITY * Math.sqrt(days / 365);
        BaseMessage reply = new BaseMessage("ep");
        reply.add(FieldKeys.EST_MIN_PRICE.create(BrokerageState.Contract.format(c.last() * (1 - width))));
        reply.add(FieldKeys.EST_MAX_PRICE.create(BrokerageState.Contract.format(c.last() * (1 + width))));
        s.reply(r, reply);
    }

    // --- probability lab -----------------------------------------------------------------------

    private static final long CONTRACT = 1;
    private static final long ORDER = 2;
    private static final long POSITION = 3;
    private static final long ACCOUNT = 4;
    private static final long QUOTE = 5;
    private static final long STATUS = 6;

    /** The contract a strategy's symbol and description name: a listed one without description, else its derivative. */
    private BrokerageState.Contract strategyContract(String symbol, String description) {
        for (BrokerageState.Contract c : m_state.contracts()) {
            if (symbol.equalsIgnoreCase(c.values.get(1))
                    && (description.isEmpty() ? c.underlying == null : description.equalsIgnoreCase(c.values.get(21)))) {
                return c;
            }
        }
        return null;
    }

    private void onStrategy(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String strategy = String.valueOf(FieldKeys.PDF_COMMAND.get(r)).trim();
        String[] words = strategy.split("\\s+", 4);
        BrokerageState.Contract c = null;
        int quantity = 0;
        if (words.length >= 3 && (words[0].equalsIgnoreCase("BUY") || words[0].equalsIgnoreCase("SELL")) && words[1].matches("\\d+")) {
            quantity = Integer.parseInt(words[1]) * (words[0].equalsIgnoreCase("SELL") ? -1 : 1);
            c = strategyContract(words[2], words.length > 3 ? words[3] : "");
        }
        if (c == null || quantity == 0) {
            BaseMessage reply = new BaseMessage("PC");
            reply.add(FieldKeys.SUCCESS.create(false));
            reply.add(FieldKeys.MESSAGE.create("invalid strategy: " + strategy));
            reply.add(FieldKeys.RESULT_CODE.create("400"));
            s.reply(r, reply);
            return;
        }
        BrokerageState.Contract underlying = c.underlying != null ? m_state.contract(c.underlying) : c;
        String account = s.account();
        BaseMessage reply = new BaseMessage("PC");
        reply.add(FieldKeys.MESSAGE.create("strategy calculated"));

        reply.add(FieldKeys.TYPE_CODE.create(CONTRACT));
        reply.add(FieldKeys.SYMBOL.create(underlying.values.get(1)));
        reply.add(FieldKeys.PDF_USER_SYMBOL.create(words[2]));
        reply.add(FieldKeys.PDF_CONTRACT_FLAGS.create("stock=" + "STK".equals(underlying.values.get(20))));
        reply.add(FieldKeys.PDF_EXPIRIES.create(expiries(underlying)));

        addQuote(reply, underlying);

        double[] order = evaluate(c, underlying, quantity);
        reply.add(FieldKeys.TYPE_CODE.create(ORDER));
        reply.add(FieldKeys.SYMBOL.create(underlying.values.get(1)));
        reply.add(FieldKeys.PDF_STRATEGY.create(strategy));
        reply.add(FieldKeys.PDF_PRICE.create(num(order[0], 2)));
        reply.add(FieldKeys.PDF_QUANTITY.create(Math.abs(quantity)));
        reply.add(FieldKeys.PDF_PROB_PROFIT.create(num(order[1], 4)));
        reply.add(FieldKeys.PDF_EXPECTED_PROFIT.create(num(order[2], 2)));
        reply.add(FieldKeys.PDF_DELTA.create(num(order[3], 2)));
        reply.add(FieldKeys.PDF_MARGIN_IMPACT.create(num(order[4], 2)));
        if (!Double.isNaN(order[5])) {
            reply.add(FieldKeys.PDF_MAX_RETURN.create(num(order[5], 2)));
        }
        reply.add(FieldKeys.PDF_RETURN_RISK.create(num(order[2] / Math.max(1, order[4]), 4)));

        reply.add(FieldKeys.TYPE_CODE.create(POSITION));
        reply.add(FieldKeys.SYMBOL.create(c.values.get(1)));
        reply.add(FieldKeys.POSITION.create(num(m_state.position(s.user(), account, c.conidEx), 0)));

        // the account's cash and positions in USD, as its account values have them
        double[] totals = m_portfolio.totals(account);
        reply.add(FieldKeys.TYPE_CODE.create(ACCOUNT));
        reply.add(FieldKeys.ACCOUNT.create(account));
        reply.add(FieldKeys.EQUITY.create(num(totals[0] + totals[1], 2)));
        reply.add(FieldKeys.MARGIN.create(num(0.25 * totals[2] + order[4], 2)));

        addStatus(reply, "calculated");
        s.reply(r, reply);
    }

    private static void addQuote(BaseMessage reply, BrokerageState.Contract c) {
        reply.add(FieldKeys.TYPE_CODE.create(QUOTE));
        reply.add(FieldKeys.SYMBOL.create(c.values.get(1)));
        reply.add(FieldKeys.LAST_PRICE.create(c.values.get(2)));
    }

    private static void addStatus(BaseMessage reply, String status) {
        reply.add(FieldKeys.TYPE_CODE.create(STATUS));
        reply.add(FieldKeys.PDF_UPDATE.create(status));
    }

    /** The expiries of the options on a contract ("yyyyMMdd", the first marked default, monthly ones regular). */
    private String expiries(BrokerageState.Contract underlying) {
        TreeSet<String> dates = new TreeSet<>();
        String conid = underlying.values.get(19);
        for (BrokerageState.Contract d : m_state.contracts()) {
            long expiry = expiry(d);
            if (conid.equals(d.underlying) && expiry > 0) {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                dates.add(f.format(new java.util.Date(expiry)));
            }
        }
        List<String> result = new ArrayList<>();
        for (String date : dates) {
            int day = Integer.parseInt(date.substring(6));
            result.add(date + "#" + (result.isEmpty() ? "d" : "") + (day >= 15 && day <= 21 ? "r" : ""));
        }
        return String.join(",", result);
    }

    /** The expiry of a derivative from its description ("MAR 20 '26 100 Call"), ms; 0 for none. */
    static long expiry(BrokerageState.Contract c) {
        String[] w = String.valueOf(c.values.get(21)).split(" ");
        if (w.length < 3) {
            return 0;
        }
        SimpleDateFormat f = new SimpleDateFormat("MMM dd ''yy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(w[0] + " " + w[1] + " " + w[2]).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A position of quantity (negative: sold) in the contract, priced at its ask (bid when sold),
     * with the underlying lognormal at VOLATILITY until the expiry (a month for a stock): price,
     * probability of profit, expected profit, delta, margin (the cost) and maximal return (NaN:
     * without limit).
     */
    private static double[] evaluate(BrokerageState.Contract c, BrokerageState.Contract underlying, int quantity) {
        double price = Double.parseDouble(c.values.get(quantity > 0 ? 4 : 3));
        double spot = underlying.last();
        String[] w = String.valueOf(c.values.get(21)).split(" ");
        boolean option = "OPT".equals(c.values.get(20)) && w.length >= 5;
        double years = Math.max(1, ((option ? expiry(c) : System.currentTimeMillis() + 30 * DAY) - System.currentTimeMillis()) / (double) DAY) / 365;
        double sd = VOLATILITY * Math.sqrt(years);
        int sign = quantity > 0 ? 1 : -1;
        int units = Math.abs(quantity) * (option ? 100 : 1);
        if (!option) {
            double probUp = cdf(-sd / 2);
            return new double[]{price, quantity > 0 ? probUp : 1 - probUp, sign * (spot - price) * units, quantity, price * units, Double.NaN};
        }
        double strike = Double.parseDouble(w[3]);
        boolean call = w[4].equalsIgnoreCase("Call");
        double d1 = (Math.log(spot / strike) + sd * sd / 2) / sd;
        double value = call ? spot * cdf(d1) - strike * cdf(d1 - sd) : strike * cdf(sd - d1) - spot * cdf(-d1);
        double breakEven = call ? strike + price : strike - price;
        double beyond = cdf((Math.log(spot / breakEven) - sd * sd / 2) / sd);
        double prob = call == (quantity > 0) ? beyond : 1 - beyond;
        double delta = delta(call, spot, strike, years) * sign * units;
        double maxReturn = quantity > 0 ? (call ? Double.NaN : (strike - price) * units) : price * units;
        return new double[]{price, prob, sign * (value - price) * units, delta, price * units, maxReturn};
    }

    /** An option's delta for one unit of its underlying at the spot price, the years to its expiry and VOLATILITY: a call's from 0 to 1, a put's from -1 to 0. */
    static double delta(boolean call, double spot, double strike, double years) {
        double sd = VOLATILITY * Math.sqrt(years);
        double d1 = (Math.log(spot / strike) + sd * sd / 2) / sd;
        return call ? cdf(d1) : cdf(d1) - 1;
    }

    /** The standard normal distribution function. */
    private static double cdf(double x) {
        double t = 1 / (1 + 0.2316419 * Math.abs(x));
        double poly = t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        double tail = Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI) * poly;
        return x >= 0 ? 1 - tail : tail;
    }
}
