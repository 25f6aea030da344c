package AlvoVik;

import java.util.List;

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
}
