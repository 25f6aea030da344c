/*
 * Base activity for web app screens whose toolbar title comes from the WebAppUrlData in the
 * launching intent. After the base creation steps, setupTitle reads that parcelable extra and,
 * only when it holds a non-empty title, puts it in the toolbar's title view. The navigation button
 * acts as back, and the activity is never a navigation root.
 */
package atws.activity.webdrv.restapiwebapp;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import utils.AppLog;

import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.app.R;

/**
 * Base class for activity hosting Web App.
 * Implements changing title support.
 */
abstract public class RestWebAppActivity<T extends RestWebAppSubscription> extends WebDrivenFragmentActivity<T> {

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setupTitle();
    }

    protected void setupTitle() {
        WebAppUrlData data = (WebAppUrlData) getIntent().getParcelableExtra("atws.activity.webapp.url.data");
        String t = data != null ? data.getTitle() : null;
        if (AppLog.isNotEmpty(t)) {
            TextView titleView = (TextView) getTwsToolbar().getTitleView();
            // Html.fromHtml renders any markup in the title instead of showing the tags literally.
            titleView.setText(Html.fromHtml(t));
        }
    }

    @Override
    protected void setupNavMenuClickListener() {
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
