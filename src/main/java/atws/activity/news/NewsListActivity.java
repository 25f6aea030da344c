package atws.activity.news;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;

/**
 * The news screen without the media tab.
 */
public class NewsListActivity extends BaseSingleFragmentActivity {
    @Override
    protected ActivityListener createFragment() {
        NewsListFragment fragment = new NewsListFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
