package atws.shared.activity.booktrader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.control.PriceFormatter;
import app.orders.ContractOrder;
import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import control.OrderSide;

/**
 * The screen that moves a book trader order: the order (side and id) and a list of prices around
 * its price to choose the new one from; the button sends the change.
 */
public class ModifyOrderLogic {
    private final ModifyOrderView m_view;
    private final View m_content;
    private final long m_orderId;
    private final char m_side;
    private final String m_price;
    private ModifyOrderCallbacks m_callbacks;
    private OrderSummary m_prices;

    public ModifyOrderLogic(ModifyOrderView view, View contentView, Intent intent) {
        m_view = view;
        m_content = contentView;
        m_orderId = intent.getLongExtra("atws.act.order.orderId", Long.MAX_VALUE);
        m_side = intent.getCharExtra("atws.act.contractdetails.orderSide", 'B');
        m_price = intent.getStringExtra("atws.activity.booktrader.basePrice");
    }

    public String getOrderKey() {
        return Long.toString(m_orderId);
    }

    public char getSide() {
        return m_side;
    }

    /** The order is shown with its prices; the button moves it to the chosen one. */
    public void bindSubscription(ModifyOrderCallbacks callbacks) {
        m_callbacks = callbacks;
        // the view is the screen (a decor view's context is not the activity)
        Activity activity = (Activity) m_view;
        ((TextView) m_content.findViewById(R.id.modify_order_title)).setText(OrderSide.fromCode(m_side).getDisplayName() + " "
                + ResourceStrings.getString(R.string.ORDER) + " " + m_orderId + " @ " + m_price);
        ContractOrder rules = callbacks.getOrder();
        PriceFormatter formatter = rules != null ? rules.getPriceFormatter() : PriceFormatter.getDefault();
        // a price chosen before the screen was made again stays chosen
        String chosen = callbacks.getNewPrice() >= 0 ? formatter.format(callbacks.getNewPrice()).toString() : m_price;
        m_prices = new OrderSummary(activity, LayoutInflater.from(activity), formatter, m_price, chosen,
                formatter.toTicks(formatter.parse(chosen).getValue()).getValue(), m_view.statusBarColor());
        m_content.findViewById(R.id.button_modify).setOnClickListener(v -> m_view.doTransmit(0));
    }

    public void transmit() {
        m_callbacks.setNewPrice(m_prices.value());
        m_callbacks.modifyOrder(m_orderId, PriceFormatter.getDefault().parse(m_price).getValue());
    }

    /** The chosen price is kept by the screen's controller, which outlives the screen. */
    public void saveState(Bundle outState) {
        if (m_prices != null) {
            m_callbacks.setNewPrice(m_prices.value());
        }
    }

    /** The confirmation (13) and the message (16) of the change. */
    public Dialog createDialog(int id) {
        switch (id) {
            case 13:
                return m_callbacks.getWarningDialog();
            case 16:
                return m_callbacks.getMessageDialog();
            default:
                return null;
        }
    }
}
