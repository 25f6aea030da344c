package atws.shared.activity.booktrader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.PriceFormatter;
import atws.shared.R;
import atws.shared.ui.component.CenterScrollView;

/**
 * The price of the book trader's order: a list of prices (the price list) a few price increments
 * above and below the price the order entry started from, the chosen one marked; value() is the
 * chosen price.
 */
public class OrderSummary {
    /** The price list is at most this many times its minimum height. */
    public static final int SCALE_FACTOR = 2;
    private static final int STEPS = 10;

    private final CenterScrollView m_list;
    private final int m_markColor;
    private double m_value;
    private TextView m_chosen;

    /**
     * @param basePriceTicks the price in price increments: the increment is the price divided by it
     */
    public OrderSummary(Activity activity, LayoutInflater inflater, PriceFormatter formatter, String basePrice, String fmtPrice,
                        double basePriceTicks, int markColor) {
        m_list = activity.findViewById(R.id.price_list);
        m_markColor = markColor;
        m_value = formatter.parse(fmtPrice).getValue();
        double step = basePriceTicks > 0 ? m_value / basePriceTicks : 0.01;
        LinearLayout prices = (LinearLayout) m_list.getChildAt(0);
        prices.removeAllViews();
        for (int i = STEPS; i >= -STEPS; i--) {
            final double price = formatter.parse(formatter.format(m_value + i * step).toString()).getValue(); // the price the row shows
            final TextView row = (TextView) inflater.inflate(R.layout.booktrader_price_row, prices, false);
            row.setText(formatter.format(price));
            row.setOnClickListener(v -> choose(row, price));
            prices.addView(row);
            if (i == 0) {
                choose(row, price);
            }
        }
        m_list.center();
    }

    private void choose(TextView row, double price) {
        if (m_chosen != null) {
            m_chosen.setBackgroundColor(0);
        }
        m_chosen = row;
        m_value = price;
        row.setBackgroundColor(m_markColor);
        m_list.setSelected(row);
    }

    public double value() {
        return m_value;
    }
}
