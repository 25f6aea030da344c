package atws.shared.activity.order;

import java.util.List;

import app.chart.PriceProbability;
import app.control.OrderRecord;
import app.orders.ContractOrder;
import app.orders.Order;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.PriceFormatter;
import control.OrderSide;
import orders.OrderType;
import utils.AppLog;

/**
 * An order attached to a parent order or a position: a profit taker (limit) or a stop loss, with
 * the price the user sets (typed, stepped or dragged on the chart), whether it is switched on and
 * the probability of its price. While locked its price was set by the user.
 */
public class AttachedOrderBuilder {
    private final boolean m_profitTaker;
    private boolean m_enabled = true;
    private boolean m_locked;
    private String m_price;
    private char m_side;
    private PriceProbability m_probability;
    private boolean m_overridden;
    private String m_overridePrice;

    public AttachedOrderBuilder(boolean profitTaker) {
        m_profitTaker = profitTaker;
    }

    /** The attached order as the chart shows it: a limit (profit taker) or stop, on the side opposite the parent. */
    public Order getOrder() {
        if (AppLog.isEmpty(m_price)) {
            return null;
        }
        OrderType type = m_profitTaker ? OrderType.LIMIT : OrderType.STOP;
        return new Order(null, type.getName(), m_side, type.getDisplayName(), m_price, null, null, null);
    }

    public boolean isProfitTaker() {
        return m_profitTaker;
    }

    public boolean isLocked() {
        return m_locked;
    }

    public void setLocked(boolean locked) {
        m_locked = locked;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    /** Switched on with a price: the order is sent. */
    public boolean isSelected() {
        return m_enabled && !AppLog.isEmpty(m_price);
    }

    public String getPrice() {
        return m_price;
    }

    /** The price as the user set it. */
    public String getText() {
        return m_price;
    }

    public void setText(String price) {
        m_price = price;
        m_probability = null;
    }

    /** Adds this order to the chart's lines when it is switched on. */
    public void addTo(List<AttachedOrderBuilder> list) {
        if (m_enabled) {
            list.add(this);
        }
    }

    /**
     * Starts from the rules once they are known: the side opposite the parent's (a position, with no order id, gives
     * its exit side itself) and, without a price yet, the default price (a step of the tick from the parent's price,
     * on the side that takes profit or stops the loss).
     */
    public void init(ContractOrder rules, OrderRecord record, OrderData parent) {
        if (parent != null && parent.getSide() != null) {
            OrderSide side = OrderSide.fromCode(parent.getSide());
            m_side = (parent.getOrderId() == null ? side : side.opposite()).getCode();
        }
        if (AppLog.isEmpty(m_price) && rules != null) {
            String base = parent != null ? parent.getPrice() : null;
            Double price = AppLog.isEmpty(base) ? null : rules.getPriceFormatter().toDouble(base);
            if (price == null) {
                price = AppLog.parseDouble(defaultPrice(record, rules));
            }
            if (price != null) {
                boolean buyParent = m_side == 0 || OrderSide.fromCode(m_side).isSell();
                double step = rules.getPriceFormatter().toOffset(price * 0.02).getValue();
                boolean up = m_profitTaker == buyParent;
                m_price = rules.format(up ? price + step : price - step);
            }
        }
    }

    /** The price a position's exit orders start from: the contract's default price (OrderPriceUtils) in the rules' format. */
    public static String defaultPrice(OrderRecord record, ContractOrder rules) {
        Double price = OrderPriceUtils.computeDefaultPrice(record, rules);
        return AppLog.isInvalid(price) ? null : rules.format(price);
    }

    /** The line dragged on the chart sets the price. */
    public void updateFromChart(ChartTraderLine line, PriceFormatter rule) {
        setText(rule.format(line.getEffectivePrice()));
        m_locked = true;
    }

    public PriceProbability getProbability() {
        return m_probability;
    }

    public void setProbability(PriceProbability probability) {
        m_probability = probability;
    }

    /** The profit or loss amount the price gives, and whether it is a profit. */
    public void setOverride(boolean profit, String amount) {
        m_overridden = profit;
        m_overridePrice = amount;
    }

    public String getOverridePrice() {
        return m_overridePrice;
    }

    public boolean isOverridden() {
        return m_overridden;
    }

    /**
     * Order types the chart can show as a line with a price.
     */
    public static boolean isChartOrderType(OrderType type) {
        return type == OrderType.LIMIT || type == OrderType.STOP || type == OrderType.STOP_LIMIT
                || type == OrderType.TRAILING || type == OrderType.TRAILING_LIMIT;
    }

    public static boolean isTrailingType(OrderType type) {
        return type != null && type.isTrailing();
    }
}
