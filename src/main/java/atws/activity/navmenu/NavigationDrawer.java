/*
 * Puts a screen's content into a drawer layout and adds an optional panel on the end side. It
 * hosts the navigation menu in the layout's navigation view through a NavDrawerController, whose
 * menu builder is a NavMenuController made with this drawer. The menu opens and closes as the
 * start-side drawer, and show refreshes the items before opening. The screen calls activate when
 * it resumes and destroy when it goes.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import atws.activity.menu.NavDrawerController;
import atws.activity.menu.NavMenuBuilder;
import atws.activity.menu.NavMenuController;
import atws.app.R;

import com.google.android.material.navigation.NavigationView;

/**
 * The navigation drawer of a screen: the screen's content, the navigation menu on the left (built
 * by NavMenuController) and an optional panel on the right.
 */
public class NavigationDrawer implements NavMenu {
    private final DrawerLayout m_layout;
    private final NavDrawerController m_controller;

    public NavigationDrawer(AppCompatActivity activity, DrawerLayout layout, View content, NavDrawerParams rightDrawerParams) {
        m_layout = layout;
        final FrameLayout contentFrame = (FrameLayout) layout.findViewById(R.id.nav_menu_content);
        // The content fills the frame in both directions.
        contentFrame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (rightDrawerParams != null) {
            final View panel = activity.getLayoutInflater().inflate(rightDrawerParams.layoutId(), layout, false);
            // A width of 0 or more is taken as pixels, so 300 gives a 300 px panel; a negative
            // one, such as -1, becomes WRAP_CONTENT.
            final int width = rightDrawerParams.widthPx() >= 0 ? rightDrawerParams.widthPx() : ViewGroup.LayoutParams.WRAP_CONTENT;
            // END gravity makes the panel a second drawer on the end side, so show, hide and
            // isShown, which all work on START, leave it alone.
            layout.addView(panel, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.END));
        }
        final NavigationView navigationView = (NavigationView) layout.findViewById(R.id.nav_menu_nav_view);
        m_controller = new NavDrawerController(activity, navigationView) {
            @Override
            protected NavMenuBuilder createController(Activity a, NavigationView view) {
                // The controller asks for its menu builder here; it gets a NavMenuController made
                // with this drawer and the given activity and view.
                return new NavMenuController(NavigationDrawer.this, (AppCompatActivity) a, view);
            }
        };
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return m_layout;
    }

    public NavMenuBuilder getMenuController() {
        return m_controller.getMenuController();
    }

    @Override
    public void show() {
        // Items are refreshed before the drawer opens, so counters and marks are current when the
        // user sees them.
        refresh();
        m_layout.openDrawer(GravityCompat.START);
    }

    @Override
    public void hide() {
        if (m_layout.isDrawerOpen(GravityCompat.START)) {
            m_layout.closeDrawer(GravityCompat.START);
        }
    }

    public boolean isShown() {
        return m_layout.isDrawerOpen(GravityCompat.START);
    }

    public void toggle() {
        if (isShown()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Brings the counters and marks of the items up to date.
     */
    public void refresh() {
        m_controller.activate();
    }

    /**
     * The screen is resumed.
     */
    public void activate() {
        refresh();
    }

    /**
     * The screen goes: the menu stops listening to feature changes.
     */
    public void destroy() {
        m_controller.deactivate();
    }
}
