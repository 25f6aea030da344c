package atws.activity.combo;

/**
 * A chain's data that has second values for the expiry tabs.
 */
interface ChartPaintData {
    boolean hasSecondaryValues();
}
