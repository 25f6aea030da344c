/*
 * Activity hosting the web-driven option exercise screen. createFragment builds an
 * OptionExerciseFragment and gives it the launching intent's extras as arguments, from which the
 * fragment reads conidExchange. The back-style title's nav button just finishes the activity.
 */
package atws.activity.exercise;

import android.os.Bundle;
import android.view.View;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;

public class OptionExerciseActivity<T extends WebDrivenSubscription<?>> extends WebDrivenFragmentActivity<T> {
    
    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onNavMenuClick(View view) {
        finish();
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment<?> fragment =  new OptionExerciseFragment<>();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
