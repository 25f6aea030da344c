package atws.activity.base;

/**
 * A screen that hosts the navigation menu.
 */
public interface NavMenuHost extends NavigationRoot {
}
