/*
 * Shows a News list and a Media video page in a ViewPager2 with a TabLayout strip, builds those
 * child fragments lazily and shares their subscriptions through a
 * NewsAndVideoFragmentSubscription. Throughout the code, page position 1 is treated as News and 0
 * as Video. The selected position is saved in PersistentSettings and read back whenever the pager
 * is not built yet. Page changes switch the Video fragment on or off, hide the trade launchpad on
 * Video and refresh the host's config icon. The host activity drives back handling, dialogs and
 * full-screen mode, and full screen cuts the pager to one page and hides the tabs.
 */
package atws.activity.news;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import utils.AppLog;

import atws.activity.base.BaseFragment;
import atws.activity.video.VideoFragment;
import atws.activity.video.VideoSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

import app.control.Control;

/**
 * News and Media(Video) tabs with ViewPager2 and TabLayoutMediator.
 */
public class NewsAndVideoFragment extends BaseFragment {
    /**
     * Holds the child subscriptions. The host activity may replace it through setSubscription
     * before getSubscription would locate or create one.
     */
    private NewsAndVideoFragmentSubscription m_subscription;
    private final BaseSubscription.SubscriptionKey m_subscriptionKey = new BaseSubscription.SubscriptionKey(NewsAndVideoFragment.class.getName());
    private ViewPager2 m_pager;
    private TabLayout m_tabs;
    private TabsAdapter m_adapter;
    private NewsListFragment m_newsListFragment;
    private VideoFragment m_videoFragment;

    /**
     * Only the number of constants feeds the pager's page count here; which page is News or Video
     * is decided by the position checks at the end, not by this order.
     */
    protected enum Tab {
        NEWS,
        VIDEO
    }

    /** Builds News List Fragment instance when lazy initialized. */
    public NewsListFragment newsListFragment() {
        // Any restored instance picked up in onCreateViewGuarded or onAttachFragment is returned
        // instead of a new one.
        if (m_newsListFragment == null) {
            m_newsListFragment  = new NewsListFragment();
            m_newsListFragment.setArguments(getArguments());
        }
        return m_newsListFragment;
    }

    /** Builds Video(Media) Fragment instance when lazy initialized. */
    public VideoFragment videoFragment() {
        if (m_videoFragment == null) {
            m_videoFragment = new VideoFragment();
            m_videoFragment.setArguments(getArguments());
        }
        return m_videoFragment;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.news_and_video, container, false);

        m_pager = view.findViewById(R.id.viewpager);
        m_tabs = view.findViewById(R.id.tabs);
        m_adapter = new TabsAdapter(this);
        m_pager.setAdapter(m_adapter);

        // The saved tab is used unless the arguments override it. If both link keys are present,
        // page 0 is forced and saved. If the news key is present, page 1 is chosen but not written
        // here. Example: saved 1 with both link keys gives 0.
        int activeTab = PersistentSettings.instance.getActiveTab();
        if ((activeTab != 0) && getArguments().containsKey("atws.tws.link.tool")
                && getArguments().containsKey("atws.uri.query")) {
            activeTab = 0;
            PersistentSettings.instance.setActiveTab(activeTab);
        } else if ((activeTab != 1) && getArguments().containsKey("atws.activity.news.activetab.news")) {
            activeTab = 1;
        }
        m_pager.setCurrentItem(activeTab);

