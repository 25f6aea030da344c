/*
 * Holds the state for paging through a list of news articles on one details screen. articleIds and
 * articleHeaders are parallel lists matched by index, and currentArticleId selects the position.
 * Next and previous move that position one step within the ids. The inner URL logic reads
 * currentArticleId each time it builds the URL, so changing the article and resubscribing loads
 * the new one.
 */
package atws.activity.webdrv.restapiwebapp.news;

import utils.AppLog;

import atws.activity.webdrv.restapiwebapp.ConidWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppSsoParamsMgr;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NewsDetailsSubscription extends RestWebAppSubscription {

    private class NewsDetailsUrlLogic extends ConidWebAppSubscription {

        public NewsDetailsUrlLogic(WebAppUrlData consumer, RestWebAppUrlLogic.UrlLogicCallback callback) {
            super(consumer, callback);
        }

        @Override
        protected String decorateUrl(final String initialUrl, final RestWebAppSsoParamsMgr.SsoParams ssoParams) {
            try {
                // {conid} becomes the integer value of the environment parameter, or an empty
                // string when there is none.
                String uri = initialUrl.replace("{conid}", getEnvParam() == null ? "" : Integer.toString(getEnvParam().intValue()));
                // The article id is UTF-8 URL-encoded before it goes into {newsId}; an empty or
                // missing id leaves that slot blank.
                String articleIdEnc = AppLog.isEmpty(currentArticleId) ? "" : URLEncoder.encode(currentArticleId, StandardCharsets.UTF_8.name());
                uri = uri.replace("{newsId}", articleIdEnc);
                return uri;
            } catch (UnsupportedEncodingException e) {
                AppLog.err("Can't encode article id. Cause " + e.getMessage());
                // On an encoding failure the unreplaced URL is returned, placeholders included.
                return initialUrl;
            }
        }
    }

    /**
     * Uses the NEWS_DETAILS key, which RestWebAppNewsDetailsFragment looks up to reuse an existing
     * subscription.
     */
    public NewsDetailsSubscription() {
        super(SubscriptionKeys.NEWS_DETAILS);
    }

    public NewsDetailsSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    private List<String> articleIds = new ArrayList<String>();

    private String currentArticleId;

    private List<String> articleHeaders = new ArrayList<String>();

    /**
     * Returns the header at the same index as the current article id. Returns null when navigation
     * is impossible, the id is not in the list or the header list is shorter.
     */
    public String sendSignOff() {
        String rv = null;
        if (canNavigate() && !AppLog.isEmpty(articleHeaders)) {
            // indexOf finds the first match, so duplicate ids resolve to the earliest position.
            int artIdPosition = articleIds.indexOf(currentArticleId);
            if (artIdPosition > -1) {
                rv = artIdPosition < articleHeaders.size() ? articleHeaders.get(artIdPosition) : null;
            }
        }
        return rv;
    }

    public boolean hasNextArticle() {
        boolean rv = false;
        if (canNavigate()) {
            int artIdPosition = articleIds.indexOf(currentArticleId);
            // Example: with ids [a, b, c] and current b, index 1 is below 2, so a next article
            // exists; with current c it does not.
            rv = artIdPosition > -1 && artIdPosition < articleIds.size() - 1;
        }
        return rv;
    }

    public boolean hasPrevArticle() {
        boolean rv = false;
        if (canNavigate()) {
            int artIdPosition = articleIds.indexOf(currentArticleId);
            // Index 0, and -1 for an id not in the list, both mean there is no previous article.
            rv = artIdPosition > 0;
        }
        return rv;
    }

    /**
     * Returns the current id unchanged when there is no next article.
     */
    public String nextArticle() {
        if (hasNextArticle()) {
            int artIdPosition = articleIds.indexOf(currentArticleId);
            currentArticleId = articleIds.get(artIdPosition + 1);
        }
        return currentArticleId;
    }

    public String prevArticle() {
        if (hasPrevArticle()) {
            int artIdPosition = articleIds.indexOf(currentArticleId);
            currentArticleId = articleIds.get(artIdPosition - 1);
        }
        return currentArticleId;
    }

    public void setArticleIds(List<String> articleIds) {
        this.articleIds = articleIds;
    }

    public void setArticleHeaders(List<String> articleHeaders) {
        this.articleHeaders = articleHeaders;
    }

    public void setCurrentArticleId(String currentArticleId) {
        this.currentArticleId = currentArticleId;
    }

    @Override
    protected RestWebAppUrlLogic createUrlLogic(WebAppUrlData consumer) {
        return new NewsDetailsUrlLogic(consumer, this);
    }

    private boolean canNavigate() {
        return AppLog.isNotEmpty(currentArticleId) && !AppLog.isEmpty(articleIds);
    }
}
