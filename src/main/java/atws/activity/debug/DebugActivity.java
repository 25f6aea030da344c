/*
 * Builds a debug screen of tabbed pages: a ping page, an alert about key errors, an authentication
 * test and a tooltip test, in that order. The fragments made in onCreateGuarded serve as
 * templates. FragmentsAdapter builds a fresh instance of each by class name with a copy of its
 * arguments, and each tab takes its title from its template's toString. Pressing the alert's
 * action opens IbKeyErrorsActivity, through one listener that onAttachFragment hands to every
 * alert page as it attaches. debugPingFragment lets callers reach a ping page whose views exist.
 */
package atws.activity.debug;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.PortfolioDataHost;
import atws.activity.menu.DebugPingController;
import atws.activity.debug.ibkey.IbKeyErrorsActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeySimpleAlertFragment;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.resources.ResourceStrings;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class DebugActivity extends BaseActivity<DebugPingController> implements PortfolioDataHost, PortfolioViewportHost {

    private ViewPager2 m_viewPager;
    private FragmentsAdapter m_adapter;
    private List<Fragment> m_fragments;
    /**
     * Shared by every alert page: cancel does nothing, and any action code opens the key-errors
     * screen.
     */
    private final IbKeyAlertFragment.OnIbKeyAlertFragmentListener m_ibKeyErrorListener = new IbKeyAlertFragment.OnIbKeyAlertFragmentListener() {

        @Override
        public void onCancel(int cancelCode) {
        }

        @Override
        public void onAction(int actionCode) {
            Intent intent = new Intent(DebugActivity.this, IbKeyErrorsActivity.class);
            startActivity(intent);
        }
    };

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Pager pages are new instances made by the adapter, not the template that gets the
        // listener below. The listener must therefore be set here as each page attaches, including
        // pages restored after the activity is recreated.
        if (fragment instanceof DebugIbKeyAlertFragment) {
            ((DebugIbKeyAlertFragment) fragment).setOnIbKeyAlertFragmentListener(m_ibKeyErrorListener);
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

        // The layout must be in place before the pager and tab strip are looked up below.
        super.setContentView(R.layout.debug_activity);

        getTwsToolbar().setTitleText("Debug");

        // The order of this list is the tab order and also fixes the page count.
        m_fragments = new ArrayList<>();

        m_fragments.add(new DebugPingFragment<>());

        IbKeyAlertFragment ibKeyError = DebugIbKeyAlertFragment.createFragment(
                0,
                ResourceStrings.getString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}"),
                ResourceStrings.getString(R.string.IB_KEY_ERRORS_SUMMARY, "${keyApp}"),
                IbKeyAlertFragment.warningImage(),
                R.string.OK,
                0
        );
        ibKeyError.setOnIbKeyAlertFragmentListener(m_ibKeyErrorListener);
        m_fragments.add(ibKeyError);

        m_fragments.add(new TestFragment());
        m_fragments.add(new TestFragment2());

        m_viewPager = (ViewPager2) findViewById(R.id.viewPager);
        m_adapter = new FragmentsAdapter(this, m_fragments);
        m_viewPager.setAdapter(m_adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Each tab is titled from the template at its position; for example, position 0 gives
        // "Ping" from DebugPingFragment.toString.
        new TabLayoutMediator(tabLayout, m_viewPager, (tab, position) -> tab.setText(m_adapter.getPageTitle(position))).attach();
    }

    /**
     * The ping controller, bound to this screen while it shows; the Ping tab finds the same one
     * (both look it up under DEBUG_PING).
     */
    @Override
    protected DebugPingController getSubscription() {
        DebugPingController controller = locateSubscription(SubscriptionKeys.DEBUG_PING);
        // Falls back to a new controller when none is registered under the key.
        return controller != null ? controller : new DebugPingController();
    }

    /**
     * Returns the first attached DebugPingFragment that has its views, or null if there is none.
     */
    public DebugPingFragment debugPingFragment() {
        // Pager pages live in this activity's fragment manager. A page without a view, either not
        // created yet or already destroyed, is skipped, so the caller gets a page whose views can
        // be written.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DebugPingFragment && fragment.getView() != null) {
                return (DebugPingFragment) fragment;
            }
        }
        return null;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default;
    }

    @Override
    protected boolean supportsTooltips() {
        return true;
    }

    /**
     * Alert page whose toString gives the key-errors title, so its tab is labelled with it.
     */
    public static class DebugIbKeyAlertFragment extends IbKeySimpleAlertFragment {

        /**
         * The arguments go into a bundle rather than fields, so the adapter can copy them onto
         * fresh instances.
         */
        public static DebugIbKeyAlertFragment createFragment(int id, String title, String text, int image, int ok, int cancel) {
            DebugIbKeyAlertFragment fragment = new DebugIbKeyAlertFragment();
            fragment.setArguments(createFragmentBundle(id, title, text, image, ok, cancel));
            return fragment;
        }

        /**
         * Resolved as each instance is built, so adapter-made copies carry the title as well.
         */
        private final String m_title = ResourceStrings.getString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}");

        @Override
        public String toString() {
            return m_title;
        }
    }

    private static class FragmentsAdapter extends FragmentStateAdapter {
        private final List<Fragment> fragments;
        private final FragmentActivity activity;

        public FragmentsAdapter(FragmentActivity fa, List<Fragment> fragments) {
            super(fa);
            this.fragments = fragments;
            this.activity = fa;
        }

        /**
         * Builds a fresh instance of the fragment built in onCreateGuarded at this position, with
         * a copy of its arguments.
         */
        @Override
        public Fragment createFragment(int position) {
            // FragmentStateAdapter expects a new fragment on each call, so the template itself is
            // never handed out. Instantiating by class name needs a public no-argument
            // constructor, which each page class here declares or gets by default.
            Fragment template = fragments.get(position);
            Fragment fragment = activity.getSupportFragmentManager().getFragmentFactory().instantiate(
                    template.getClass().getClassLoader(), template.getClass().getName());
            Bundle args = template.getArguments();
            if (args != null) {
                // Copying the bundle keeps each page from sharing the template's Bundle object.
                fragment.setArguments(new Bundle(args));
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        public CharSequence getPageTitle(int position) {
            return fragments.get(position).toString();
        }
    }
}
