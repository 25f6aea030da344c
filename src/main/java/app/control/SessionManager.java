package app.control;

import columns.ColumnRow;

import model.ActivityModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps market data sessions: records made for a contract by the subclass, kept by their key.
 */
public abstract class SessionManager {
    protected final Map<String, OrderRecord> sessions = new ConcurrentHashMap<String, OrderRecord>();

    protected abstract OrderRecord createSession(ActivityModel model);

    /**
     * Makes and keeps a session for the contract; the listener, if any, is told of its updates and
     * the state, if any, is set on it.
     */
    public OrderRecord registerSession(ActivityModel model, ResultListener listener, MarketDataUtils state) {
        OrderRecord record = createSession(model);
        sessions.put(record.getKey(), record);
        if (state != null) {
            record.setState(state);
        }
        if (listener != null) {
            record.requestSnapshot(listener);
        }
        return record;
    }

    /** The rows of every session that has values. */
    public List<ColumnRow> getActiveSessions() {
        List<ColumnRow> rows = new ArrayList<ColumnRow>();
        for (OrderRecord record : sessions.values()) {
            ColumnRow row = record.toRow();
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    public void updateAll(boolean forced) {
        for (OrderRecord record : sessions.values()) {
            record.refresh(forced);
        }
    }
}
