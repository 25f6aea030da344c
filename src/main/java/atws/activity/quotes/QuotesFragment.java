/*
 * Provides the quotes screen's subscription and one QuotesAdapter per watchlist page, whose count
 * comes from the page tracker. The subscription is reused when one is found, or created otherwise.
 */
package atws.activity.quotes;

import android.view.View;

import atws.app.R;
import atws.shared.activity.watchlist.QuotePage;

/**
 * The watchlist pages of the quotes screen.
 */
public class QuotesFragment extends BaseQuotesFragment<QuotesSubscription> {

    @Override
    protected QuotesSubscription createQuotesSubscription() {
        QuotesSubscription subscription = locateSubscription();
        if (subscription == null) {
            subscription = new QuotesSubscription(createSubscriptionKey());
        }
        // The subscription is given a QuotesPager here and again on resume, when it has none.
        if (subscription.getPager() == null) {
            subscription.setPager(new QuotesPager());
        }
        return subscription;
    }

    @Override
    protected void onResumeGuarded() {
        if (quotesSubscription().getPager() == null) {
            quotesSubscription().setPager(new QuotesPager());
        }
        super.onResumeGuarded();
    }

    @Override
    public QuotesAdapter createPageAdapter(int pageIndex) {
        QuotePage page = pageTracker().getPage(pageIndex);
        // An index with no page falls back to the tracker's current page.
        return new QuotesAdapter(this, page != null ? page : pageTracker().getCurrentPage());
    }

    @Override
    public int pageCount() {
        return pageTracker().getPageCount();
    }

    /**
     * The trade launchpad button that the hosting screen's layout holds.
     */
    public View getTradeLaunchpadFAB() {
        return getActivity() == null ? null : getActivity().findViewById(R.id.quick_trade_button);
    }
}
