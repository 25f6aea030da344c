package atws.activity.base;

/**
 * A main screen that tells whether it was opened from the navigation menu and whether it is a root.
 */
public interface ActivityHost extends NavigationRoot {
}
