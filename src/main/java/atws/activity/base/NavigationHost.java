package atws.activity.base;

/**
 * A screen that takes part in the navigation menu's root handling.
 */
public interface NavigationHost extends NavigationRoot, atws.activity.menu.NavigableActivity {
    /** By default nothing to finish first: leaves at once. */
    @Override
    default void navigateAway(Runnable afterAway) {
        afterAway.run();
    }
}
