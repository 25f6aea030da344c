/*
 * List controller for news rows backed by one OrderRecord. The record supplies both the data model
 * and the cache id. The list type picks a suffix that separates report lists from ordinary news
 * lists in the cache key. Binding or unbinding a view also binds or unbinds the table of the
 * listener, which is cast to NewsListFragment.
 */
package atws.activity.news;

import atws.activity.base.ActivityListener;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.subscription.BaseListController;

import app.control.OrderRecord;

import model.ActivityModel;

import ui.types.ViewTypes;

public class NewsListController extends BaseListController<NewsListActivity> {

    private OrderRecord newsRecord;

    @Override
    public int getViewType() {
        return ViewTypes.NEWS_LIST;
    }

    @Override
    public String getCacheKey() {
        // Null when there is no record. Example: a record with cache id "X" on a REPORTS list
        // gives "X_allR_" followed by cacheKeySuffix(). Any other list type, or a null type, gives
        // "X_allN_" followed by the same suffix.
        return newsRecord != null
                ? newsRecord.getCacheId() + (getTypeSuffix() != null ? "_allR_" : "_allN_") + cacheKeySuffix()
                : null;
    }

    @Override
    protected void onCleared() {
    }

    @Override
    public ActivityModel getDataModel() {
        return newsRecord != null ? newsRecord.getActivityModel() : null;
    }

    /**
     * listType is assigned before initTypes() runs, so anything that reads getTypeSuffix during it
     * already sees the list type.
     */
    NewsListController(SubscriptionKey t, OrderRecord record, ListType listType) {
        super(t);
        newsRecord = record;
        this.listType = listType;
        initTypes();
    }

    /**
     * Both bind and unbind cast the listener to NewsListFragment, so any other listener type
     * throws ClassCastException after the base call has run.
     */
    @Override
    protected void bindView(ActivityListener actListener) {
        super.bindView(actListener);
        ((NewsListFragment) actListener).bindTable();
    }

    @Override
    protected void unbindView(ActivityListener actListener) {
        super.unbindView(actListener);
        ((NewsListFragment) actListener).unbindTable();
    }

    private ListType listType;

    /**
     * Only REPORTS yields "UR". A null or any other type yields null, which getCacheKey turns into
     * the "_allN_" form.
     */
    @Override
    public String getTypeSuffix() {
        String typeSuffix = null;
        if (listType != null) {
            if (listType == ListType.REPORTS) {
                typeSuffix = "UR";
            }
        }
        return typeSuffix;
    }

    @Override
    public int getLoadMoreTextId() {
        return R.string.LOAD_MORE;
    }
}
