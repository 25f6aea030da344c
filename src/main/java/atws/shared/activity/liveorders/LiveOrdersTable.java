package atws.shared.activity.liveorders;

import java.util.concurrent.CopyOnWriteArrayList;

import atws.shared.activity.base.BaseSubscription;
import data.rows.OrderRowModel;
import model.base.RowList;
import utils.Entity;

/**
 * A table of orders (or of things shown like orders): its model loads them, the table makes their rows and
 * tells its listeners (on the UI thread) when the rows change, and shows the model's messages.
 */
public abstract class LiveOrdersTable<M> {
    private M m_model;
    private volatile RowList m_rows = new RowList();
    private final CopyOnWriteArrayList<Runnable> m_listeners = new CopyOnWriteArrayList<>();

    protected void setModel(M model) {
        m_model = model;
    }

    public M getModel() {
        return m_model;
    }

    /** The row of an order; previous is the order's row so far (or null). */
    public abstract OrderRowModel createRow(Entity order, OrderRowModel previous);

    public abstract void showMessage(String msg);

    public abstract String getEmptyMessage();

    public RowList getRows() {
        return m_rows;
    }

    /** The rows change on the UI thread, where the listeners are told. */
    public void setRows(final RowList rows) {
        BaseSubscription.postToUi(() -> {
            m_rows = rows;
            for (Runnable l : m_listeners) {
                l.run();
            }
        });
    }

    public void addListener(Runnable listener) {
        m_listeners.addIfAbsent(listener);
    }

    public void removeListener(Runnable listener) {
        m_listeners.remove(listener);
    }
}
