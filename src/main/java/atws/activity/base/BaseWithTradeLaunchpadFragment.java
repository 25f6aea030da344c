/*
 * Fragment base that manages one placeholder footer view for a ListView, inflated lazily from
 * placeHolderLayout and reused across calls.
 */
package atws.activity.base;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

public abstract class BaseWithTradeLaunchpadFragment<T extends BaseSubscription<?>>  extends BaseFragment<T> {


    private View m_footerView;

    // Adds an inactive placeholder footer for the FAB when the trade launchpad is shown, removes it otherwise.
    protected void addOrRemoveFabPlaceHolderToList(final ListView list) {
        FragmentActivity fragmentActivity = getActivity();
        if(list != null && fragmentActivity instanceof TradeLaunchpadActivity){
            final TradeLaunchpadActivity activity = (TradeLaunchpadActivity) fragmentActivity;
            if (activity.isTradeLaunchpadEnabledAndAllowed()) {
                // The footer is removed before it is added again, so repeated calls leave a single
                // footer instead of one per call; the view is inflated only once.
                if (m_footerView != null) {
                    list.removeFooterView(m_footerView);
                } else {
                    m_footerView = getLayoutInflater().inflate(placeHolderLayout(), null);
                }
                // Passing false for isSelectable keeps the placeholder row from being selected or
                // clicked.
                list.addFooterView(m_footerView, null, false);
            } else {
                if (m_footerView != null) {
                    list.removeFooterView(m_footerView);
                }
            }
        }
    }

    protected int placeHolderLayout() {
        return R.layout.fab_placeholder;
    }
}
