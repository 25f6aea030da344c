/*
 * Shows one news article in a web view with next and previous buttons and a title taken from the
 * article's header. createNewsDetailsIntent packs the URL data and optional id and header lists
 * into extras. createFragment passes those extras to RestWebAppNewsDetailsFragment as its
 * arguments. A button click asks the fragment to move to another article, and updateUI then
 * refreshes button visibility and the title from the fragment's subscription state.
 */
package atws.activity.webdrv.restapiwebapp.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import utils.AppLog;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppActivity;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.app.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class RestWebAppNewsDetailsActivity extends RestWebAppActivity {

    private View m_nextButton;

    private View m_prevButton;

    public static Intent createNewsDetailsIntent(Context activity, WebAppUrlData data, List<String> articleIds, List<String> headers) {
        Intent intent = new Intent(activity, RestWebAppNewsDetailsActivity.class);
        // SINGLE_TOP reuses an instance already at the top of the task instead of stacking another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("atws.activity.webapp.url.data", data);
        intent.putExtra("atws.activity.transparent", true);
        // Ids and headers are stored only when the id list is non-empty, so headers alone are
        // dropped. Lists that are not already ArrayList are copied because the extra needs one.
        if (!AppLog.isEmpty(articleIds)) {
            if (articleIds != null) {
                intent.putStringArrayListExtra("atws.activity.news.artclies.ids", articleIds instanceof ArrayList ? (ArrayList<String>) articleIds : new ArrayList<String>(articleIds));
            }
            if (headers != null) {
                intent.putStringArrayListExtra("atws.activity.news.artclies.headers", headers instanceof ArrayList ? (ArrayList<String>) headers : new ArrayList<String>(headers));
            }
        }
        return intent;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        Fragment frg = fragment().getFragment();
        // Buttons are wired only when the fragment is the news details fragment; either button may
        // be missing from the layout and is then skipped.
        if (frg instanceof RestWebAppNewsDetailsFragment) {
            final RestWebAppNewsDetailsFragment newsFragment = (RestWebAppNewsDetailsFragment) frg;
            m_nextButton = findViewById(R.id.next_news_Button);
            if (m_nextButton != null) {
                m_nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View _unused) {
                        // The fragment moves and resubscribes first, so updateUI then reads the
                        // new position.
                        newsFragment.onNextNewsArticle();
                        updateUI();
                    }
                });
            }
            m_prevButton = findViewById(R.id.prev_news_Button);
            if (m_prevButton != null) {
                m_prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View _unused) {
                        newsFragment.onPrevNewsArticle();
                        updateUI();
                    }
                });
            }
        }
        // Runs even when the buttons are missing, so the title still reflects the current article.
        updateUI();
    }

    private void updateUI() {
        Fragment frg = fragment().getFragment();
        if (frg instanceof RestWebAppNewsDetailsFragment) {
            RestWebAppNewsDetailsFragment newsFragment = (RestWebAppNewsDetailsFragment) frg;
            // Visibility follows the subscription's navigation state; both buttons hide when there
            // are no article ids or the current id is not among them.
            ViewUtils.setVisible(m_nextButton, newsFragment.hasNextArticle());
            ViewUtils.setVisible(m_prevButton, newsFragment.hasPrevArticle());
            setupTitle();
        }
    }

    @Override
    protected void setupTitle() {
        Fragment frg = fragment().getFragment();
        if (frg instanceof RestWebAppNewsDetailsFragment) {
            RestWebAppNewsDetailsFragment newsFragment = (RestWebAppNewsDetailsFragment) frg;
            // The header is rendered as HTML; with no header the title falls back to the generic
            // news details string.
            String sendSignOffText = newsFragment.headerForCurrentArticle();
            ((TextView) getTwsToolbar().getTitleView()).setText(AppLog.isNotEmpty(sendSignOffText) ? Html.fromHtml(sendSignOffText) : ResourceStrings.getString(R.string.NEWS_DETAILS));
        }
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment<RestWebAppSubscription> fragment = new RestWebAppNewsDetailsFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_news_details;
    }
}
