/*
 * The calendar screen as a single-fragment activity whose fragment is a CalendarFragment.
 */
package atws.activity.calendar;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.shared.activity.base.PortfolioViewportHost;

/**
 * The calendar screen.
 */
public class CalendarActivity extends BaseSingleFragmentActivity implements PortfolioViewportHost {
    @Override
    protected ActivityListener createFragment() {
        CalendarFragment fragment = new CalendarFragment();
        // The launching intent's extras become the fragment's arguments; this is null when the
        // intent carried none.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
