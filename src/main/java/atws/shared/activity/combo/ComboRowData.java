package atws.shared.activity.combo;

import app.control.OrderRecord;
import data.rows.OrderRowModel;

/**
 * One strike of an expiry of the chain: its call and its put (either may be missing).
 */
public class ComboRowData extends OrderRowModel {
    private final String m_strike;
    private OrderRecord m_call;
    private OrderRecord m_put;

    public ComboRowData(String strike) {
        m_strike = strike;
    }

    public String getStrike() {
        return m_strike;
    }

    public OrderRecord getRecord(boolean call) {
        return call ? m_call : m_put;
    }

    void setRecord(boolean call, OrderRecord record) {
        if (call) {
            m_call = record;
        } else {
            m_put = record;
        }
    }

    /** The market data status of the call's (call) or the put's record; null without one. */
    public String getMarketDataFlags(boolean call) {
        final OrderRecord record = getRecord(call);
        return record == null ? null : record.getStatus();
    }
}
