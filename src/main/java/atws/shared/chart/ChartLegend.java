/*
 * Shows, in place of the chart, a centred text with the message, the chart's labels and the
 * subtitle on up to three lines, in the palette's price and background colours. A click calls the
 * connection listener's onOpen once setListener has given one.
 */
package atws.shared.chart;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

/**
 * Stands in for the chart while it can't be painted: the message, the chart's labels and the
 * subtitle. Tapping it opens the chart settings.
 */
public class ChartLegend extends AppCompatTextView {
    private ChartConnectionListener m_listener;

    public ChartLegend(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            // Clicks before setListener do nothing.
            if (m_listener != null) {
                m_listener.onOpen();
            }
        });
    }

    public void setStyle(ChartColors colors) {
        setTextColor(colors.getPriceColor());
        setBackgroundColor(colors.getBackgroundColor());
    }

    void setListener(ChartConnectionListener listener) {
        m_listener = listener;
    }

    public void update(String message, int width, int height, List<String> legends, String subtitle) {
        // A null message leaves the first line empty. The message "Loading" with labels [1D, 5D]
        // and no subtitle gives "Loading\n1D  5D".
        StringBuilder sb = new StringBuilder(message == null ? "" : message);
        if (legends != null && !legends.isEmpty()) {
            sb.append('\n').append(TextUtils.join("  ", legends));
        }
        if (subtitle != null) {
            sb.append('\n').append(subtitle);
        }
        setText(sb);
        // The minimum size keeps the view as large as the chart area, even for short text.
        setMinimumWidth(width);
        setMinimumHeight(height);
    }
}
