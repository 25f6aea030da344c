/*
 * Builds the book trader ladder by merging one contract's market depth with the user's live orders
 * on it. subscribeData opens the depth request, whose id the host keeps, starts the orders feed
 * and asks for the order rules; unsubscribeData cancels the request by that id and stops the feed.
 * Every depth answer, depth error and orders change runs rebuild, which replaces the whole level
 * list and posts the listener to the activity. Readers such as getLevels and centerIndex only see
 * finished lists.
 */
package atws.shared.activity.booktrader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import app.control.Control;
import app.orders.ContractOrder;
import app.orders.Order;
import app.orders.RulesCallback;
import app.orders.SettingsSync;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.LiveOrdersSubscription;
import callback.ResponseCallback;
import columns.ColumnIds;
import data.rows.OrderRowModel;
import data.filters.base.ContractFilterDefaults;
import data.orders.OrderCollection;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;
import model.ActivityModel;
import utils.AppLog;

/**
 * The ladder's data: the depth of the contract (sizes bid and asked at each price, request "dp",
 * sent again on every change) and the user's working orders of the contract (the live orders feed),
 * as levels from the highest price down. The listener is told (on the UI thread) of each change.
 */
public class BookTraderDataSource {
    /** One price of the ladder: the sizes at it and the working orders at it. */
    public static class Level {
        public final double price;
        public final String priceText;
        public double bidSize;
        public double askSize;
        public final List<Order> orders = new ArrayList<>();

        Level(double price, String priceText) {
            this.price = price;
            this.priceText = priceText;
        }
    }

    private final BookTraderSubscriptionHost m_host;
    private final String m_conidExchange;
    private final String m_secType;
    private final LiveOrdersSubscription m_orders;
    private volatile BookTraderLogic.Status m_status = BookTraderLogic.Status.LOADING;
    /**
     * Never changed in place: rebuild swaps in a new list, so a reader on another thread holds a
     * complete snapshot.
     */
    private volatile List<Level> m_levels = Collections.emptyList();
    private volatile FeatureUpdateMessage m_depth;
    private volatile String m_error;
    /**
     * The last price from the most recent depth that carried one; it stays 0 until one arrives.
     */
    private double m_last;
    private Runnable m_listener;

    BookTraderDataSource(BookTraderSubscriptionHost host, String conidExchange, String secType) {
        m_host = host;
        m_conidExchange = conidExchange;
        m_secType = secType;
        // The orders feed's errors are only logged, so the ladder keeps showing depth without
        // orders.
        m_orders = new LiveOrdersSubscription(new ActivityModel(conidExchange),
                Arrays.asList(ColumnIds.ORDER_ID, ColumnIds.SIDE, ColumnIds.QUANTITY, ColumnIds.LIMIT_PRICE), ContractFilterDefaults.DEFAULT) {
            @Override
            public void onError(String error) {
                AppLog.error("BookTrader orders: " + error);
            }
        };
        m_orders.getModel().addListener(this::rebuild);
    }

    public String getConidExchange() {
        return m_conidExchange;
    }

    public String getSecType() {
        return m_secType;
    }

    public BookTraderLogic.Status getStatus() {
        return m_status;
    }

    public String getError() {
        return m_error;
    }

    /** The levels, highest price first. */
    public List<Level> getLevels() {
        return m_levels;
    }

    /** The index of the level nearest the last price (the middle of the ladder). */
    public int centerIndex() {
        // Ties keep the earlier, higher price, and an empty ladder gives 0. For example, with
        // levels 10.02, 10.01, 10.00 and last 10.006, the distances are .014, .004 and .006, so
        // the result is 1.
        List<Level> levels = m_levels;
        int best = 0;
        for (int i = 0; i < levels.size(); i++) {
            if (Math.abs(levels.get(i).price - m_last) < Math.abs(levels.get(best).price - m_last)) {
                best = i;
            }
        }
        return best;
    }

    /** The view that shows the levels; null when none does. */
    public void setListener(Runnable listener) {
        m_listener = listener;
    }

