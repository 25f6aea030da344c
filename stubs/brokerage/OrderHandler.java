package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the brokerage server's order desk (part of BrokerageServer): the order preview
 * ("q": the amount (with the contract's multiplier), commission and position the order would make, and the account's equity, initial and
 * maintenance margin before, by and after it: the margins are half and a quarter of the gross position
 * value, positions valued at the last price in USD; the equity changes by the bought or sold position's
 * value less what it costs or brings and the commission), placing and modifying orders
 * ("o": a marketable order fills at once at the quote, keeping the execution and the position; a new limit order
 * left working more than 10% from the last price gets a warning, pushed once to its first status subscription),
 * cancels ("c": one order, or all of an account's working orders, with the user's manual cancel
 * time), order status requests and subscriptions ("os", pushed again on every change) and the
 * probabilities that a price is reached ("pp"), the order rules of a contract with the user's
 * preset and a bond's comparable bonds ("or") and the account an order is for ("ai"; its funds, "ad", are PortfolioHandler's).
 */
public class OrderHandler {
    private static final double COMMISSION_PER_SHARE = 0.005;
    private static final double MIN_COMMISSION = 1.0;
    private static final double VOLATILITY = 0.3;
    /** A new limit order this far from the last price (a fraction of it) is placed with a warning. */
    private static final double FAR_FROM_MARKET = 0.10;

    private final BrokerageServer m_server;
    private final BrokerageState m_state;
    /** The warnings of placed orders, sent once to the order's first status subscription. */
    private final Map<Long, String> m_warnings = new java.util.concurrent.ConcurrentHashMap<>();

    private OrderHandler(BrokerageServer server) {
        m_server = server;
        m_state = server.state();
    }

    public static void register(BrokerageServer server) {
        OrderHandler h = new OrderHandler(server);
        server.setHandler("q", h::onPreview);
        server.setHandler("o", h::onOrder);
        server.setHandler("c", h::onCancel);
        server.setHandler("os", h::onStatus);
        server.setHandler("pp", h::onProbabilities);
        server.setHandler("or", h::onRules);
        server.setHandler("ai", h::onAccountInfo);
    }

    /** The order types and times in force a contract's sec type allows, and its price increment. */
    private static String[] orderTypes(String secType) {
        switch (secType) {
            case "STK":
                return new String[]{"LMT", "MKT", "STP", "STP LMT", "TRAIL", "TRAIL LIMIT", "MIT", "LOC", "MOC", "REL"};
            case "OPT":
                return new String[]{"LMT", "MKT", "STP", "STP LMT", "REL"};
            case "CASH":
                return new String[]{"LMT", "MKT", "STP", "STP LMT", "TRAIL"};
            default:
                return new String[]{"LMT", "MKT", "STP", "STP LMT", "TRAIL", "TRAIL LIMIT", "MIT"};
        }
    }

    private static String[] tifs(String secType) {
        return "STK".equals(secType) ? new String[]{"DAY", "GTC", "IOC", "OPG"} : new String[]{"DAY", "GTC", "IOC"};
    }

    private static String tick(String secType) {
        switch (secType) {
            case "FUT":
                return "0.25";
            case "FOP":
                return "0.05";
            case "CASH":
                return "0.00005";
            default:
                return "0.01";
        }
    }

    /**
     * The order rules of a contract for the user: its price rule (the decimals and the increment of
     * its sec type: a cent for stocks and options, 0.25 for futures, ...), the order types and times
     * in force its sec type allows, its currency and price magnifier (GAMMA's), the default quantity, the user's accounts and preset;
     * a bond's muni compliance and comparable bonds.
     */
    private void onRules(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BrokerageState.Contract c = m_state.contract(FieldKeys.CONID_EX.get(r));
        if (c == null) {
            s.error(r, "no such contract " + FieldKeys.CONID_EX.get(r));
            return;
        }
        String secType = java.util.Objects.toString(c.values.get(20), "");
        String tick = tick(secType);
        BaseMessage reply = new BaseMessage("or");
        reply.add(FieldKeys.CONID_EX.create(c.conidEx));
        reply.add(FieldKeys.PRECISION.create(Math.max(2, tick.length() - tick.indexOf('.') - 1)));
        reply.add(FieldKeys.FORMAT_OPTION.create("0:" + tick));
        for (String t : orderTypes(secType)) {
            reply.add(FieldKeys.ORDER_TYPE.create(t));
        }
        for (String t : tifs(secType)) {
            reply.add(FieldKeys.TIF.create(t));
        }
        reply.add(FieldKeys.ORDER_CURRENCY.create(c.values.get(22)));
        if (c.priceMagnifier != 1) {
            reply.add(FieldKeys.PRICE_MAGNIFIER.create(c.priceMagnifier));
        }
        reply.add(FieldKeys.QUANTITY.create("CASH".equals(secType) ? "20000" : "100"));
        for (String a : m_state.accounts(s.user())) {
            reply.add(FieldKeys.ACCOUNT.create(a));
        }
        String preset = m_state.preset(s.user());
        if (preset != null) {
            reply.add(FieldKeys.JSON_PAYLOAD.create(preset));
            reply.add(FieldKeys.NAME.create(s.user() + " default"));
        }
        addComparableBonds(reply, c);
        s.reply(r, reply);
    }

