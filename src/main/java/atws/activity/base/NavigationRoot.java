package atws.activity.base;

/**
 * A screen that may be a root of the navigation (back opens the navigation menu there). By default
 * a screen is a root when it was opened from the navigation menu.
 */
public interface NavigationRoot {
    boolean fromNavMenu();

    default boolean isNavigationRoot() {
        return fromNavMenu();
    }
}
