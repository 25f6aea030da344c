package data.orders.filter;

import java.util.List;

import columns.ColumnSpec;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * The request of a live orders list ("ol"): the orders of an account (of one contract, when given),
 * with the columns (columns.ColumnIds) asked for, under the list's key and flags. The server sends
 * the list, then sends it again whenever it changes, until the request is cancelled.
 */
public class OrderFilterRequest extends MessageRequest {
    public static final String TYPE = "ol";

    public OrderFilterRequest(String accountId, List<Integer> columns, String key, long flags, String conidExchange) {
        super(TYPE);
        add(FieldKeys.ACCOUNT.create(accountId));
        add(FieldKeys.FID_LIST.create(new ColumnSpec().addAll(columns).encode()));
        add(FieldKeys.KEY.create(key));
        add(FieldKeys.FLAGS.create((int) flags));
        add(FieldKeys.CONID_EX.create(conidExchange));
    }
}
