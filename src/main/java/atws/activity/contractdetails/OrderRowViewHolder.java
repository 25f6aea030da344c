/*
 * Fills an order row's views from an order. The constructor finds the views once, and bind can
 * then be called again and again as a recycled row shows another order.
 */
package atws.activity.contractdetails;

import android.view.View;
import android.widget.TextView;

import app.orders.Order;
import atws.app.R;
import data.orders.rows.OrderRow;
import utils.AppLog;

/**
 * The views of one order row: side, description (type and price), filled quantity and status; in
 * a list the row also shows the order's id.
 */
public class OrderRowViewHolder {
    private final TextView m_side;
    private final TextView m_description;
    private final TextView m_filled;
    private final TextView m_status;
    private final TextView m_id;

    public OrderRowViewHolder(View view, boolean inList) {
        m_side = view.findViewById(R.id.order_side);
        m_description = view.findViewById(R.id.order_description);
        m_filled = view.findViewById(R.id.order_filled);
        m_status = view.findViewById(R.id.order_status);
        m_id = view.findViewById(R.id.order_id);
        // The id view is hidden outside lists.
        m_id.setVisibility(inList ? View.VISIBLE : View.GONE);
    }

    public void bind(OrderRow row) {
        // Binding a row just binds the order it wraps.
        bind(row.getOrder());
    }

    public void bind(Order order) {
        Character side = order.getSideCode();
        // A missing side code leaves the text blank. 'B' reads as buy, and any other code reads as
        // sell.
        m_side.setText(side == null ? "" : m_side.getContext().getString(side == 'B' ? R.string.BUY : R.string.SELL));
        m_description.setText(AppLog.notNull(order.getDescription()));
        Number filled = order.getFilledSize();
        // With no filled size the text is blank. With a size but an empty filled price it shows
        // only the size, such as "100". With both it shows "100 @ 12.5".
        m_filled.setText(filled == null ? "" : AppLog.notNull(order.getFilledPrice()).isEmpty() ? filled.toString() : filled + " @ " + order.getFilledPrice());
        m_status.setText(AppLog.notNull(order.getStatus()));
        m_id.setText(String.valueOf(order.getOrderId()));
    }
}
