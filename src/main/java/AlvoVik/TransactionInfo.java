package AlvoVik;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A direct debit request: a transaction with its id, the date by which it must be answered, its
 * display flags (null keeps the current value) and the nested requests it groups.
 */
public class TransactionInfo extends TransactionData {
    public final String transactionId;
    public final long updateDate;
    public final Boolean nested;
    public final Boolean hidden;
    public final Boolean expanded;
    public final Boolean selected;
    public final List<TransactionInfo> children;

    public TransactionInfo(long timestamp, TransactionState state, Float amount, String reference, String transactionId,
                           long sequenceNumber, long updateDate, Boolean nested, Boolean hidden, Boolean expanded,
                           Boolean selected, List<TransactionInfo> children) {
        super(timestamp, state, amount, reference, sequenceNumber);
        this.transactionId = transactionId;
        this.updateDate = updateDate;
        this.nested = nested;
        this.hidden = hidden;
        this.expanded = expanded;
        this.selected = selected;
        this.children = children;
    }

    /**
     * A request as the server reports it: "nested" when the user can decide on it, "expanded" and
     * "selected" when it may be authorized and denied, with the requests it groups under "children".
     */
    static TransactionInfo fromJson(JSONObject json)
            throws TransactionState.TransactionStateType.UnknownTransactionStateTypeException {
        JSONArray nested = json.optJSONArray("children");
        List<TransactionInfo> children = null;
        if (nested != null) {
            children = new ArrayList<>();
            for (int i = 0; i < nested.length(); i++) {
                children.add(fromJson(nested.optJSONObject(i)));
            }
        }
        return new TransactionInfo(json.optLong("request_id"),
                new TransactionState(json.optString("state", null), json.optString("state_desc", null)),
                json.has("amount") ? (float) json.optDouble("amount") : null, json.optString("description", null),
                json.optString("transaction_id", null), json.optLong("time", -1), json.optLong("update_date"),
                json.has("nested") ? json.optBoolean("nested") : null, null, json.has("expanded") ? json.optBoolean("expanded") : null,
                json.has("selected") ? json.optBoolean("selected") : null, children);
    }
}
