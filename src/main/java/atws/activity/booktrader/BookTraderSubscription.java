/*
 * Subscription for the book trader screen that registers itself in SubscriptionKeys when started.
 * It owns a BookTraderLogic holding the data source, request id, data handler, listener and
 * status, and forwards host calls to it. When the activity starts the table is bound, and when it
 * stops the table is unbound. The table is therefore only bound between those two events.
 */
package atws.activity.booktrader;


import utils.AppLog;

import atws.activity.base.ActivityListener;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderDataSource;
import atws.shared.activity.booktrader.BookTraderLogic;
import atws.shared.activity.booktrader.BookTraderSubscriptionHost;
import atws.shared.activity.booktrader.BookTraderView;

class BookTraderSubscription extends ActivityBase<BookTraderActivity> implements BookTraderSubscriptionHost {
    private final BookTraderLogic logic;

    @Override
    protected void onActivityStop(BookTraderActivity activity) {
        unbindTable((BookTraderActivity) activity);
    }

    @Override
    protected void onActivityStart(BookTraderActivity activity) {
        bindTable((BookTraderActivity) activity);
    }

    BookTraderSubscription(BaseSubscription.SubscriptionKey key, String conidExchange, String secType) {
        super(key);
        // Passes itself in both host roles that the BookTraderLogic constructor takes.
        this.logic = new BookTraderLogic(this, this, conidExchange, secType);
    }

    protected void unbindTable(BookTraderActivity activity) {
        activity.unbindTable();
    }

    protected void bindTable(BookTraderActivity activity) {
        activity.bindTable();
    }

    @Override
    protected void startSubscription() {
        logic.getDataSource().subscribeData();
        SubscriptionKeys.register(this);
        AppLog.log("BookTrader subscribed", true);
    }

    @Override
    protected void stopSubscription() {
        logic.getDataSource().unsubscribeData();
        AppLog.log("BookTrader unsubscribed", true);
    }

    @Override
    public void setRequestId(long id) {
        logic.setRequestId(id);
    }

    @Override
    public long getRequestId() {
        return logic.getRequestId();
    }

    @Override
    public ActivityBase<BookTraderActivity>.ActivityUpdateHandler getDataHandler() {
        return logic.getDataHandler();
    }

    @Override
    public ActivityListener getListener() {
        return logic.getListener();
    }

    @Override
    public Runnable getUpdateRunnable() {
        // Returns the inherited updateRunnable, not one taken from the logic.
        return this.updateRunnable;
    }

    @Override
    public BookTraderView getView() {
        // Casts the attached activity to BookTraderView, which BookTraderActivity implements.
        return (BookTraderView) activity();
    }

    @Override
    public BookTraderLogic.Status getStatus() {
        return logic.getStatus();
    }

    @Override
    public BookTraderDataSource getDataSource() {
        return logic.getDataSource();
    }

    @Override
    public ActivityBase<?> asSubscription() {
        return this;
    }
}
