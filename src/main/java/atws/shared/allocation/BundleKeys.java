package atws.shared.allocation;

/**
 * Keys of the allocation dialog's arguments.
 */
public final class BundleKeys {
    public static final String EXPANDED_STATE = "atws.allocation.expanded_state";

    private BundleKeys() {
    }
}
