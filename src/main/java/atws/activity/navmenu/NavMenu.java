package atws.activity.navmenu;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The navigation menu of a screen: a drawer that can be shown and hidden.
 */
public interface NavMenu {
    DrawerLayout getDrawerLayout();

    void show();

    void hide();
}
