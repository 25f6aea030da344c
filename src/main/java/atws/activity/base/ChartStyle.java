package atws.activity.base;

/**
 * An activity whose header and drawer BaseActivity keeps up to date.
 */
public interface ChartStyle {
    BaseActivityLogic baseLogic();

    boolean showHeaderFyiButton();
}
