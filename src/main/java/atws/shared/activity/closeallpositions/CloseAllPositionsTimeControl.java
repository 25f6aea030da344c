package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import account.Account;
import atws.shared.R;
import atws.shared.activity.order.OrderCapabilities;
import atws.shared.activity.order.OrderRow;

/**
 * A row of the close-all forms holding a time the orders carry (the time the user placed them, or
 * the time they are to be cancelled), for accounts whose orders need it: it starts at now, and a
 * tap on the row picks another time of today.
 */
public class CloseAllPositionsTimeControl {
    private final OrderCapabilities m_host;
    private final OrderRow.ValueListener m_listener;
    private Activity m_activity;
    private final TextView m_value;
    private Long m_time;

    public CloseAllPositionsTimeControl(OrderCapabilities host, Activity activity, View row, OrderRow.ValueListener listener) {
        m_host = host;
        m_activity = activity;
        m_listener = listener;
        m_value = (TextView) row.findViewById(R.id.cap_row_value);
        row.setOnClickListener(v -> pick());
    }

    private void pick() {
        if (m_activity == null) {
            return;
        }
        final Calendar c = Calendar.getInstance();
        if (m_time != null) {
            c.setTimeInMillis(m_time);
        }
        new TimePickerDialog(m_activity, (view, hour, minute) -> {
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            m_time = c.getTimeInMillis();
            show();
            m_listener.onChange(this, m_time);
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(m_activity)).show();
    }

    /** The account's orders carry a time: the row starts at now; else it holds none. */
    public void setAccount(Account account) {
        m_time = Account.requiresManualTime(account) ? System.currentTimeMillis() : null;
        show();
    }

    public void onAccountSelected(Account account) {
        setAccount(account);
    }

    public void restoreTime(String saved) {
        m_time = Long.valueOf(saved);
        show();
    }

    /** The time the orders carry, 0 for none. */
    public long getTime() {
        return m_time != null && m_host.isManualOrderTimeSupported() ? m_time : 0;
    }

    public String getSavedState() {
        return m_time != null ? String.valueOf(m_time) : null;
    }

    private void show() {
        if (m_value != null) {
            m_value.setText(m_time == null ? "" : DateFormat.getTimeFormat(m_value.getContext()).format(m_time));
        }
    }

    public void release() {
        m_activity = null;
    }
}
