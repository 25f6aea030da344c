package atws.shared.activity.booktrader;

import java.math.BigDecimal;
import java.util.Hashtable;

import app.control.Control;
import app.orders.ContractOrder;
import app.orders.OrderData;
import app.orders.OrderRequest;
import app.orders.OrderStatusListener;
import app.orders.SettingsSync;
import atws.shared.activity.order.OrderActivity;
import messages.fields.FieldKeys;
import orders.OrderType;

/**
 * Moves one order to another price: it reads the order's status (its contract, account, size,
 * type, time in force) and sends the order again with its id and the new price.
 */
public class ModifyOrderHelper implements OrderStatusListener {
    private final OrderActivity<?> m_host;
    private final OrderData m_order;
    private double m_newPrice = -1;
    private Long m_pendingOrderId; // a move asked before the order's status came: sent when it comes
    private double m_pendingOldPrice;
    private boolean m_statusLost; // the status request timed out or was refused: the next move asks again

    public ModifyOrderHelper(OrderActivity<?> host, String orderKey) {
        m_host = host;
        m_order = new OrderData(Long.valueOf(orderKey));
        m_order.subscribe(this, false, -1L);
    }

    /** Synchronized with the status callbacks (the network's thread): a status that comes meanwhile finds the move kept. */
    public synchronized void modifyOrder(Long orderId, double oldPrice) {
        if (!m_order.hasData()) {
            m_pendingOrderId = orderId;
            m_pendingOldPrice = oldPrice;
            if (m_statusLost) {
                m_statusLost = false;
                m_order.subscribe(this, false, -1L);
            }
            return;
        }
        m_pendingOrderId = null;
        Number size = m_order.getTotalSize();
        double price = m_newPrice >= 0 ? m_newPrice : oldPrice;
        OrderType type = OrderType.fromCode(m_order.getOrderType());
        // a stop (limit) order and a trailing stop stand on the ladder at their stop price: that price moves, and a limit price keeps
        // its distance from it; any other order (a trailing stop limit too) stands at its limit price, and its stop price stays
        boolean stop = type == OrderType.STOP || type == OrderType.STOP_LIMIT || type == OrderType.TRAILING;
        double limitPrice = !stop ? price : m_order.getLimitPrice() == null ? 0
                : new BigDecimal(m_order.getLimitPrice()).subtract(new BigDecimal(m_order.getStopPrice())).add(BigDecimal.valueOf(price)).doubleValue();
        double stopPrice = stop ? price : m_order.getStopPrice() == null ? 0 : Double.parseDouble(m_order.getStopPrice());
        OrderRequest request = OrderRequest.create(m_order.getAccount(), m_order.getConid(), size != null ? size.doubleValue() : null, null, null,
                null, type, m_order.getSide(), limitPrice, stopPrice, null, null, m_order.getTif(),
                m_order.isOutsideRth(), orderId, m_order.getParentOrderId(), false, false);
        request.addField(FieldKeys.TRAILING_AMOUNT.create(m_order.getTrailingAmount()));
        request.addField(FieldKeys.TRAILING_AMOUNT_UNIT.create(m_order.getTrailingAmountUnit()));
        Control.getInstance().submitOrderRequest(request, m_host.getProgress());
    }

    public ContractOrder getOrder() {
        return SettingsSync.stored(m_order.getConid());
    }

    public void setNewPrice(double newPrice) {
        m_newPrice = newPrice;
    }

    public double getNewPrice() {
        return m_newPrice;
    }

    @Override
    public synchronized void onUpdate() {
        if (m_pendingOrderId != null) {
            modifyOrder(m_pendingOrderId, m_pendingOldPrice);
        }
    }

    /** The status was refused: as after a timeout, but the user is told the server's words. */
    @Override
    public synchronized void onFail(String errorMessage) {
        statusLost();
        m_host.getProgress().onError(errorMessage);
    }

    @Override
    public void onChange(Hashtable warnings, Long orderId, Long xref, String rawMessage) {
    }

    /** The status did not come: a kept move is dropped, the user is told and Modify answers again (it asks for the status anew). */
    @Override
    public synchronized void onTimeout() {
        statusLost();
        m_host.getProgress().onTimeout();
    }

    private void statusLost() {
        m_pendingOrderId = null;
        m_statusLost = true;
    }
}
