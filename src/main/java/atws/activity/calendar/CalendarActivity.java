package atws.activity.calendar;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;

/**
 * The calendar screen.
 */
public class CalendarActivity extends BaseSingleFragmentActivity {
    @Override
    protected ActivityListener createFragment() {
        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
