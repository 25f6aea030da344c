package atws.shared.model;

import app.control.OrderRecord;

import columns.ColumnSpec;

/**
 * A listener of a record (OrderRecord.addListener) that passes the record's updates on to its
 * listener, and names the columns it needs.
 */
public class OrderModel implements RecordUpdateListener {
    private final ColumnSpec m_columns;
    private volatile RecordUpdateListener m_listener;

    private partitions.PartitionFlags m_partitionFlags;

    /** A listener of the columns and of the values of each partition of the position (partitionFlags). */
    public OrderModel(RecordUpdateListener listener, ColumnSpec columns, partitions.PartitionFlags partitionFlags) {
        this(listener, columns);
        m_partitionFlags = partitionFlags;
    }

    public partitions.PartitionFlags getPartitionFlags() {
        return m_partitionFlags;
    }

    public OrderModel(RecordUpdateListener listener, ColumnSpec columns) {
        m_listener = listener;
        m_columns = columns;
    }

    public ColumnSpec getColumns() {
        return m_columns;
    }

    public RecordUpdateListener getListener() {
        return m_listener;
    }

    /**
     * A null listener stops the updates from being passed on.
     */
    public void setListener(RecordUpdateListener listener) {
        m_listener = listener;
    }

    /** The record's values as they are now go to the listener (its updates follow once it listens to the record). */
    public void setContract(OrderRecord record) {
        updateFromRecord(record);
    }

    @Override
    public void updateFromRecord(OrderRecord record) {
        final RecordUpdateListener listener = m_listener;
        if (listener != null) {
            listener.updateFromRecord(record);
        }
    }
}
