/*
 * Shows the orders and trades tables as tabs of a ViewPager2, with an account chooser above them.
 * The tab fragments are created lazily with this fragment's arguments, or recovered from the child
 * fragment manager after recreation. When attached, each hands its subscription to the shared
 * LiveOrdersController as the order or trades filter. The selected tab is saved to persistent
 * settings, and each tab change reports the current filter to the parent FilterHost. Filter
 * updates, dialog requests and config items go to whichever tab fragment exists, orders first.
 */
package atws.activity.liveorders;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.control.Control;

import utils.AppLog;

import atws.activity.base.BaseFragment;
import atws.activity.base.SubscriptionHost;
import atws.activity.trades.FilterHost;
import atws.activity.trades.TradesFragment;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.config.ConfigItem;
import atws.shared.resources.ResourceStrings;
import atws.shared.trades.TradesContext;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.component.AccountChooserAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import data.filters.base.SearchFilter;

import java.util.List;

/**
 * This fragment holds Orders and Trades tables.
 */
public class OrdersTradesFragment extends BaseFragment implements SubscriptionHost {

    private ViewPager2 m_pager;
    private TabLayout m_tabs;
    private TabsAdapter m_adapter;

    private OrdersFragment m_ordersFragment;
    private TradesFragment m_tradesFragment;
    private LiveOrdersController m_subscription;
    private AccountChooserAdapter m_accountChooser;

    /**
     * Created once on demand with the same arguments as this fragment, so it sees the same search
     * extras.
     */
    public OrdersFragment ordersFragment() {
        if (m_ordersFragment == null) {
            m_ordersFragment = new OrdersFragment();
            m_ordersFragment.setArguments(getArguments());
        }
        return m_ordersFragment;
    }

    public TradesFragment tradesFragment() {
        if (m_tradesFragment == null) {
            m_tradesFragment = new TradesFragment();
            m_tradesFragment.setArguments(getArguments());
        }
        return m_tradesFragment;
    }

