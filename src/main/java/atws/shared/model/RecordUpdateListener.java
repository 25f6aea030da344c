package atws.shared.model;

import app.control.OrderRecord;

/**
 * Told of each update of a market data record.
 */
public interface RecordUpdateListener {
    void updateFromRecord(OrderRecord record);
}
