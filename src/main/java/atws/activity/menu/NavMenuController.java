/*
 * Turns drawer selections into activity starts that first collapse the activity stack down to a
 * blank nav-menu activity. Leaf items and intent selections hide the drawer and, on a
 * NavigableActivity, run the real navigation only from the callback passed to navigateAway. Static
 * helpers decide whether the current screen already is the target, handle Back for open drawers
 * and root screens, show the menu or dialog 98, and work out which intent matches the last active
 * screen.
 */
package atws.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import utils.AppLog;

import app.control.Control;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.ActivityTracker;
import atws.activity.base.BackPressHandler;
import atws.activity.base.MultiFragmentActivity;
import atws.activity.base.NavigationRoot;
import atws.activity.base.PortfolioDataHost;
import atws.activity.ccpcloud.ScannersWebAppActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.navmenu.NavMenu;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.news.NewsListActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.scanners.ScannerActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.shared.activity.base.CollapseCallback;
import atws.shared.activity.base.NavMenuAllowable;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.PipUtil;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Actual activities collapsing flavor for NavMenu
 */
public class NavMenuController extends NavMenuBuilder {

    private final AppCompatActivity activity2;
    /**
     * May be null when the controller is built only to compute menu items; the base then gets
     * false as its third argument.
     */
    private final NavMenu navMenu;

    public NavMenuController(NavMenu navMenu,
                             AppCompatActivity activity,
                             NavigationView navigationView) {
        super(activity, navigationView, navMenu != null);
        this.activity2 = activity;
        this.navMenu = navMenu;
    }

    @Override
    protected void onNavItemSelected(MenuItem item) {
        // Looks up the item by menu id, so every id shown in the drawer must be in getItems.
        NavItem nav = getItems().get(item.getItemId());
        if (nav.getType().isLeaf()) {
            // Switching off saving means the drawer's view state is not kept with the instance
            // state of the screen being left.
            navMenu.getDrawerLayout().setSaveEnabled(false);
            navMenu.hide();
            // The base selection runs only once the activity calls back from navigateAway.
            if (activity2 instanceof NavigableActivity) {
                ((NavigableActivity) activity2).navigateAway(new Runnable() {
                    @Override
                    public void run() {
                        NavMenuController.super.onNavItemSelected(item);
                    }
                });
                return;
            }
        }
        // Non-leaf items, or activities that aren't NavigableActivity, are handled at once.
        super.onNavItemSelected(item);
    }

    @Override
    public void handleIntentSelection(final Intent intent) {
        navMenu.getDrawerLayout().setSaveEnabled(false);
        navMenu.hide();
        if (activity2 instanceof NavigableActivity) {
            ((NavigableActivity) activity2).navigateAway(new Runnable() {
                @Override
                public void run() {
                    startActivityFromIntent(intent);
                }
            });
        } else {
            startActivityFromIntent(intent);
        }
    }

    @Override
    protected void startActivityFromIntent(Intent intent) {
        // When the current screen already is the target, the click is only logged.
        if (isNavigable(ActivityTracker.currentActivity(), intent)) {
            AppLog.log(intent.getComponent().getClassName() + " click ignored due to already opened", true);
        } else {
            AppLog.log("Nav Menu " + intent.getComponent().getClassName() + " clicked " + intent, true);
            startWithNavMenu(activity2, intent);
        }
    }

    @Override
    protected void showFragment(Class<? extends Fragment> fragmentClass) {
        MultiFragmentActivity.startRootFragment(activity2, fragmentClass);
    }

