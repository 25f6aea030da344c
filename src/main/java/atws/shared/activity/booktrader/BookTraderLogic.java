package atws.shared.activity.booktrader;

import atws.activity.base.ActivityListener;
import atws.shared.activity.base.ActivityBase;

/**
 * The data side of the book trader's ladder: the depth of one contract (its data source), the id of
 * its request, and how far the data came.
 */
public class BookTraderLogic {
    /** LOADING until the first depth arrives, then READY; FAILED when the server refused it. */
    public enum Status { LOADING, READY, FAILED }

    private final ActivityBase<?> m_subscription;
    private final BookTraderDataSource m_dataSource;
    private final ActivityBase.ActivityUpdateHandler m_dataHandler;
    private long m_requestId = Long.MAX_VALUE;

    public BookTraderLogic(BookTraderSubscriptionHost host, ActivityBase<?> subscription, String conidExchange, String secType) {
        m_subscription = subscription;
        m_dataHandler = subscription.new ActivityUpdateHandler();
        m_dataSource = new BookTraderDataSource(host, conidExchange, secType);
    }

    public BookTraderDataSource getDataSource() {
        return m_dataSource;
    }

    public void setRequestId(long id) {
        m_requestId = id;
    }

    /** The depth request's id; Long.MAX_VALUE while none is open. */
    public long getRequestId() {
        return m_requestId;
    }

    public ActivityBase.ActivityUpdateHandler getDataHandler() {
        return m_dataHandler;
    }

    public ActivityListener getListener() {
        return m_subscription.getActivityListener();
    }

    public Status getStatus() {
        return m_dataSource.getStatus();
    }
}