    @Override
    protected void onCreateGuarded(Bundle b) {}

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.orders_and_trades, container, false);

        m_accountChooser = AccountChooserAdapter.create(getActivity());
        ViewGroup accountChooserContainer = view.findViewById(R.id.account_selector_container);
        m_accountChooser.attach(accountChooserContainer);

        // The chooser is hidden only when there is no primary chooser and the user name is empty.
        if (!Control.getInstance().hasPrimaryChooser() && AppLog.isEmpty(Control.getInstance().getUserName())) {
            accountChooserContainer.setVisibility(View.GONE);
        }

        m_pager = view.findViewById(R.id.viewpager);
        m_tabs = view.findViewById(R.id.tabs);

        m_adapter = new TabsAdapter(this);

        // An offscreen limit equal to the page count keeps every tab alive, so both tab fragments
        // can receive filter updates.
        m_pager.setOffscreenPageLimit(m_adapter.getItemCount());
        m_pager.setAdapter(m_adapter);

        Bundle args = getArguments();
        // Integer.MAX_VALUE marks a missing destination tab; example: argument 1 opens tab 1,
        // while no argument opens the last saved tab.
        int filterByIndex = Integer.MAX_VALUE;
        if (args != null) {
            filterByIndex = args.getInt("atws.activity.orderstrades.destination.tab", filterByIndex);
        }
        int tabIndex = filterByIndex == Integer.MAX_VALUE ? PersistentSettings.instance.getLastTab() : filterByIndex;
        m_pager.setCurrentItem(tabIndex);

        // Tab titles come from the adapter, which gives null for indices outside TradesContext.
        new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> { tab.setText(m_adapter.getPageTitle(position)); }).attach();

        m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                PersistentSettings.instance.setLastTab(position);
                // The callback itself is passed as owner, so the activity's setFilter only
                // refreshes the toolbar instead of reapplying the filter.
                getParent().setFilter(getSubscription().getCurrentFilter(), this, false);
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // After recreation the pager restores its tab fragments from saved state, so the fields
        // are rebuilt from the child fragment manager instead of creating new ones.
        if (savedInstanceState != null) {
            // Restore references to the child fragments.
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (Control.isDemoMode()) {
                AppLog.debug(" fragments: " + fragments);
            }
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof OrdersFragment) {
                        m_ordersFragment = (OrdersFragment) fragment;
                    } else if (fragment instanceof TradesFragment) {
                        m_tradesFragment = (TradesFragment) fragment;
                    } else {
                        AppLog.error("OrdersTradesFragment: unknown fragment type" + fragment);
                    }
                }
            }
        }

        return view;
    }

    @Override
    protected void onResumeGuarded() {
        m_accountChooser.resume();
        // With onLoad true, filterChanged does not push the filter to the tabs.
        filterChanged(true);
    }

    @Override
    public void onPause() {
        m_accountChooser.pause();
        super.onPause();
    }

    protected void addOrRemoveFabPlaceHolder() {
        ordersFragment().addOrRemoveFabPlaceHolder();
        tradesFragment().addOrRemoveFabPlaceHolder();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // getSubscription locates or creates the controller, so a tab attached early still finds
        // one.
        LiveOrdersController parent = getSubscription();
        if (fragment instanceof OrdersFragment) {
            m_ordersFragment = (OrdersFragment) fragment;
            // The orders tab's subscription becomes the controller's order filter, which
            // filterOrders reads later.
            parent.setOrderFilter(m_ordersFragment.getSubscription());
        } else  if (fragment instanceof TradesFragment) {
            m_tradesFragment = (TradesFragment) fragment;
            parent.setTradesFilter(m_tradesFragment.getSubscription());
        }
    }

    protected void selectPage(TradesContext context) {
        m_pager.setCurrentItem(context.getIndex());
    }

    void filterOrders() {
        // The orders table gets the order filter's text, or null when there is no filter.
        SearchFilter filter = getSubscription().getOrderFilter().getFilter();
        ordersFragment().onFilter(filter != null ? filter.getText() : null);
    }

    public void filterChanged(boolean onLoad) {
        if (!onLoad) {
            // Only tab fragments that already exist are updated.
            if (m_tradesFragment != null) {
                m_tradesFragment.filterChanged();
            }

            if (m_ordersFragment != null) {
                // The orders table is filtered by the current filter's text, while the trades
                // fragment refreshes itself.
                m_ordersFragment.onFilter(getSubscription().getCurrentFilter() != null ? getSubscription().getCurrentFilter().getText() : null);
            }
        }
    }

    /**
     * Called from {@link OrdersTradesActivity} when leaving the search.
     */
    void exitFromSearch() {
        // Needs both tab fragments to exist, since their arguments are cleared without a null
        // check.
        SearchArgs.clearSearchArgs(getArguments());
        SearchArgs.clearSearchArgs(m_tradesFragment.getArguments());
        SearchArgs.clearSearchArgs(m_ordersFragment.getArguments());
    }

    @Override
    public LiveOrdersController getSubscription() {
        // Found by subscription key first and cached in the field; a new controller is created and
        // registered only when none is found.
        if (m_subscription == null) {
            m_subscription = (LiveOrdersController) locateSubscription(createSubscriptionKey());
        }

        if (m_subscription == null) {
            m_subscription = new LiveOrdersController(createSubscriptionKey());
            SubscriptionKeys.register(m_subscription);
        }

        return m_subscription;
    }

    public void setSubscription(LiveOrdersController subscription) {
        m_subscription = subscription;
    }

    @Override
    public boolean onPrepareDialog(int dialogId, Dialog dialog, Bundle args) {
        // The orders tab is asked first; the first tab that handles the dialog ends the search.
        if (m_ordersFragment != null && m_ordersFragment.onPrepareDialog(dialogId, dialog, args)) {
            return true;
        }
        if (m_tradesFragment != null && m_tradesFragment.onPrepareDialog(dialogId, dialog, args)) {
            return true;
        }

        return super.onPrepareDialog(dialogId, dialog, args);
    }


    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // The orders tab is tried first, then trades, then the base class when neither creates a
        // dialog.
        Dialog dialog = null;
        if (m_ordersFragment != null) {
            dialog = m_ordersFragment.onCreateDialog(id, args);
        }
        if (dialog == null && m_tradesFragment != null) {
            dialog = m_tradesFragment.onCreateDialog(id, args);
        }
        return dialog != null ? dialog : super.onCreateDialog(id, args);
    }

    private boolean isOrdersTabSelected(int position) {
        return position == TradesContext.ORDERS.getIndex();
    }

    private boolean isTradesTabSelected(int position) {
        return position == TradesContext.TRADES.getIndex();
    }

    public TradesContext selectedTab() {
        // Maps the pager's current index to its TradesContext.
        return TradesContext.fromIndex(m_pager.getCurrentItem());
    }

    public List<ConfigItem<?>> configItemsList() {
        List<ConfigItem<?>> list = null;
        int position = m_pager.getCurrentItem();
        if (isOrdersTabSelected(position)) {
            // The raw cast reuses the tab's list as ConfigItem items; null is returned when that
            // tab is not created yet.
            list = m_ordersFragment != null ? (List<ConfigItem<?>>) (List) m_ordersFragment.configItemsList() : null;
        } else if (isTradesTabSelected(position)) {
            list = m_tradesFragment != null ? (List<ConfigItem<?>>) (List) m_tradesFragment.configItemsList() : null;
        }
        return list;
    }

    // Looks for FilterHost in the parent fragment first, otherwise in the Activity
    public FilterHost<SearchFilter> getParent() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // A parent fragment that is not a FilterHost gives null, and the activity is then not
            // checked.
            return parentFragment instanceof FilterHost ? (FilterHost<SearchFilter>)parentFragment : null;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return activity instanceof FilterHost ? (FilterHost<SearchFilter>)activity : null;
        }
        return null;
    }

    private class TabsAdapter extends FragmentStateAdapter {

        TabsAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public int getItemCount() {
            // One page per TradesContext value.
            return TradesContext.values().length;
        }

        @Override
        public Fragment createFragment(int position) {
            if (isOrdersTabSelected(position)) {
                return ordersFragment();
            } else if (isTradesTabSelected(position)) {
                return tradesFragment();
            }
            // Indices that are neither the orders nor the trades tab get no fragment.
            return null;
        }

        public CharSequence getPageTitle(int position) {
            if (isOrdersTabSelected(position)) {
                return ResourceStrings.getString(R.string.ORDERS);
            } else if (isTradesTabSelected(position)) {
                return ResourceStrings.getString(R.string.TRADES);
            }
            return null;
        }
    }
}