    /**
     * Collapse current activity and then start intents target activity again.
     */
    public static void startWithNavMenu(final Activity activity, final Intent intent) {
        // Any non-null "no_collapse" string skips collapsing and starts the intent on top.
        if (intent.getStringExtra("no_collapse") != null) {
            activity.startActivity(intent);
        } else {
            // After collapsing to NavMenuBlankActivity, the intent is started from the collapsed
            // activity; if collapsing fails or yields no activity, nothing is started.
            ActivityCollapser.getInstance().collapseToWithCallback(activity, NavMenuBlankActivity.class,
                    new CollapseCallback() {
                        @Override
                        public void onCollapseDone(Activity collapsedActivity, boolean failed) {
                            if (!failed && collapsedActivity != null) {
                                collapsedActivity.startActivity(intent);
                            }
                        }

                        @Override
                        public boolean canCollapse(Activity currentActivity) {
                            // Collapsing may stop early at an activity that already is the
                            // intent's target.
                            return isNavigable(currentActivity, intent);
                        }
                    });
        }
    }


    /**
     * Checks if current activity already is the intent's target.
     */
    public static boolean isNavigable(Activity currentActivity, Intent targetActivityIntent) {
        // All three must hold; for example an orders screen in search mode is never treated as the
        // target, so selecting it again navigates.
        return // Current activity is the target of the intent
                ActivityCollapser.isActivityNamed(currentActivity, targetActivityIntent.getComponent().getClassName()) &&
                        // orders screen is not in search mode
                        !isSearchActive(currentActivity) &&
                        // full-auth extra of Contract Query page matches the target
                        !hasFullAuthMismatch(currentActivity, targetActivityIntent);
    }

    private static boolean isSearchActive(Activity currentActivity) {
        if (currentActivity instanceof OrdersTradesActivity) {
            return ((OrdersTradesActivity) currentActivity).isInSearchMode();
        }
        return false;
    }

    private static boolean hasFullAuthMismatch(Activity currentActivity, Intent targetActivityIntent) {
        // Mismatch when exactly one side has the full-auth mark: the current page has any
        // FULLAUTH_EXTRA string while the target's value isn't "FULLAUTH_EXTRA", or the reverse;
        // if both or neither have it, the result is false.
        return (currentActivity instanceof QueryContractActivity) &&
                (getStringExtra(currentActivity.getIntent().getExtras(), "FULLAUTH_EXTRA") != null
                ^
                "FULLAUTH_EXTRA".equals(
                        getStringExtra(targetActivityIntent.getExtras(), "FULLAUTH_EXTRA")));
    }

    /**
     * Tolerates intents without extras.
     */
    private static String getStringExtra(Bundle extras, String name) {
        return extras != null ? extras.getString(name) : null;
    }

