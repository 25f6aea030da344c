package account;

/**
 * How the orders of an account group or profile are shared out unless the user says otherwise.
 */
public class AllocationSettings {
    private final OrderAllocation m_defaultAllocation;

    public AllocationSettings(OrderAllocation defaultAllocation) {
        m_defaultAllocation = defaultAllocation;
    }

    public OrderAllocation getDefaultAllocation() {
        return m_defaultAllocation;
    }
}
