package atws.shared.activity.partitions;

/**
 * A screen that shows a position's partitions (partitioned portfolio).
 */
public interface PartitionHost {

    /** What a partition view tells its host. */
    interface Callbacks {
    }
}
