package data.orders.filter;

import java.util.List;

import columns.ColumnSpec;
import messages.MessageBlock;
import messages.MessageRequest;
import messages.fields.FieldKeys;
import utils.ContractPredicate;

/**
 * The request of a live orders list ("ol"): the orders of an account (of one contract, when given),
 * with the columns (columns.ColumnIds) asked for, under the list's key and flags. The server sends
 * the list (the snapshot), then sends it again whenever it changes (the updates), until the request
 * is cancelled. Only the orders the filter accepts reach the list's model.
 */
public class OrderFilterRequest extends MessageRequest {
    public static final String TYPE = "ol";
    private ContractPredicate<MessageBlock> m_filter;
    private boolean m_snapshot = true;
    private boolean m_updates = true;

    public OrderFilterRequest() {
        super(TYPE);
    }

    /** The request's fields, afresh for each time it is sent. */
    public OrderFilterRequest set(String accountId, List<Integer> columns, String key, long flags, String conidExchange) {
        prepare();
        add(FieldKeys.ACCOUNT.create(accountId));
        add(FieldKeys.FID_LIST.create(new ColumnSpec().addAll(columns).encode()));
        add(FieldKeys.KEY.create(key));
        add(FieldKeys.FLAGS.create((int) flags));
        add(FieldKeys.CONID_EX.create(conidExchange));
        return this;
    }

    public ContractPredicate<MessageBlock> getFilter() {
        return m_filter;
    }

    public void setFilter(ContractPredicate<MessageBlock> filter) {
        m_filter = filter;
    }

    /** Whether the list as it is when asked for is taken. */
    public boolean isSnapshot() {
        return m_snapshot;
    }

    public void enableSnapshot(boolean snapshot) {
        m_snapshot = snapshot;
    }

    /** Whether the list keeps coming on each change (else the server answers once). */
    public boolean isUpdates() {
        return m_updates;
    }

    public void enableUpdates(boolean updates) {
        m_updates = updates;
    }
}
