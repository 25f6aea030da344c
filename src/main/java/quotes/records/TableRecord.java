package quotes.records;

import app.control.OrderRecord;
import atws.shared.model.OrderModel;
import columns.ColumnIds;
import columns.ColumnSpec;

/**
 * The market data of a table's row: the contract's record, listened to while the row is subscribed.
 */
public class TableRecord {
    private static final ColumnSpec COLUMNS = new ColumnSpec(ColumnIds.DEFAULT);
    private final OrderRecord m_record;
    private final OrderModel m_listener;

    public TableRecord(OrderRecord record, Runnable onUpdate) {
        m_record = record;
        m_listener = new OrderModel(r -> onUpdate.run(), COLUMNS);
    }

    public OrderRecord record() {
        return m_record;
    }

    public void subscribe() {
        m_record.addListener(m_listener);
    }

    public void unsubscribe() {
        m_record.removeListener(m_listener);
    }
}
