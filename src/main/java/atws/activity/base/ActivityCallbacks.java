package atws.activity.base;

/**
 * A screen that decides for itself whether it is a navigation root.
 */
public interface ActivityCallbacks extends NavigationRoot {
}
