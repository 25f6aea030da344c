/*
 * Hosts the fragment that lists currency balances to close, links a title-bar select-all toggle to
 * it, and returns the submitted order id to whoever launched it. A
 * CloseCurrenciesSubscriptionHolder stores the fragment's CloseCurrenciesController. The holder is
 * reused from locateSubscription when that returns one. Whenever a CloseCurrenciesFragment
 * attaches, it is either given the stored controller or has its own controller stored. The
 * fragment calls refreshSelectAllBtn and refreshSelectAllBtnVisibility as its data and selection
 * change, and notifyOrderSubmit ends the activity with RESULT_OK.
 */
package atws.activity.converter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ViewUtils;

/**
 * Class representing activity for close currencies order.
 */
public class CloseCurrenciesActivity extends BaseSingleFragmentActivity implements PortfolioViewportHost {

    private CloseCurrenciesFragment m_fragment;
    private CloseCurrenciesSubscriptionHolder m_subscription;
    private TextView m_selectAllBtn;

    @Override
    protected void onCreateGuarded(Bundle state) {
        super.onCreateGuarded(state);
        m_selectAllBtn = findViewById(R.id.select_all);
        // The fragment's selectAll returns whether every row is now selected, and that result
        // picks the label for the next press: after selecting all it offers deselect, otherwise
        // select.
        m_selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // m_fragment is set only in onAttachFragment, so presses before a fragment
                // attaches are ignored.
                if (m_fragment != null) {
                    boolean selectedAll = m_fragment.selectAll();
                    m_selectAllBtn.setText(selectedAll ? R.string.DESELECT_ALL_2 : R.string.SELECT_ALL);
                }
            }
        });
    }

    @Override
    protected ActivityListener createFragment() {
        CloseCurrenciesFragment fragment = new CloseCurrenciesFragment();
        // The launching intent's extras, including the order origin put by startActivity, become
        // the fragment's arguments; the fragment reads that origin again when it opens the
        // close-currency bottom sheet.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected CloseCurrenciesFragment fragment() {
        return (CloseCurrenciesFragment) super.fragment();
    }

    @Override
    protected CloseCurrenciesSubscriptionHolder getSubscription() {
        // Lazy lookup: a holder returned by locateSubscription is preferred, and a new one is
        // created only when none is found, so callers always receive a non-null holder.
        if (m_subscription == null) {
            m_subscription = (CloseCurrenciesSubscriptionHolder) locateSubscription();
        }

        if (m_subscription == null) {
            m_subscription = new CloseCurrenciesSubscriptionHolder(this);
        }
        return m_subscription;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        CloseCurrenciesSubscriptionHolder subscription = getSubscription();
        if (fragment instanceof CloseCurrenciesFragment) {
            m_fragment = (CloseCurrenciesFragment) fragment;
            CloseCurrenciesController closeCurrenciesController = subscription.getFragmentSubscription();
            // On the first attachment the holder adopts the fragment's own controller. When a
            // holder already has a controller, it is injected into the new fragment so that
            // fragment works on the same currency list and selection.
            if (closeCurrenciesController == null) {
                subscription.setFragmentSubscription(m_fragment.getSubscription());
            } else {
                m_fragment.setSubscription(closeCurrenciesController);
            }
        }
    }

    @Override
    public void onNavMenuClick(View v) {
        // The navigation button simply acts as back.
        super.onBackPressed();
    }

    @Override
    protected boolean isTransparent() {
        return false;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_close_currencies;
    }

    /**
     * true shows the deselect-all label and false the select-all label, the same rule the click
     * handler applies.
     */
    public void refreshSelectAllBtn(boolean selectedAll) {
        m_selectAllBtn.setText(selectedAll ? R.string.DESELECT_ALL_2 : R.string.SELECT_ALL);
    }

    public void refreshSelectAllBtnVisibility(boolean visible) {
        ViewUtils.setVisible(m_selectAllBtn, visible);
    }

    /**
     * Returns the order id to the launcher under the "order_submit_extra" key; because
     * startActivity uses startActivityForResult, the origin activity receives it with
     * ActivityRequestCodes.REQUEST_CODE.
     */
    @Override
    public void notifyOrderSubmit(String orderId) {
        Intent intent = new Intent();
        intent.putExtra("order_submit_extra", orderId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns without doing anything when ConfigItemsHelper.isBlocked is true for the origin.
     */
    public static void startActivity(Activity origin, String orderOrigin) {
        if (ConfigItemsHelper.isBlocked(origin)) {
            return;
        }

        Intent intent = new Intent(origin, CloseCurrenciesActivity.class);
        intent.putExtra("atws.act.contractdetails.orderOrigin", orderOrigin);
        origin.startActivityForResult(intent, ActivityRequestCodes.REQUEST_CODE);
    }

    /**
     * Keeps the single controller for the activity; its lifecycle hooks are empty, so its work is
     * storing the controller and handing it to the base subscription.
     */
    static class CloseCurrenciesSubscriptionHolder extends BaseSubscription {

        private CloseCurrenciesController fragmentSubscription;

        CloseCurrenciesController getFragmentSubscription() {
            return fragmentSubscription;
        }

        CloseCurrenciesSubscriptionHolder(Activity activity) {
            super(activity);
        }

        /**
         * onAttachFragment calls this only while no controller is stored, and the controller is
         * also passed to addSubscription.
         */
        void setFragmentSubscription(CloseCurrenciesController subscription) {
            fragmentSubscription = subscription;
            addSubscription(fragmentSubscription);
        }

        @Override
        protected void onActivityAttached(Activity activity) {
        }

        @Override
        protected void onActivityDetached() {
        }

        @Override
        protected void onActivityResumed(Activity activity) {
        }

        @Override
        protected void onViewDestroyed() {
        }
    }
}
