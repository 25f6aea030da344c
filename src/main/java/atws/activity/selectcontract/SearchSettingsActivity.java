package atws.activity.selectcontract;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

/**
 * The contract search's settings (from the search screen's menu): which sec types the search looks
 * for, one switch each (FilterResultFragment).
 */
public class SearchSettingsActivity extends BaseSingleFragmentActivity {

    @Override
    protected ActivityListener createFragment() {
        return new FilterResultFragment();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
