/*
 * Keeps its own copy of the given allocations and hands out only a read-only view of it.
 * hasAllocations checks a plain list instead, treating null as empty.
 */
package partitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parts of a position held in the partitions of the account (partitioned portfolio).
 */
public class PartitionAllocations {
    private final List<PartitionAllocation> m_allocations;

    public PartitionAllocations(List<PartitionAllocation> allocations) {
        // The copy means later changes to the caller's list do not reach this object. A null list
        // throws here.
        m_allocations = new ArrayList<>(allocations);
    }

    public List<PartitionAllocation> allocations() {
        return Collections.unmodifiableList(m_allocations);
    }

    public boolean isEmpty() {
        return m_allocations.isEmpty();
    }

    public static boolean hasAllocations(List<PartitionAllocation> allocations) {
        return allocations != null && !allocations.isEmpty();
    }
}
