package atws.activity.base;

/**
 * An activity whose header and drawer BaseActivity keeps up to date.
 */
public interface BaseLogicHost {
    BaseActivityLogic baseLogic();

    boolean showHeaderFyiButton();
}
