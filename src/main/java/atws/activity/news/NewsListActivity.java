package atws.activity.news;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;

/**
 * The news screen without the media tab.
 */
public class NewsListActivity extends BaseSingleFragmentActivity {
    /** Opened from the drawer, the screen has the drawer. */
    @Override
    protected boolean showNavMenu() {
        return fromNavMenu();
    }

    @Override
    protected ActivityListener createFragment() {
        NewsListFragment fragment = new NewsListFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