    /**
     * Handle back button
     *
     * @return true if back press have been handled
     */
    public static boolean handleBackPress(int keyCode, Activity activity, NavMenu navMenu) {
        // Checks the start drawer, then the end drawer, then Back on a root screen; only one
        // branch runs per press.
        boolean handled = false;
        if (navMenu != null && navMenu.getDrawerLayout().isDrawerOpen(Gravity.START)) {
            navMenu.getDrawerLayout().closeDrawer(Gravity.START);
            handled = true;
        } else if (navMenu != null && navMenu.getDrawerLayout().isDrawerOpen(Gravity.END)) {
            navMenu.getDrawerLayout().closeDrawer(Gravity.END);
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && isNavRootScreen(activity)) {
            // On a root screen a BackPressHandler gets first chance; then the settings' Back Button
            // shows the nav menu or exits the application. Other keys or non-root screens return false.
            boolean actionDelegated = (activity instanceof BackPressHandler) && ((BackPressHandler) activity).backPressAction().perform();
            if (!actionDelegated) {
                if (PersistentSettings.instance.isShowMenuOnBack()) {
                    showNavMenu(activity, navMenu);
                } else {
                    activity.finishAffinity();
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Show navigation drawer, or dialog 98 when it is not allowed.
     */
    public static void showNavMenu(Activity activity, NavMenu navMenu) {
        // Activities that don't implement NavMenuAllowable always allow the menu.
        boolean allowKeywoardsActivity = !(activity instanceof NavMenuAllowable) || ((NavMenuAllowable) activity).allowNavMenu();
        boolean navMenuEnabled = PersistentSettings.instance.isNavMenuEnabled();
        if (allowKeywoardsActivity && navMenuEnabled) {
            if (navMenu != null) {
                navMenu.show();
            }
        } else {
            // Shown when the activity forbids the menu or the setting disables it; if both allow
            // it but navMenu is null, nothing happens.
            activity.showDialog(98);
        }
    }

    /**
     * Identify if activity is a root activity.
     */
    public static boolean isNavRootScreen(Object candidate) {
        // Any PortfolioDataHost is a root unless it also is a NavigationRoot that reports false.
        return (candidate instanceof PortfolioDataHost) && (!(candidate instanceof NavigationRoot) || ((NavigationRoot) candidate).isNavigationRoot());
    }

    /**
     * Identifies intent for last active activity.
     */
    public static Intent getLastActiveIntent(AppCompatActivity activity, Class currentActivityClass) {
        // Builds a throwaway controller on an inflated drawer to get the menu items, then matches
        // leaf intents against the given class name.
        Intent intent;
        String currentClass = currentActivityClass.getName();
        // just create nav menu controller to compute menu items
        DrawerLayout navMenuRoot = (DrawerLayout) activity.getLayoutInflater().inflate(R.layout.drawer_layout, null);
        NavMenuController menuCreator = new NavMenuController(null, activity, (NavigationView) navMenuRoot.findViewById(R.id.nav_menu_nav_view));
        List<Intent> visibleActivityIntents = new ArrayList<Intent>();
        HashMap<Integer, NavItem> items = menuCreator.getItems();
        for (Integer id : items.keySet()) {
            NavItem nav = items.get(id);
            if (nav.getType().isLeaf()) {
                Intent navItemIntent = nav.getIntent();
                if (navItemIntent != null && navItemIntent.getComponent() != null &&
                        AppLog.stringEquals(navItemIntent.getComponent().getClassName(), currentClass)) {
                    visibleActivityIntents.add(navItemIntent);
                }
            }
        }
        // Exactly one match is returned as is; zero or several fall back to class-specific
        // choices.
        if (visibleActivityIntents.size() == 0 || visibleActivityIntents.size() > 1) {
            String partitionedClass = PartitionedPortfolioActivity.class.getName();
            String portfolioClassclass = PortfolioActivity.class.getName();
            boolean isPartition = Control.getInstance().getReadOnlyState().isAllowPartitionPortfolio();

            // Either portfolio class maps to whichever one the partition setting selects, so a
            // change in that setting is followed.
            if (AppLog.stringEquals(currentClass, partitionedClass)
                    || AppLog.stringEquals(currentClass, portfolioClassclass)) {
                // portfolio or partitioned portfolio: pick by partition state
                intent = isPartition ? new Intent(activity, PartitionedPortfolioActivity.class) :
                        new Intent(activity, PortfolioActivity.class);
            } else if (AppLog.stringEquals(currentClass, NewsAndVideoActivity.class.getName())) {
                // PiP support picks the news list screen; both variants carry the
                // NEWS_AND_VIDEO_EXTRA mark.
                intent = new Intent(activity, PipUtil.isPipSupported() ? NewsListActivity.class : NewsAndVideoActivity.class);
                intent.putExtra("NEWS_AND_VIDEO_EXTRA", "NEWS_AND_VIDEO_EXTRA");
            } else if (AppLog.stringEquals(currentClass, ScannerActivity.class.getName())) {
                // Scanners go to the web app screen when CCP scanners are enabled.
                intent = new Intent(activity, Control.getInstance().getReadOnlyState().isCcpScannersEnabled() ? ScannersWebAppActivity.class : ScannerActivity.class);
            } else {
                // fallback to quotes
                AppLog.error("Problem with location of last active activity! Returning quotes. Found items: " + visibleActivityIntents);
                // Quotes is the default for any other unmatched or ambiguous class.
                intent = new Intent(activity, QuotesActivity.class);
            }
        } else {
            intent = visibleActivityIntents.get(0);
        }
        AppLog.log("Last activity intent: " + intent, true);
        return intent;
    }
}
