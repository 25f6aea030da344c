/*
 * Opens a web-app screen for one instrument's fundamentals. createIntent packs the URL pieces into
 * a WebAppUrlData extra, and createFragment hands all intent extras to a
 * FundamentalsWebAppFragment as its arguments. The device back key first steps back through the
 * fragment's WebView history and leaves the screen only when there is no page to go back to. The
 * toolbar navigation button skips that step.
 */
package atws.activity.webdrv.restapiwebapp.fundamentals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import atws.activity.base.ActivityListener;
import atws.activity.webdrv.WebDrivenContext;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppActivity;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;

public class FundamentalsWebAppActivity extends RestWebAppActivity {

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment<RestWebAppSubscription> fragment = new FundamentalsWebAppFragment();
        // Intent extras become the fragment arguments, which is how the URL data stored under the
        // key in createIntent reaches the fragment.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public static Intent createIntent(Context ctx, String baseUrl, String title, int conid, String subTitle, String subtitleExtra) {
        Intent intent = new Intent(ctx, FundamentalsWebAppActivity.class);
        // The title argument goes into the relative URL and subTitle into the title field.
        // subtitleExtra carries the identifier that FundamentalsWebAppSubscription later resolves
        // to a contract.
        WebAppUrlData urlData = new WebAppUrlData()
                .setBaseUrl(baseUrl)
                .setRelUrl(title)
                .setConid(conid)
                .setTitle(subTitle)
                .setSubtitleExtra(subtitleExtra);
        intent.putExtra("atws.activity.webapp.url.data", urlData);
        return intent;
    }

    @Override
    public void onBackPressed() {
        ActivityListener actListener = fragment();
        if (actListener != null) {
            Fragment frg = actListener.getFragment();
            if (frg instanceof WebDrivenContext) {
                WebView webView = ((WebDrivenContext) frg).webView();
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void setupNavMenuClickListener() {
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass back handling directly, so the toolbar button closes the
                // screen without walking the WebView history as onBackPressed above does.
                FundamentalsWebAppActivity.super.onBackPressed();
            }
        });
    }
}
