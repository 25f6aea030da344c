/*
 * Base for navigation drawers: a subclass builds the NavMenuBuilder, and every drawer item
 * selection is forwarded to it. activate refreshes the menu's action views and deactivate
 * unregisters its listeners.
 */
package atws.activity.menu;

import android.app.Activity;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

public abstract class NavDrawerController {

    private NavMenuBuilder menuController;

    public NavMenuBuilder getMenuController() {
        return menuController;
    }

    public NavDrawerController(Activity activity, NavigationView navigationView) {
        menuController = createController(activity, navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                menuController.onNavItemSelected(item);
                // Returning false tells NavigationView not to mark the item as selected.
                return false;
            }
        });
    }

    public void activate() {
        menuController.refreshActionViews();
    }

    public void deactivate() {
        menuController.unregisterListeners();
    }

    /**
     * Called from the constructor, before any subclass fields are set.
     */
    protected abstract NavMenuBuilder createController(Activity activity, NavigationView navigationView);
}