        // Labels come from pageTitle, so each tab label follows the same position mapping as the
        // page content.
        new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> tab.setText(m_adapter.pageTitle(position))).attach();

        m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int i) {}

            @Override
            public void onPageSelected(int i) {
                onPagerPageSelected(i);
            }
        });

        // After recreation the child fragment manager already holds the restored children, so the
        // cached fields are pointed at them and the lazy builders do not create duplicates.
        if (null != savedInstanceState) {
            // Searches and locates previously created Fragments
            final List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (Control.isDemoMode()) AppLog.verbose(" fragments: " + fragments);
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof NewsListFragment) {
                        m_newsListFragment = (NewsListFragment) fragment;
                    } else if (fragment instanceof VideoFragment) {
                        m_videoFragment = (VideoFragment) fragment;
                    } else {
                        AppLog.warn("NewsAndVideoFragment: unknown fragment type" + fragment);
                    }
                }
            }
        }

        return view;
    }

    /** Stores tab position in settings to support rotations and switches the Video fragment on/off. */
    private void onPagerPageSelected(int position) {
        // Called from the pager callback for each page the user lands on.
        final boolean videoTabSelected = isVideoTabSelected(position);
        AppLog.info("NewsAndVideoFragment.onPageSelected position=" + position + "; isVideoTabSelected=" + videoTabSelected, true);
        // m_videoFragment is set through onAttachFragment or the restore loop; if it is not set yet,
        // onAttachFragment activates it later. The Media fragment is active only while
        // its tab is selected, and it subscribes when that tab is chosen.
        if (m_videoFragment != null) {
            m_videoFragment.setActive(videoTabSelected);
            if (videoTabSelected) {
                m_videoFragment.subscribeIfNeeded();
            }
        }
        // Saved on each selection so getCurrentPageIndex and the next onCreateViewGuarded see the
        // latest tab.
        PersistentSettings.instance.setActiveTab(position);

        hideTradeLaunchpad(videoTabSelected); //Hide trade launchpad when video tab is selected

        ((NewsAndVideoActivity) getActivity()).applyConfigIconVisibility(); //update config icon state
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Fetched before the type checks so the shared holder exists for either child type.
        final NewsAndVideoFragmentSubscription subscription = getSubscription();
        if (childFragment instanceof NewsListFragment) {
            m_newsListFragment = (NewsListFragment) childFragment;
            NewsListController newsListController = subscription.getNewsListSubscription();
            // The first child of each type donates its subscription to the holder, and a null one
            // is not stored. Later instances of that type receive the stored subscription, so
            // their data survives recreation.
            if (newsListController == null) {
                newsListController = m_newsListFragment.getSubscription();
                if (newsListController != null) {
                    subscription.setNewsListSubscription(newsListController);
                }
            } else {
                m_newsListFragment.setSubscription(newsListController);
            }
        } else if (childFragment instanceof VideoFragment) {
            m_videoFragment = (VideoFragment) childFragment;
            VideoSubscription videoSubscription = subscription.getVideoSubscription();
            if (videoSubscription == null) {
                videoSubscription = (VideoSubscription) m_videoFragment.getSubscription();
                if (videoSubscription != null) {
                    subscription.setVideoSubscription(videoSubscription);
                }
            } else {
                m_videoFragment.setSubscription(videoSubscription);
            }
            // A newly attached Video fragment is active only if the Video page is current. Before
            // the pager exists, that check uses the saved tab.
            m_videoFragment.setActive(isVideoTabSelected());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the launchpad state for whichever tab is current when the host activity is
        // created.
        hideTradeLaunchpad(isVideoTabSelected()); //Hide trade launchpad when video tab is selected
    }

    /** Delegates to the hosting activity. */
    private void hideTradeLaunchpad(boolean hide) {
        ((NewsAndVideoActivity) getActivity()).hideTradeLaunchpad(hide);
    }

    @Override
    public NewsAndVideoFragmentSubscription getSubscription() {
        // Same lookup-then-create pattern as the activity, so repeated calls return one object.
        if (m_subscription == null) {
            m_subscription = (NewsAndVideoFragmentSubscription) locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new NewsAndVideoFragmentSubscription(m_subscriptionKey);
        }
        return m_subscription;
    }

    /**
     * Used by the host activity on reattach so this fragment reuses the subscription the activity
     * already holds.
     */
    public void setSubscription(NewsAndVideoFragmentSubscription subscription) {
        m_subscription = subscription;
    }

    /**
     * Adapter for the news and video tabs, exposed as an inner class for access to some fields
     */
    private class TabsAdapter extends FragmentStateAdapter {

        /**
         * When true, getItemCount reports one page, so only position 0 exists.
         */
        boolean fullScreen;

        TabsAdapter(Fragment fa) {
            super(fa);
        }

        @Override
        public int getItemCount() {
            // Example: two pages normally, one in full screen.
            return fullScreen ? 1 : Tab.values().length;
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 1 yields the News list child and position 0 the Video child, each through
            // its getFragment; any other position yields null.
            if (isNewsTabSelected(position)) {
                return newsListFragment().getFragment();
            } else if (isVideoTabSelected(position)) {
                return videoFragment().getFragment();
            }
            return null;
        }

        public CharSequence pageTitle(int position) {
            if (isNewsTabSelected(position)) {
                return ResourceStrings.getString(R.string.PORTFOLIO_NEWS);
            }
            if (isVideoTabSelected(position)) {
                return ResourceStrings.getString(R.string.MEDIA);
            }
            return null;
        }

        void setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            // notifyDataSetChanged makes the pager read getItemCount again, so the page count
            // changes immediately.
            notifyDataSetChanged();
        }
    }

    /**
     * Passes the back event to the Video fragment when the Video tab is selected.
     */
    public boolean onBackPressed() {
        // Back is forwarded only while the Video page is current and that fragment exists;
        // returning false lets the activity continue with its own handling.
        final int currentItem = m_pager.getCurrentItem();
        AppLog.debug("NewsAndVideoFragment.onBackPressed() currentItem=" + currentItem + "; m_videoFragment=" + m_videoFragment);
        if (isVideoTabSelected(currentItem) && (m_videoFragment != null)) {
            return m_videoFragment.onBackPressed();
        }
        return false;
    }

    private int getCurrentPageIndex() {
        // Before the view is created m_pager is null, so the tab saved in PersistentSettings is
        // used instead.
        return (m_pager != null) ? m_pager.getCurrentItem() : PersistentSettings.instance.getActiveTab();
    }

    /** @return {@code true} if News tab is selected, otherwise Media(Video). */
    public boolean isNewsTabSelected() {
        return isNewsTabSelected(getCurrentPageIndex());
    }

    /** @return {@code true} if Video(Media) tab is selected, otherwise News. */
    public boolean isVideoTabSelected() {
        return isVideoTabSelected(getCurrentPageIndex());
    }

    /** Creates the News List dialogs when the News tab is selected. */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        final boolean isNews = isNewsTabSelected();
        AppLog.info("NewsAndVideoFragment.onCreateDialog(dialogId=" + id + ") isNewsTabSelected=" + isNews, true);
        // If the News list returns null for the id, or the Video tab is selected, the base class
        // builds the dialog.
        final Dialog result = isNews ? newsListFragment().onCreateDialog(id,  args) : null;
        return (result != null) ? result : super.onCreateDialog(id,  args);
    }

    /** Prepares the News List dialogs when the News tab is selected. */
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        final boolean isNews = isNewsTabSelected();
        AppLog.info("NewsAndVideoFragment.onPrepareDialog(dialogId=" + id + ") isNewsTabSelected=" + isNews, true);
        // Unlike onCreateDialog, the News list's result is returned as is on the News tab, with no
        // fallback to the base class.
        return isNews ? newsListFragment().onPrepareDialog(id, dialog, args) : super.onPrepareDialog(id, dialog, args);
    }

    /** Delegate method to toggle WebApp controls visibility. */
    public void toggleWebAppSize(boolean fullScreen, String title) {
        AppLog.debug("NewsAndVideoFragment.toggleWebAppSize() webAppFullScreen=" + fullScreen + "; title=" + title);
        // The tab strip and the adapter's page count are switched together so the tabs shown stay
        // consistent with the pages available.
        ViewUtils.setViewVisible(m_tabs, !fullScreen);
        m_adapter.setFullScreen(fullScreen);
    }

    public boolean isVideoFullScreen() {
        // False when no Video fragment has been created or attached yet.
        return  (m_videoFragment != null) && m_videoFragment.isVideoFullScreen();
    }

    /**
     * Position mapping used by every News check: only 1 means News, and values other than 0 and 1
     * match neither tab.
     */
    private static boolean isNewsTabSelected(int position) {
        return position == 1;
    }

    /** @return {@code true} if Video(Media) tab is selected for the specified i.e. current position, otherwise News. */
    private boolean isVideoTabSelected(int position) {
        return position == 0;
    }

}
