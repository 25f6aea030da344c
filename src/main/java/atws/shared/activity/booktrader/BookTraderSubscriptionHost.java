package atws.shared.activity.booktrader;

import atws.activity.base.ActivityListener;
import atws.shared.activity.base.ActivityBase;

/**
 * The subscription behind the book trader's ladder, as its logic (BookTraderLogic) and its view
 * (BookTraderController) use it.
 */
public interface BookTraderSubscriptionHost {
    void setRequestId(long id);

    long getRequestId();

    ActivityBase.ActivityUpdateHandler getDataHandler();

    ActivityListener getListener();

    Runnable getUpdateRunnable();

    /** The ladder screen, while one is shown; else null. */
    BookTraderView getView();

    BookTraderLogic.Status getStatus();

    BookTraderDataSource getDataSource();

    ActivityBase<?> asSubscription();
}
