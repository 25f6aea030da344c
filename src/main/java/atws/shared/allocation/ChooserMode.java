package atws.shared.allocation;

/**
 * Which kind of account chooser opens the allocation dialog.
 */
public enum ChooserMode {
    PRIMARY_CHOOSER,
    PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT,
    SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS
}
