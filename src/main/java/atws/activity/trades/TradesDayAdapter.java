/*
 * Builds the seven day chips once, at construction. Today comes first, then each earlier day, each
 * with a label and a cutoff time. getDayItem clamps any index into range. getDayIndex maps an
 * unknown item to today's position, 0, while positionOf returns -1 for it.
 */
package atws.activity.trades;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import atws.app.R;
import atws.shared.ui.SelectionAdapter;

/**
 * The day chips above the trades list: today and the six days before it. A selected day shows the
 * trades up to its end.
 */
public class TradesDayAdapter extends SelectionAdapter<SelectionAdapter.SelectableViewHolder, TradesDayAdapter.DayItem> {
    private static final int DAYS = 7;
    private final FragmentActivity m_activity;
    private final List<DayItem> m_days = new ArrayList<>();

    public TradesDayAdapter(FragmentActivity activity) {
        m_activity = activity;
        Calendar day = Calendar.getInstance();
        // Moves the time to 23:59:59, so each cutoff covers its whole day; milliseconds are not
        // set and keep the current time's value.
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        for (int i = 0; i < DAYS; i++) {
            String label = i == 0 ? activity.getString(R.string.TODAY) : DateFormat.format("EEE d", day).toString();
            // Today gets Long.MAX_VALUE, so every trade passes its cutoff; earlier days get the
            // end of that day and a label of weekday abbreviation plus day of month.
            m_days.add(new DayItem(label, i == 0 ? Long.MAX_VALUE : day.getTimeInMillis()));
            // Steps one day back; Calendar rolls across month and year starts, so seven steps
            // always give seven consecutive days.
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    public DayItem getDayItem(int index) {
        // For example, index -3 gives today and index 10 gives the seventh, oldest day.
        return m_days.get(Math.max(0, Math.min(index, m_days.size() - 1)));
    }

    public int getDayIndex(DayItem item) {
        // DayItem does not override equals, so only the very instances built here are found.
        return Math.max(0, m_days.indexOf(item));
    }

    @Override
    public int positionOf(DayItem data) {
        return m_days.indexOf(data);
    }

    @Override
    protected DayItem getItem(int position) {
        return m_days.get(position);
    }

    @Override
    public int getItemCount() {
        return m_days.size();
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(m_activity).inflate(R.layout.trades_day_item, parent, false);
        return new SelectableViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ((TextView) holder.itemView.findViewById(R.id.day_label)).setText(m_days.get(position).label);
    }

    /**
     * A day: its label and the time up to which its trades are shown.
     */
    public static class DayItem {
        public final String label;
        public final long lastTradeTime;

        DayItem(String label, long lastTradeTime) {
            this.label = label;
            this.lastTradeTime = lastTradeTime;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