    /**
     * A bond's comparable bonds: the stand-in's other bonds maturing within five years of it. With any, the rules carry the
     * muni compliance data (the bond and the comparable bonds shown, with their ask), the prompt asked before its order is
     * sent, and last, each comparable bond (from its CONIDEX on) with its quote: last price, size and exchange, bid, ask and
     * the ask's exchange under their column ids.
     */
    private void addComparableBonds(BaseMessage reply, BrokerageState.Contract bond) {
        if (!"BOND".equals(bond.values.get(20))) {
            return;
        }
        java.time.LocalDate maturity = java.time.LocalDate.parse(bond.values.get(80));
        StringBuilder data = new StringBuilder(bond.conidEx + ":");
        StringBuilder names = new StringBuilder();
        List<BrokerageState.Contract> comparable = new java.util.ArrayList<>();
        for (BrokerageState.Contract c : m_state.contracts()) {
            if (c != bond && "BOND".equals(c.values.get(20))
                    && Math.abs(java.time.temporal.ChronoUnit.DAYS.between(maturity, java.time.LocalDate.parse(c.values.get(80)))) < 5 * 365) {
                comparable.add(c);
                data.append(names.length() > 0 ? "," : "").append(c.conidEx).append('=').append(c.values.get(4));
                names.append(names.length() > 0 ? ", " : "").append(c.values.get(1));
            }
        }
        if (comparable.isEmpty()) {
            return;
        }
        reply.add(FieldKeys.MUNI_COMPLIANCE_STR.create(data.toString()));
        reply.add(FieldKeys.MUNI_COMPLIANCE_HTML.create("You were shown bonds comparable to <b>" + bond.values.get(1) + "</b>: " + names
                + ". Do you want to send the order?"));
        for (BrokerageState.Contract c : comparable) {
            reply.add(FieldKeys.CONIDEX.create(c.conidEx));
            reply.add(FieldKeys.SYMBOL.create(c.values.get(1)));
            reply.add(FieldKeys.DESCRIPTION.create(c.values.get(21)));
            reply.add(FieldKeys.SEC_TYPE.create(c.values.get(20)));
            for (int column : new int[] {2, 14, 15, 3, 4}) {
                reply.add(new messages.Field(column, c.values.get(column)));
            }
            reply.add(new messages.Field(18, c.values.get(15)));
        }
    }

    /** The account an order is for, as the ticket shows it. */
    private void onAccountInfo(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String account = FieldKeys.ACCOUNT.get(r);
        if (account == null || !m_state.accounts(s.user()).contains(account)) {
            s.error(r, "no such account " + account);
            return;
        }
        BaseMessage reply = new BaseMessage("ai");
        reply.add(FieldKeys.MESSAGE.create(account + " (" + s.user() + ")"));
        s.reply(r, reply);
    }

