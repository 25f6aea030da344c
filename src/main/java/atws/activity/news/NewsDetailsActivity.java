package atws.activity.news;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.subscription.WebDrivenSubscription;
import atws.shared.util.WebViewUtils;

/**
 * A news story: its headline and its text, as the server sends them for the id of the NEWS_ID extra.
 */
public class NewsDetailsActivity extends BaseActivity<NewsDetailsController> implements WebDrivenSubscription.Host {
    public static final String NEWS_ID = "atws.news.id";

    private NewsDetailsController m_controller;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.news_details);
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        if (m_controller == null) {
            m_controller = locateSubscription();
            if (m_controller == null) {
                m_controller = new NewsDetailsController(getIntent().getStringExtra(NEWS_ID), createSubscriptionKey());
            }
        }
        return m_controller;
    }

    /** Whether the story is to be shown here: not when the screen is going. */
    public boolean viewLogic() {
        return !isFinishing();
    }

    public View openInPDFViewerButton() {
        return findViewById(R.id.open_pdf);
    }

    @Override
    public void showPage(String title, String html) {
        ((TextView) findViewById(R.id.news_title)).setText(title);
        ((WebView) findViewById(R.id.news_web_view)).loadDataWithBaseURL(null, WebViewUtils.injectThemeCss(this, html), "text/html", "UTF-8", null);
    }
}
