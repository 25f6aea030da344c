/*
 * Fragment that shows the library web view with a native tab strip. locateOrCreateSubscription
 * reuses the subscription stored under getSubscriptionKey or creates one, and on every call
 * applies the tab and mode taken from the arguments. Tabs are built from the TabEntry lists the
 * web app sends; selecting a tab sends the tab's code back through sendHeaderAction. The selected
 * position is saved with the instance state, so after recreation that index is selected instead of
 * the web app's choice.
 */
package atws.activity.ccpcloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.watchlist.WatchlistManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class WatchlistLibraryWebAppFragment extends WebDrivenFragment<WatchlistLibraryWebAppSubscription> {

    private static final String SELECTED_TAB_KEY = "selectedTab";
    private TabLayout m_tabs;
    /**
     * -1 means no saved position; otherwise this is the index to select whenever tabs are next
     * added.
     */
    private int m_restoreToTab = -1;

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(final Bundle savedInstanceState) {

        final Bundle extras = getArguments();
        WatchlistLibraryWebAppSubscription subscription = (WatchlistLibraryWebAppSubscription) locateSubscription(getSubscriptionKey());
        if (subscription == null) {
            subscription = subscriptionNewInstance();
        }
        // Applied even to a reused subscription, so new arguments take effect; without arguments
        // the tab is set to null.
        subscription.setScanner(extras != null ? (WatchlistManager.WatchlistSource) extras.getSerializable("atws.activity.ccp_cloud.watchlist.tab") : null);
        WatchlistLibraryWebAppSubscription.OpenMode mode = WatchlistLibraryWebAppSubscription.OpenMode.fromLabel(
                extras != null ? extras.getString("atws.activity.newslistactivity.mode") : null);
        // The mode is replaced only when the label resolves, so a reused subscription otherwise
        // keeps its previous mode.
        if (mode != null) {
            subscription.setMode(mode);
        }

        return subscription;
    }

    /**
     * Overridden by ScannersLibraryWebAppFragment, together with getSubscriptionKey, to supply the
     * scanner subscription.
     */
    protected WatchlistLibraryWebAppSubscription subscriptionNewInstance() {
        return new WatchlistLibraryWebAppSubscription(getSubscriptionKey());
    }

    protected BaseSubscription.SubscriptionKey getSubscriptionKey() {
        return SubscriptionKeys.WATCHLIST_LIBRARY;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View webDrivenContainer = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        // The tab strip is looked up only when a web view exists; otherwise m_tabs stays null and
        // removeTabs and addTabs do nothing.
        if (webView() != null) {
            m_tabs = (TabLayout) webDrivenContainer.findViewById(R.id.tabs);
            m_tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    WatchlistLibraryWebAppSubscription subscription = (WatchlistLibraryWebAppSubscription) subscription();
                    // The tag is the entry code stored by addTabs, so the web app receives the
                    // code of the tapped tab.
                    subscription.sendHeaderAction((String) tab.getTag());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });

            if (savedInstanceState != null) {
                m_restoreToTab = savedInstanceState.getInt(SELECTED_TAB_KEY, -1);
            }
        }
        return webDrivenContainer;
    }

    /**
     * Hides tabs at the bottom of js screen.
     */
    public void removeTabs() {
        if (m_tabs != null) {
            m_tabs.removeAllTabs();
            m_tabs.setVisibility(View.GONE);
        }
    }

    /**
     * Adds and shows tabs at the bottom of js screen.
     */
    public void addTabs(final ArrayList<WatchlistLibraryWebAppSubscription.TabEntry> tabs) {
        if (m_tabs != null) {
            // Example: three tabs scroll horizontally, while one or two tabs share the width in
            // fixed mode.
            m_tabs.setTabMode(tabs.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            int i = -1;
            for (WatchlistLibraryWebAppSubscription.TabEntry entry : tabs) {
                i++;
                TabLayout.Tab tab = m_tabs.newTab();
                tab.setText(entry.getTitle());
                tab.setTag(entry.getCode());
                boolean select = entry.isSelected();
                // A saved position overrides every entry's isSelected flag. Example: with
                // m_restoreToTab 1 and three entries, only index 1 is selected. The value is never
                // reset, so it applies to every later addTabs call.
                if (m_restoreToTab > -1) {
                    select = m_restoreToTab == i;
                }
                m_tabs.addTab(tab, select);
            }
            m_tabs.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        if (m_tabs != null) {
            // getSelectedTabPosition gives -1 when no tab is selected, which restores as "no saved
            // position".
            outState.putInt(SELECTED_TAB_KEY, m_tabs.getSelectedTabPosition());
        }
    }

    @Override
    protected int getWebDrivenLayout() {
        return R.layout.watchlist_library;
    }
}
