package atws.activity.menu;

/**
 * A screen that must finish its own work (e.g. ask to save) before the navigation menu leaves it.
 */
public interface NavigableActivity {
    /**
     * Leaves the screen, then runs afterAway.
     */
    void navigateAway(Runnable afterAway);
}
