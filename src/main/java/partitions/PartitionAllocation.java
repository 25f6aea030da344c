package partitions;

/**
 * A part of a position held in one partition of the account (partitioned portfolio): the
 * partition's id, the allocation's id and the size of the position in it.
 */
public class PartitionAllocation {
    private final String m_id;
    private final String m_partitionId;
    private final String m_position;

    public PartitionAllocation(String id, String partitionId, String position) {
        m_id = id;
        m_partitionId = partitionId;
        m_position = position;
    }

    public String id() {
        return m_id;
    }

    public String partitionId() {
        return m_partitionId;
    }

    public String position() {
        return m_position;
    }
}
