package atws.shared.ui.table;

/**
 * A layout whose last width measure spec its cells size themselves by.
 */
public interface MeasureSpecSource {
    int getMeasureSpec();
}
