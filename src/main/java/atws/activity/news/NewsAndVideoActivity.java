/*
 * Hosts one NewsAndVideoFragment and keeps the toolbar, title, search view, floating action button
 * and config menu in step with the tab that is shown and with whether the web app is full screen.
 * The full-screen flag and title are stored in a NewsAndVideoSubscription. That subscription is
 * found through locateSubscription or created on demand, so the state outlasts the activity
 * instance, and onResumeGuarded replays it through toggleWebAppSize. onAttachFragment shares one
 * fragment subscription between the activity's subscription and each new fragment instance. The
 * back key and back-arrow navigation go first to the fragment's onBackPressed, and when it
 * consumes the event outside video full screen the web app returns to normal size.
 */
package atws.activity.news;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import utils.AppLog;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.PortfolioSelectionHost;
import atws.activity.base.WebAppHost;
import atws.activity.menu.NavMenuController;
import atws.activity.video.VideoHost;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.description.ActivityDescription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsAndVideoActivity extends BaseSingleFragmentActivity implements WebAppHost, PortfolioSelectionHost, VideoHost,
        PortfolioViewportHost, ConfigItemsHost {

    /**
     * Filled lazily by getSubscription. onResumeGuarded, onNavMenuClick and toggleWebAppSize then
     * read it directly without a null check.
     */
    private NewsAndVideoSubscription m_subscription;
    /**
     * Class-name key used only by getSubscription when no existing subscription is located;
     * createSubscriptionKey hands out a different, shared key.
     */
    private final BaseSubscription.SubscriptionKey SUBSCRIPTION_KEY = new BaseSubscription.SubscriptionKey(NewsAndVideoActivity.class.getName());
    /**
     * Set by createFragment and set again by onAttachFragment, so after recreation it refers to
     * the fragment instance the system restored.
     */
    private NewsAndVideoFragment m_fragment;

    public NewsAndVideoFragment newsAndVideoFragment() {
        return m_fragment;
    }

    @Override
    protected int customTitleLayoutId() {
        return fromNavMenu() ? R.layout.window_title_default_3dot : R.layout.window_title_default_back_search_3dot;
    }

    @Override
    protected void addOrRemoveFab() {
        // The base add/remove logic runs only while the News tab is shown; on the Video tab it is
        // not called at all, so the button is neither added nor removed here.
        if (m_fragment.isNewsTabSelected()) {
            super.addOrRemoveFab();
        }
    }

    @Override
    public boolean showHeaderFyiButton() {
        // Hidden in one case only, Video tab selected with the web app full screen; for example,
        // the News tab in full screen still shows the button.
        return !m_fragment.isVideoTabSelected() || !m_subscription.isWebAppFullScreen();
    }

    @Override
    protected ActivityListener createFragment() {
        m_fragment = new NewsAndVideoFragment();
        // The launching intent's extras become the fragment's arguments, and the fragment later
        // passes them on to both child fragments.
        m_fragment.setArguments(getIntent().getExtras());
        return m_fragment;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Calling getSubscription here also creates the activity subscription if none has been
        // located yet.
        final NewsAndVideoSubscription subscription = getSubscription();
        if (fragment instanceof NewsAndVideoFragment) {
            m_fragment = (NewsAndVideoFragment) fragment;
            final NewsAndVideoFragmentSubscription fragmentSubscription = subscription.getFragmentSubscription();
            // On the first attach the holder has no fragment subscription, so it adopts the
            // fragment's own. On later attaches, such as after recreation, the stored one is
            // pushed into the new fragment so its state carries over.
            if (fragmentSubscription == null) {
                subscription.setFragmentSubscription(m_fragment.getSubscription());
            } else {
                m_fragment.setSubscription(fragmentSubscription);
            }
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        applyConfigIconVisibility();
        // Reapplies the stored flag and title on every resume so the toolbar, tabs and pager page
        // count match the state held in the subscription.
        toggleWebAppSize(m_subscription.isWebAppFullScreen(), m_subscription.getTitle());
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.NEWS_AND_VIDEO;
    }

    @Override
    protected NewsAndVideoSubscription getSubscription() {
        // Looks up an existing subscription first and creates a new one only if none is found, so
        // repeated calls return the same object.
        if (m_subscription == null) {
            m_subscription = (NewsAndVideoSubscription) locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new NewsAndVideoSubscription(SUBSCRIPTION_KEY);
        }
        return m_subscription;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.debug("NewsAndVideoActivity.onKeyDown() keyCode=" + keyCode);
        // Consumed here only when backPressed reports that the fragment handled it; otherwise the
        // default key handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && backPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNavMenuClick(View view) {
        final boolean webAppFullScreen = m_subscription.isWebAppFullScreen();
        AppLog.debug("NewsAndVideoActivity.onNavMenuClick() webAppFullScreen=" + webAppFullScreen);
        // In back-arrow mode the activity closes on the News tab, while on the Video tab the
        // fragment is asked to step back instead. In hamburger mode the base class handles the
        // click.
        if (isBackNavigation(webAppFullScreen)) {
            if (m_fragment.isNewsTabSelected()) {
                finish();
            } else {
                backPressed();
            }
        } else {
            super.onNavMenuClick(view);
        }
    }

    /**
     * Returns whether the fragment handled back. The video full-screen flag is read before
     * onBackPressed so it reflects the state when back was pressed. When the fragment handled back
     * and the video was not full screen, the web app is reset to normal size with the default
     * title.
     */
    private boolean backPressed() {
        if (m_fragment != null) {
            final boolean isVideoFullScreen = m_fragment.isVideoFullScreen();
            AppLog.debug("NewsAndVideoActivity.backPressed() isVideoFullScreen=" + isVideoFullScreen);
            if (m_fragment.onBackPressed()) {
                AppLog.debug(" handled by fragment, was Video FullScreen=" + isVideoFullScreen);
                if (!isVideoFullScreen) {
                    AppLog.debug("  toggleWebAppSize");
                    toggleWebAppSize(false, null);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void toggleWebAppSize(boolean webAppFullScreen, String title) {
        // Skipped while no fragment exists; the title, toolbar and subscription updates below
        // still run.
        if (m_fragment != null) {
            m_fragment.toggleWebAppSize(webAppFullScreen, title);
        }
        AppLog.debug("NewsAndVideoActivity.toggleWebAppSize() webAppFullScreen=" + webAppFullScreen + "; title=" + title);

        // A title that AppLog.isEmpty treats as empty falls back to the generic News and Video
        // title.
        setTitle(AppLog.isEmpty(title) ? ResourceStrings.getString(R.string.NEWS_AND_VIDEO) : title);

        final TwsToolbar twsToolbar = getTwsToolbar();

        // Example: opened from the nav menu and not full screen gives the hamburger icon; full
        // screen, or opened any other way, gives the back arrow.
        twsToolbar.updateNavigationIcon(isBackNavigation(webAppFullScreen) ?
                TwsToolbar.NavigationType.BACK : TwsToolbar.NavigationType.HAMBURGER);

        ViewUtils.setViewVisible(twsToolbar.getSearchView(), !webAppFullScreen);

        // The state is stored so onResumeGuarded can restore it. Icon visibility is refreshed
        // afterwards so showHeaderFyiButton sees the new flag.
        m_subscription.setWebAppState(webAppFullScreen, title);
        BaseActivity.updateIconsVisibility(this);
    }

    @Override
    protected boolean enableTradeLaunchpad() {
        return true;
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    public void requestPip() {
        AppLog.warn("PIP is not supported on NewsAndVideo screen!");
    }

    @Override
    public ActivityDescription<NewsAndVideoActivity> description() {
        return new ActivityDescription<>(NewsAndVideoActivity.class);
    }

    @Override
    public List<ConfigItem<? extends Object>> configItemsList() {
        final List<ConfigItem<? extends Object>> items = new ArrayList<>();
        // Only the News tab offers the trade launchpad setting; on the Video tab the list is
        // empty, matching the launchpad being hidden there.
        if (m_fragment.isNewsTabSelected()) {
            setupShowTradeLaunchpadConfigItem(items);
        }
        return items;
    }

    @Override
    public void onWebAppBack() {
        // When the screen is the navigation root, the web app's back goes through the navigation
        // menu controller as a back key press instead of closing the screen.
        if (isNavigationRoot()) {
            NavMenuController.handleBackPress(KeyEvent.KEYCODE_BACK, this, navigationDrawer());
        } else {
            finish();
        }
    }

    @Override
    public boolean isNavigationRoot() {
        return fromNavMenu();
    }

    /** Return {@code true} for back arrow navigation, {@code false} should
     *  display navigation menu on News/Media tab.
     */
    private boolean isBackNavigation(boolean webAppFullScreen) {
        // Example: fromNavMenu true with webAppFullScreen false gives false; every other
        // combination gives true.
        return webAppFullScreen || !fromNavMenu();
    }

}