    private static double number(String text) {
        try {
            return text == null || text.isEmpty() ? 0 : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double commission(double quantity, double price) {
        double c = Math.max(MIN_COMMISSION, quantity * COMMISSION_PER_SHARE);
        return Math.min(c, Math.max(MIN_COMMISSION, quantity * price * 0.01));
    }

    /** The price an order would fill at now, or NaN when it is not marketable. */
    private static double fillPrice(BrokerageState.Contract c, char side, String type, double limit) {
        return fillPrice(c, side, type, limit, 0);
    }

    /** As above; a stop order (aux: its stop price) fills at the market once the market reached it. */
    private static double fillPrice(BrokerageState.Contract c, char side, String type, double limit, double aux) {
        double bid = number(c.values.get(3));
        double ask = number(c.values.get(4));
        boolean buy = side != 'S';
        double market = buy ? ask : bid;
        if ("MKT".equals(type)) {
            return market;
        }
        if ("LMT".equals(type) && (buy ? limit >= ask : limit <= bid)) {
            return market;
        }
        if ("STP".equals(type) && aux > 0 && (buy ? ask >= aux : bid <= aux)) {
            return market;
        }
        return Double.NaN;
    }

    private void onPreview(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BrokerageState.Contract c = m_state.contract(FieldKeys.CONID_EX.get(r));
        double qty = number(FieldKeys.QUANTITY.get(r));
        if (c == null || qty <= 0) {
            s.error(r, c == null ? "no such contract" : "The quantity must be greater than zero");
            return;
        }
        String type = FieldKeys.ORDER_TYPE.get(r);
        char side = FieldKeys.SIDE.get(r) != null ? FieldKeys.SIDE.get(r) : 'B';
        double price = "MKT".equals(type) ? number(c.values.get(side == 'S' ? 3 : 4)) : number(FieldKeys.LIMIT_PRICE.get(r));
        double amount = qty * price * c.multiplier();
        double commission = commission(qty, price);
        double position = m_state.position(s.user(), FieldKeys.ACCOUNT.get(r), c.conidEx);
        double change = side == 'S' ? -qty : qty;
        BaseMessage reply = new BaseMessage("q");
        reply.add(FieldKeys.SUCCESS.create(true));
        reply.add(FieldKeys.AMOUNT.create(money(amount) + ";" + money(commission) + ";" + money(amount + (side == 'S' ? -commission : commission))));
        reply.add(FieldKeys.POSITION.create(qtyText(position) + ";" + qtyText(change) + ";" + qtyText(position + change)));
        PortfolioHandler portfolio = m_server.portfolio();
        double[] t = portfolio.totals(FieldKeys.ACCOUNT.get(r));
        double rate = portfolio.rate(c.values.get(22));
        double unit = c.last() * c.multiplier() * rate;
        double grossChange = Math.abs((position + change) * unit) - Math.abs(position * unit);
        reply.add(FieldKeys.EQUITY.create(impact(t[0] + t[1], change * (unit - price * c.multiplier() * rate) - commission * rate)));
        reply.add(FieldKeys.MARGIN.create(impact(t[2] * PortfolioHandler.INITIAL_MARGIN, grossChange * PortfolioHandler.INITIAL_MARGIN)));
        reply.add(FieldKeys.MAINTENANCE.create(impact(t[2] * PortfolioHandler.MAINTENANCE_MARGIN, grossChange * PortfolioHandler.MAINTENANCE_MARGIN)));
        s.reply(r, reply);
    }

    /** "before;change;after" of an account value. */
    private static String impact(double before, double change) {
        return money(before) + ";" + money(change) + ";" + money(before + change);
    }

    private static String money(double v) {
        return String.format(java.util.Locale.US, "%,.2f", v);
    }

    private static String qtyText(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    /**
     * Places a new order, or modifies a working one (a request with its ORDER_ID); the orders
     * attached to it follow in blocks starting at ITEM_SEQUENCE. A marketable order fills at once
     * (an attached one once its parent filled). A request linked as an OCA group (GROUP_ID "oca":
     * the exit of a position or of a filled order) places only its attached orders, which cancel
     * each other when one fills.
     */
    private void onOrder(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        List<MessageBlock> blocks = MessageParser.parse(new int[]{FieldKeys.ITEM_SEQUENCE.getKey()}, r.getBody(), true);
        MessageBlock head = blocks.isEmpty() || blocks.get(0).hasField(FieldKeys.ITEM_SEQUENCE.getKey()) ? new MessageBlock() : blocks.get(0);
        boolean placing = m_state.order(parseId(FieldKeys.ORDER_ID.get(head))) == null;
        if ("oca".equals(FieldKeys.GROUP_ID.get(head))) {
            placeOca(s, r, blocks.subList(1, blocks.size()));
            return;
        }
        Object placed = place(s, head, null);
        if (placed instanceof String) {
            s.error(r, (String) placed);
            return;
        }
        BrokerageState.Order o = (BrokerageState.Order) placed;
        BrokerageState.Contract c = m_state.contract(o.conidEx);
        double last = number(c.values.get(2));
        if (placing && "LMT".equals(o.type) && last > 0 && Math.abs(o.price - last) > last * FAR_FROM_MARKET
                && Double.isNaN(fillPrice(c, o.side, o.type, o.price))) {
            m_warnings.put(o.id, "The limit price " + OrdersTradesHandler.price(c, o.price) + " is more than 10% away from the last price "
                    + OrdersTradesHandler.price(c, last) + ": the order may not fill for a long time.");
        }
        for (MessageBlock b : blocks) {
            if (b != head) {
                place(s, b, o.id);
            }
        }
        BaseMessage reply = new BaseMessage("o");
        reply.add(FieldKeys.ORDER_ID.create(o.id));
        reply.add(FieldKeys.ORDER_STATUS.create(o.status));
        reply.add(FieldKeys.PARENT_ORDER_ID.create(o.parentId));
        s.reply(r, reply);
        pushStatus(o);
        fillWorking();
    }

    /** Places the orders of an OCA group (each block one order); the reply names the first. */
    private void placeOca(BrokerageServer.Session s, FeatureUpdateMessage r, List<MessageBlock> blocks) throws IOException {
        List<BrokerageState.Order> placed = new java.util.ArrayList<>();
        for (MessageBlock b : blocks) {
            Object o = place(s, b, null);
            if (o instanceof String) {
                s.error(r, (String) o);
                return;
            }
            placed.add((BrokerageState.Order) o);
        }
        if (placed.isEmpty()) {
            s.error(r, "No orders to place");
            return;
        }
        for (BrokerageState.Order o : placed) {
            o.ocaGroup = "oca" + placed.get(0).id;
        }
        BaseMessage reply = new BaseMessage("o");
        reply.add(FieldKeys.ORDER_ID.create(placed.get(0).id));
        reply.add(FieldKeys.ORDER_STATUS.create(placed.get(0).status));
        s.reply(r, reply);
        for (BrokerageState.Order o : placed) {
            pushStatus(o);
        }
        fillWorking();
    }

    /** Makes or changes one order; its order, or the reason it was refused. */
    private Object place(BrokerageServer.Session s, MessageBlock r, Long parentId) {
        BrokerageState.Order o = m_state.order(parseId(FieldKeys.ORDER_ID.get(r)));
        String conidEx = o != null ? o.conidEx : FieldKeys.CONID_EX.get(r);
        BrokerageState.Contract c = m_state.contract(conidEx);
        double qty = number(FieldKeys.QUANTITY.get(r));
        String account = FieldKeys.ACCOUNT.get(r);
        if (c == null) {
            return "no such contract " + conidEx;
        }
        if (qty <= 0) {
            return "The quantity must be greater than zero";
        }
        if (o != null && !isWorking(o)) {
            return "The order " + o.id + " is " + o.status + " and cannot be modified";
        }
        Character side = FieldKeys.SIDE.get(r);
        if (o == null && (side == null || (side != 'B' && side != 'S'))) {
            return "The side must be B or S";
        }
        if (o == null) {
            o = m_state.addOrder(account != null ? account : m_state.accounts(s.user()).get(0), c.conidEx, side, qty, 0);
            Long parent = parseId(FieldKeys.PARENT_ORDER_ID.get(r));
            o.parentId = parent != null ? parent : parentId;
        }
        o.quantity = qty;
        String type = FieldKeys.ORDER_TYPE.get(r);
        o.type = type != null ? type : "LMT";
        o.price = number(FieldKeys.LIMIT_PRICE.get(r));
        o.auxPrice = number(FieldKeys.STOP_PRICE.get(r));
        if (FieldKeys.TIF.get(r) != null) {
            o.tif = FieldKeys.TIF.get(r);
        }
        if (FieldKeys.OUTSIDE_RTH.get(r) != null) {
            o.outsideRth = FieldKeys.OUTSIDE_RTH.get(r);
        }
        o.exchange = FieldKeys.EXCHANGE.get(r);
        o.trailingAmount = FieldKeys.TRAILING_AMOUNT.get(r);
        o.trailingUnit = FieldKeys.TRAILING_AMOUNT_UNIT.get(r);
        o.offsetPercent = FieldKeys.OFFSET_PERCENT.get(r);
        o.muniCompliance = FieldKeys.MUNI_COMPLIANCE_STR.get(r);
        return o;
    }

    private static boolean isWorking(BrokerageState.Order o) {
        return "Submitted".equals(o.status) || "PreSubmitted".equals(o.status);
    }

    /**
     * Fills every working order that is marketable now and whose parent (if any) filled; a fill
     * cancels the other orders of its OCA group. Each change is pushed to the order's subscribers.
     */
    private void fillWorking() throws IOException {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (BrokerageState.Order o : m_state.orders()) {
                BrokerageState.Order parent = m_state.order(o.parentId);
                BrokerageState.Contract c = m_state.contract(o.conidEx);
                if (!isWorking(o) || c == null || (parent != null && !"Filled".equals(parent.status))) {
                    continue;
                }
                double fill = fillPrice(c, o.side, o.type, o.price, o.auxPrice);
                if (!Double.isNaN(fill)) {
                    m_state.fill(o, fill);
                    pushStatus(o);
                    // a trade at the fill's price: the contract's (a combo's legs') quotes
                    for (BrokerageState.Contract traded : c.legs != null ? c.legs.keySet() : java.util.Collections.singleton(c)) {
                        WatchlistHandler.of(m_server).pushQuote(traded);
                    }
                    for (BrokerageState.Order other : m_state.orders()) {
                        if (other != o && o.ocaGroup != null && o.ocaGroup.equals(other.ocaGroup) && isWorking(other)) {
                            other.status = "Cancelled";
                            pushStatus(other);
                        }
                    }
                    changed = true;
                }
            }
        }
    }

    private static Long parseId(String text) {
        try {
            return text == null || text.isEmpty() ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Cancels one order, or (order id -1) all working orders of the account. */
    private void onCancel(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        Long id = parseId(FieldKeys.ORDER_ID.get(r));
        String account = FieldKeys.ACCOUNT.get(r);
        Long manualTime = FieldKeys.MANUAL_ORDER_TIME.get(r);
        BaseMessage reply = new BaseMessage("c");
        boolean found = false;
        for (BrokerageState.Order o : m_state.orders()) {
            boolean all = id != null && id == -1 && (account == null || account.equals(o.account));
            if (all || (id != null && o.id == id)) {
                found = true;
                if ("Submitted".equals(o.status) || "PreSubmitted".equals(o.status)) {
                    o.status = "Cancelled";
                    o.manualCancelTime = manualTime;
                    pushStatus(o);
                } else if (!all) {
                    reply.add(FieldKeys.ORDER_ID.create(o.id));
                }
            }
        }
        reply.add(FieldKeys.MESSAGE.create(found ? "" : "No such order " + id));
        s.reply(r, reply);
    }

    /** The status of an order; a subscription gets it again on every change. */
    private void onStatus(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BrokerageState.Order o = m_state.order(parseId(FieldKeys.ORDER_ID.get(r)));
        if (o == null) {
            s.error(r, "no such order " + FieldKeys.ORDER_ID.get(r));
            return;
        }
        boolean subscribe = "subscribe".equals(FieldKeys.COMMAND.get(r)) && r.getRequestId() != null;
        if (subscribe) {
            s.subscriptions().put(r.getRequestId(), "order:" + o.id);
        }
        s.reply(r, status(o));
        String warning = subscribe ? m_warnings.remove(o.id) : null;
        if (warning != null) {
            // the server's later word on the order, answering no request
            BaseMessage w = new BaseMessage("o");
            w.add(FieldKeys.ORDER_ID.create(o.id));
            w.add(FieldKeys.MESSAGE.create(o.status));
            w.add(FieldKeys.KEY.create("priceFarFromMarket"));
            w.add(FieldKeys.NOTE.create(warning));
            s.send(w);
        }
    }

    private BaseMessage status(BrokerageState.Order o) {
        BrokerageState.Contract c = m_state.contract(o.conidEx);
        BaseMessage m = new BaseMessage("os");
        m.add(FieldKeys.RESULT_CODE.create("C"));
        m.add(FieldKeys.MESSAGE.create(o.status));
        m.add(FieldKeys.ORDER_ID.create(o.id));
        m.add(FieldKeys.CONIDEX.create(o.conidEx));
        m.add(FieldKeys.SYMBOL.create(c != null ? c.values.get(1) : null));
        m.add(FieldKeys.SIDE.create(o.side));
        m.add(FieldKeys.SIZE.create(o.quantity));
        m.add(FieldKeys.SIZE_AND_FILLS.create(qtyText(o.filled) + "/" + qtyText(o.quantity)
                + (o.filled > 0 ? " @ " + OrdersTradesHandler.price(c, o.avgPrice) : "")));
        m.add(FieldKeys.TOTAL_SIZE.create(o.quantity));
        m.add(FieldKeys.CUM_FILL.create(o.filled));
        m.add(FieldKeys.ACCOUNT.create(o.account));
        m.add(FieldKeys.ORDER_CURRENCY.create(c != null ? c.values.get(22) : null));
        m.add(FieldKeys.ORDER_TYPE.create(o.type));
        m.add(FieldKeys.LIMIT_PRICE.create(o.price != 0 ? OrdersTradesHandler.price(c, o.price) : null));
        m.add(FieldKeys.STOP_PRICE.create(o.auxPrice != 0 ? OrdersTradesHandler.price(c, o.auxPrice) : null));
        m.add(FieldKeys.LAST_PRICE.create(o.filled > 0 ? OrdersTradesHandler.price(c, o.avgPrice) : null));
        m.add(FieldKeys.ORDER_STATUS.create(o.status));
        m.add(FieldKeys.TIF.create(o.tif));
        m.add(FieldKeys.OUTSIDE_RTH.create(o.outsideRth));
        m.add(FieldKeys.TRAILING_AMOUNT.create(o.trailingAmount));
        m.add(FieldKeys.TRAILING_AMOUNT_UNIT.create(o.trailingUnit));
        m.add(FieldKeys.OFFSET_PERCENT.create(o.offsetPercent));
        m.add(FieldKeys.PARENT_ORDER_ID.create(o.parentId));
        double shown = OrdersTradesHandler.shownPrice(o); // as the live orders list describes it
        m.add(FieldKeys.ORDER_DESCRIPTION.create((o.side == 'S' ? "SELL " : "BUY ") + qtyText(o.quantity) + " " + o.type
                + (shown != 0 ? " " + OrdersTradesHandler.price(c, shown) : "")));
        return m;
    }

    /** Sends an order's new status to every subscription of it. */
    private void pushStatus(BrokerageState.Order o) throws IOException {
        BaseMessage m = status(o);
        for (BrokerageServer.Session session : m_server.sessions()) {
            for (Map.Entry<String, String> e : session.subscriptions().entrySet()) {
                if (("order:" + o.id).equals(e.getValue())) {
                    m.getBlock().set(FieldKeys.REQUEST_ID.create(e.getKey()));
                    session.send(m);
                }
            }
        }
    }

    /**
     * The probability that the price touches each price asked for by the time given: the price
     * moves as a random walk (30% a year), so a price d standard deviations away is touched with
     * probability 2(1 - N(d)).
     */
    private void onProbabilities(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        BrokerageState.Contract c = m_state.contract(FieldKeys.SYMBOL.get(r));
        if (c == null) {
            s.error(r, "no such contract " + FieldKeys.SYMBOL.get(r));
            return;
        }
        String time = FieldKeys.TIME.get(r);
        double years = Math.max(1.0 / 365, (number(time) - System.currentTimeMillis()) / (365.0 * 24 * 3600 * 1000));
        double last = c.last();
        BaseMessage reply = new BaseMessage("pp");
        List<String> prices = r.getBlock().getAll(FieldKeys.ITEM.getKey());
        for (String p : prices) {
            double d = Math.abs(Math.log(number(p) / last)) / (VOLATILITY * Math.sqrt(years));
            double prob = Math.min(1, 2 * (1 - normal(d)));
            reply.add(FieldKeys.PROBABILITY.create(String.format(java.util.Locale.US, "%.4f", prob)));
            reply.add(FieldKeys.PROBABILITY_LABEL.create(p));
        }
        s.reply(r, reply);
    }

    /** The standard normal distribution function (Zelen and Severo's approximation). */
    private static double normal(double x) {
        double t = 1 / (1 + 0.2316419 * Math.abs(x));
        double d = 0.3989423 * Math.exp(-x * x / 2);
        double p = d * t * (0.3193815 + t * (-0.3565638 + t * (1.781478 + t * (-1.821256 + t * 1.330274))));
        return x > 0 ? 1 - p : p;
    }
}
