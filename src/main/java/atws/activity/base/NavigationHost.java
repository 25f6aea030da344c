package atws.activity.base;

/**
 * A screen that takes part in the navigation menu's root handling.
 */
public interface NavigationHost extends NavigationRoot {
}