    public void subscribeData() {
        String id = Control.getInstance().requestMarketDepth(m_conidExchange, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                m_depth = message;
                // The status is set before rebuild so the view it wakes already sees READY.
                m_status = BookTraderLogic.Status.READY;
                rebuild();
            }

            @Override
            protected void onError(String error) {
                m_error = error;
                m_status = BookTraderLogic.Status.FAILED;
                // Depth already held is not cleared, so the last good depth and the orders are
                // still posted, now with the status FAILED.
                rebuild();
            }
        });
        // A missing id is stored as Long.MAX_VALUE, the "no request open" value that
        // unsubscribeData checks.
        m_host.setRequestId(id != null ? Long.parseLong(id) : Long.MAX_VALUE);
        m_orders.start();
        // the order entry and the change of an order take the contract's rules from those kept
        Control.getInstance().requestOrderRules(m_conidExchange, 'B', null, new RulesCallback() {
            @Override
            public void onRules(ContractOrder rules) {
                SettingsSync.store(m_conidExchange, rules);
            }

            @Override
            public void onFail(String error) {
                AppLog.error("BookTrader rules: " + error);
            }
        }, null, false);
    }

    public void unsubscribeData() {
        long id = m_host.getRequestId();
        if (id != Long.MAX_VALUE) {
            Control.getInstance().sendRawMessage(Long.toString(id));
            // Resetting the id makes a second unsubscribe send nothing for the depth.
            m_host.setRequestId(Long.MAX_VALUE);
        }
        m_orders.stop();
    }

    /** The levels of the depth and the orders' prices, merged; the view is told. */
    private synchronized void rebuild() {
        // In reverse key order, values() yields the highest price first, which is what getLevels
        // promises.
        TreeMap<Double, Level> levels = new TreeMap<>(Collections.reverseOrder());
        FeatureUpdateMessage depth = m_depth;
        if (depth != null) {
            // The price of the message's top block is the last price; when it is absent, the
            // previous one is kept.
            Double last = FieldKeys.PRICE.get(MessageParser.parseBlock(depth.getBody()));
            m_last = last != null ? last : m_last;
            // Each QUOTE_LEVEL block is one depth row, and rows without both a price and a size
            // are skipped.
            for (MessageBlock b : MessageParser.parse(new int[]{FieldKeys.QUOTE_LEVEL.getKey()}, depth.getBody())) {
                Double price = FieldKeys.PRICE.get(b);
                Double size = FieldKeys.SIZE.get(b);
                if (price != null && size != null) {
                    Level level = level(levels, price, FieldKeys.PRICE.getText(b));
                    // Only side 'S' is the ask, and any other or absent side counts as the bid. A
                    // later row at the same price and side overwrites the size.
                    if (Character.valueOf('S').equals(FieldKeys.SIDE.get(b))) {
                        level.askSize = size;
                    } else {
                        level.bidSize = size;
                    }
                }
            }
        }
        OrderCollection orders = m_orders.getModel().getOrders();
        // The collection is iterated while its own lock is held.
        synchronized (orders) {
            for (OrderRowModel row : orders) {
                Order o = ((LiveOrderRow) row).getOrder();
                // Orders with an empty or non-numeric display price are left off the ladder.
                Double price = parse(o.getDisplayPrice());
                if (price != null) {
                    level(levels, price, o.getDisplayPrice()).orders.add(o);
                }
            }
        }
        m_levels = new ArrayList<>(levels.values());
        // The listener is read once, so a setListener(null) made meanwhile cannot turn the posted
        // value into null.
        final Runnable listener = m_listener;
        if (listener != null) {
            m_host.asSubscription().postToActivity(listener);
        }
    }

    private static Level level(TreeMap<Double, Level> levels, double price, String text) {
        // Map keys match only on exact doubles, so a linear scan with a 1e-9 tolerance lets
        // float-drifted prices share one level. The text of the first price seen is kept, and
        // depth rows come before orders.
        for (Level l : levels.values()) {
            if (Math.abs(l.price - price) < 1e-9) {
                return l;
            }
        }
        Level l = new Level(price, text);
        levels.put(price, l);
        return l;
    }

    private static Double parse(String text) {
        try {
            // Null, empty and unparsable text all give null, which the caller treats as no price.
            return text == null || text.isEmpty() ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
