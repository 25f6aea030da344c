/*
 * Fragment for a news details screen that keeps article navigation in a NewsDetailsSubscription
 * and exposes it to the activity. locateOrCreateSubscription reuses a subscription registered
 * under NEWS_DETAILS or creates one, then reloads it from the fragment arguments each time. The
 * navigation calls move the current article and resubscribe so the page reloads. The query methods
 * return false or null when the subscription is of another type.
 */
package atws.activity.webdrv.restapiwebapp.news;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppActivity;
import atws.activity.webdrv.restapiwebapp.RestWebAppFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;

import java.util.List;

public class RestWebAppNewsDetailsFragment extends RestWebAppFragment {

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        WebDrivenSubscription<RestWebAppActivity> newsSubscription = (WebDrivenSubscription) locateSubscription(SubscriptionKeys.NEWS_DETAILS);
        // The located subscription is cast straight to NewsDetailsSubscription, so whatever is
        // registered under NEWS_DETAILS must be one.
        NewsDetailsSubscription sub = newsSubscription != null ? (NewsDetailsSubscription) newsSubscription : new NewsDetailsSubscription();
        Bundle args = getArguments();
        // Missing arguments set the URL data, ids and headers to null, replacing any values a
        // reused subscription held.
        WebAppUrlData urlData = args != null ? (WebAppUrlData) args.getParcelable("atws.activity.webapp.url.data") : null;
        sub.setUrlData(urlData);
        List<String> newsArticleIds = args != null ? args.getStringArrayList("atws.activity.news.artclies.ids") : null;
        sub.setArticleIds(newsArticleIds);
        List<String> headers = args != null ? args.getStringArrayList("atws.activity.news.artclies.headers") : null;
        sub.setArticleHeaders(headers);
        String subtitle = null != urlData ? urlData.getSubtitle() : null;
        // The URL data's subtitle carries the id of the first article to show, which is matched
        // against the id list for navigation.
        sub.setCurrentArticleId(subtitle);
        return sub;

    }

    void onNextNewsArticle() {
        BaseSubscription<?> sub = getSubscription();
        if (sub instanceof NewsDetailsSubscription) {
            NewsDetailsSubscription newsSub = (NewsDetailsSubscription) sub;
            newsSub.nextArticle();
            // Resubscribing rebuilds the URL so {newsId} picks up the new current id; it runs even
            // when there was no next article.
            newsSub.resubscribe();
        }
    }

    void onPrevNewsArticle() {
        BaseSubscription<?> sub = getSubscription();
        if (sub instanceof NewsDetailsSubscription) {
            NewsDetailsSubscription newsSub = (NewsDetailsSubscription) sub;
            newsSub.prevArticle();
            newsSub.resubscribe();
        }
    }

    boolean hasNextArticle() {
        BaseSubscription<?> sub = getSubscription();
        if (sub instanceof NewsDetailsSubscription) {
            NewsDetailsSubscription newsSub = (NewsDetailsSubscription) sub;
            return newsSub.hasNextArticle();
        }
        return false;
    }

    boolean hasPrevArticle() {
        BaseSubscription<?> sub = getSubscription();
        if (sub instanceof NewsDetailsSubscription) {
            NewsDetailsSubscription newsSub = (NewsDetailsSubscription) sub;
            return newsSub.hasPrevArticle();
        }
        return false;
    }

    String headerForCurrentArticle() {
        String rv = null;
        BaseSubscription<?> sub = getSubscription();
        if (sub instanceof NewsDetailsSubscription) {
            NewsDetailsSubscription newsSub = (NewsDetailsSubscription) sub;
            rv = newsSub.sendSignOff();
        }
        return rv;
    }

    @Override
    protected RestWebAppSubscription newSubscriptionInstance() {
        // Creates the subscription under the key from createSubscriptionKey, not the NEWS_DETAILS
        // key used in locateOrCreateSubscription.
        return new NewsDetailsSubscription(createSubscriptionKey());
    }

    @Override
    public boolean isZoomAllowed() {
        return true;
    }
}
