/*
 * A single-fragment activity for the post-trade screen. The launching intent's extras become the
 * fragment arguments, and the subscription is either found or built from those arguments. A new
 * intent replaces the arguments, then refreshes and re-registers the subscription. When an exit
 * strategy screen returns OK, this screen closes and opens the order edit screen with the same
 * extras plus any returned profit taker and stop loss prices.
 */
package atws.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import webapp.WebAppComponentType;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.webdrv.section.WebViewProvider;
import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.util.ActivityRequestCodes;

public class PostTradeExperienceActivity extends BaseSingleFragmentActivity<PostTradeExperienceSubscription> implements WebViewProvider, PortfolioViewportHost {

    @Override
    protected ActivityListener createFragment() {
        PostTradeExperienceFragment postTradeExperienceFragment = new PostTradeExperienceFragment();
        // The arguments come straight from the launching intent, which createIntent fills.
        postTradeExperienceFragment.setArguments(getIntent().getExtras());
        return postTradeExperienceFragment;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Full screen is set before the base creation runs.
        setFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected PostTradeExperienceSubscription getSubscription() {
        PostTradeExperienceSubscription subscription = locateSubscription();
        if (subscription == null) {
            ActivityListener fragment = fragment();
            final Bundle args = fragment != null ? fragment.getFragment().getArguments() : null;
            // A located subscription is reused; otherwise one is built from the fragment
            // arguments, and null is returned when there is no fragment or no arguments yet.
            subscription = args != null ? new PostTradeExperienceSubscription(this, args) : null;
        }
        return subscription;
    }

    public static Intent createIntent(final Context context, Bundle fragmentArguments) {
        Intent intent = new Intent(context, PostTradeExperienceActivity.class);
        intent.putExtras(fragmentArguments);
        return intent;
    }

    @Override
    protected void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        // The arguments are replaced before getSubscription, so a newly built subscription reads
        // the new extras.
        fragment().getFragment().setArguments(intent.getExtras());
        final PostTradeExperienceSubscription sub = getSubscription();
        if (sub != null) {
            sub.refresh();
            SubscriptionKeys.register(sub);
        }
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityRequestCodes.EXIT_STRATEGY && resultCode == RESULT_OK) {
            finish();
            // The order edit intent starts from a copy of this screen's extras.
            Bundle arguments = new Bundle(getIntent().getExtras());
            Intent intent = new Intent(this, OrderEditActivity.class);
            intent.putExtras(arguments);
            // Each price is copied only when present, so the Double.MAX_VALUE fallback is never
            // what gets copied.
            if (data.hasExtra("atws.activity.exit.strategy.profit.taker.price")) {
                intent.putExtra("atws.activity.exit.strategy.profit.taker.price",
                        data.getDoubleExtra("atws.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE));
            }
            if (data.hasExtra("atws.activity.exit.strategy.stop.loss.price")) {
                intent.putExtra("atws.activity.exit.strategy.stop.loss.price",
                        data.getDoubleExtra("atws.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE));
            }
            startActivity(intent);
        }
    }

    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(WebAppComponentType.WebAppComponentKind kind) {
        // Both overloads ignore their argument and return the fragment's calendar wrapper.
        return ((PostTradeExperienceFragment)fragment()).calendarWebViewWrapper();
    }

    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(String portfolioCode) {
        return ((PostTradeExperienceFragment)fragment()).calendarWebViewWrapper();
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }
}
