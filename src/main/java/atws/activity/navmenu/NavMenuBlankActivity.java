package atws.activity.navmenu;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import atws.activity.base.BaseActivity;
import atws.activity.menu.NavMenuController;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import utils.AppLog;

/**
 * The bottom of the screens after login: a blank page with the navigation menu. When started it
 * opens the user's main screen; the navigation menu collapses the stack back to it before it starts
 * the chosen screen; when the user comes back to it, the menu is opened.
 */
public class NavMenuBlankActivity extends BaseActivity<BaseSubscription<?>> implements PortfolioViewportHost {
    private boolean m_resumedOnce;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.nav_menu_blank);
        if (savedInstanceState == null) {
            openDestinationActivity(this);
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_resumedOnce && !isFinishing()) {
            final NavigationDrawer drawer = navigationDrawer();
            if (drawer != null) {
                drawer.show();
            }
        }
        m_resumedOnce = true;
    }

    @Override
    public boolean isNavigationRoot() {
        return true;
    }

    /**
     * Opens the user's main screen (the one kept in the user's settings, else the watchlists) the
     * way the navigation menu opens it.
     */
    public static void openDestinationActivity(AppCompatActivity activity) {
        final PersistentSettings2 settings = UserPersistentStorage.instance();
        Class<?> mainActivity = settings != null ? settings.mainActivityClass() : null;
        if (mainActivity == null) {
            mainActivity = AppHolder.instance().quotesActivity();
        }
        final Intent intent = NavMenuController.getLastActiveIntent(activity, mainActivity);
        intent.putExtra("from_nav_menu", true);
        AppLog.log("NavMenuBlankActivity: opening " + intent.getComponent(), true);
        activity.startActivity(intent);
    }
}
