/*
 * Shows a tabbed notification centre: a ViewPager2 filled by NotificationPagerAdapter, with a
 * TabLayout whose titles come from that adapter. The adapter calls this fragment's factory methods
 * to build the FYI, bulletin and push pages. Each page receives the extras of the intent captured
 * in onCreateGuarded, so that method must run before any page is built. The fragment keeps
 * references to the pages so it can forward FYI updates, report the FYI subscription and tell the
 * bulletin page when it is visible. Page changes also show the toolbar's configure button only on
 * the FYI tab, and after recreation the references are recovered from the child fragment manager.
 */
package atws.activity.fyi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import utils.AppLog;

import app.control.Control;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.bulletin.BulletinDetailsFragment;
import atws.activity.ibpush.TwsPushFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.bulletins.BulletinUpdateListener;
import atws.shared.fyi.FyiFragmentFactory;
import atws.shared.fyi.FyiProvider;
import atws.shared.fyi.NotificationMode;
import atws.shared.fyi.NotificationPagerAdapter;
import atws.shared.util.ViewUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

public class NotificationFragment extends BaseFragment implements FyiFragmentFactory {

    private TabLayout m_tabs;
    private ViewPager2 m_pager;
    private NotificationPagerAdapter m_adapter;
    private FyiProvider m_fyiProvider;
    private Intent m_intent;
    private TwsPushFragment m_twsPushFragment;
    private BulletinUpdateListener m_bulletinViewer;
    private View m_configure;

    @Override
    public ActivityListener fyiFragment() {
        // Stored as m_fyiProvider so that fyiUpdateArrived and getSubscription can reach it. A
        // later call builds a new instance and replaces this reference.
        FyiFragment fyiFragment = new FyiFragment();
        fyiFragment.setArguments(m_intent.getExtras());
        m_fyiProvider = fyiFragment;
        return fyiFragment;
    }

    @Override
    public ActivityListener bulletinFragment() {
        BulletinDetailsFragment bulletinFragment = new BulletinDetailsFragment();
        bulletinFragment.setArguments(m_intent.getExtras());
        // The initial on-screen flag comes from the currently selected tab, because the
        // page-change callback only reports later changes. This reads m_tabs and m_adapter, so it
        // depends on onCreateViewGuarded having set them.
        bulletinFragment.onScreen(m_tabs.getSelectedTabPosition() == m_adapter.indexOf(NotificationMode.BULLETIN));
        m_bulletinViewer = bulletinFragment;
        return bulletinFragment;
    }

    @Override
    public ActivityListener twsPushFragment() {
        // Unlike the other two factories, this one builds the push page once and returns the same
        // instance on every later call.
        if (m_twsPushFragment == null) {
            TwsPushFragment twsfragment = new TwsPushFragment();
            twsfragment.setArguments(m_intent.getExtras());
            m_twsPushFragment = twsfragment;
        }
        return m_twsPushFragment;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The factory methods read their arguments from this intent's extras.
        m_intent = getActivity().getIntent();
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notification_center, container, false);
        m_pager = (ViewPager2) rootView.findViewById(R.id.viewpager);
        m_tabs = (TabLayout) rootView.findViewById(R.id.tabs);
        // This fragment is passed as both constructor arguments; it implements FyiFragmentFactory,
        // whose methods create the pages.
        m_adapter = new NotificationPagerAdapter(this, this);
        m_pager.setAdapter(m_adapter);
        // The configure button is looked up only when the host is a BaseActivity that has a
        // toolbar. Otherwise m_configure stays null and the page-change callback skips toggling
        // it.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            View twsToolbar = ((BaseActivity)getActivity()).getTwsToolbar();
            if (twsToolbar != null) {
                m_configure = twsToolbar.findViewById(R.id.configure);
            }
        }
        // Tab titles are taken from the adapter by position here, and updateTabs rewrites them
        // later.
        new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> tab.setText(m_adapter.getTitle(position))).attach();
        m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (m_bulletinViewer != null) {
                    // The bulletin page's index is looked up on every page change, and only that
                    // position counts as on screen.
                    int bulletinPosition = m_adapter.indexOf(NotificationMode.BULLETIN);
                    m_bulletinViewer.onScreen(position == bulletinPosition);
                }
                if (m_configure != null) {
                    int fyiPosition = m_adapter.indexOf(NotificationMode.FYI);
                    ViewUtils.setVisible(m_configure, position == fyiPosition);
                }
            }
        });
        // A missing mode defaults to FYI. If the adapter has no page for the mode, indexOf gives
        // -1, so the pager stays on its default page and the error is logged instead.
        NotificationMode mode = (NotificationMode) getArguments().getSerializable("atws.fyi.notification_mode");
        int page = m_adapter.indexOf(mode != null ? mode : NotificationMode.FYI);
        if (page != -1) {
            m_pager.setCurrentItem(page);
        } else {
            AppLog.error(String.format("NotificationFragment: Failed to select %s", mode));
        }

        // Save a reference of all three first fragments.
        if (savedInstanceState != null) {
            // Recovers page references from the child fragment manager by type. This covers
            // fragments that exist in this instance without having gone through the factory
            // methods.
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (Control.isDemoMode()) {
                // The fragment list is only logged in demo mode.
                AppLog.debug(" fragments: " + fragments);
            }
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    // The checks run in this order, so a fragment that implements more than one of
                    // these types is stored under the first match. Fragments of any other type are
                    // logged and ignored.
                    if (fragment instanceof FyiProvider) {
                        m_fyiProvider = (FyiProvider) fragment;
                    } else if (fragment instanceof BulletinUpdateListener) {
                        m_bulletinViewer = (BulletinUpdateListener) fragment;
                    } else if (fragment instanceof TwsPushFragment) {
                        m_twsPushFragment = (TwsPushFragment) fragment;
                    } else {
                        AppLog.error("NotificationFragment: unknow fragment type" + fragment);
                    }
                }
            }
        }
        return rootView;
    }

    /** Notifications that came while another screen was on top are counted when the centre shows again. */
    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        updateTabs();
    }

    /**
     * Refreshes the tab titles.
     */
    public void updateTabs() {
        // Nothing is done before the view exists, because m_tabs is still null then.
        if (m_tabs == null) {
            return;
        }
        // Runs only while the fragment is resumed. The titles are set through runOnUiThread, so
        // callers on other threads can use this method. Each tab from 0 to getTabCount()-1 gets a
        // fresh title from the adapter.
        if (isResumed()) {
             getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < m_tabs.getTabCount(); i++) {
                        m_tabs.getTabAt(i).setText(m_adapter.getTitle(i));
                    }
                }
            });
        } else {
            AppLog.warning("Update tabs ignored since fragment already detached from activity");
        }
    }

    /**
     * Passes the update on only once the FYI page exists. The tab titles are refreshed in either
     * case.
     */
    public void fyiUpdateArrived(final Bundle update) {
        if (m_fyiProvider != null) {
            m_fyiProvider.updateArrived(update);
        }
        updateTabs();
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        // Reports the FYI page's subscription once that page exists, and falls back to the base
        // implementation before then.
        if (m_fyiProvider != null) {
            return m_fyiProvider.getSubscription();
        } else {
            return super.getSubscription();
        }
    }

}
