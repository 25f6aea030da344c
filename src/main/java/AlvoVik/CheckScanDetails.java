package AlvoVik;

/**
 * A deposited check as the server reports it: the transaction plus the check's bank data.
 */
public class CheckScanDetails extends TransactionData {
    public final String checkNumber;
    public final String accountNumber;
    public final String routingNumber;
    public final String statusMessage;

    public CheckScanDetails(long timestamp, TransactionState state, Float amount, String reference, long sequenceNumber,
                            String checkNumber, String accountNumber, String routingNumber, String statusMessage) {
        super(timestamp, state, amount, reference, sequenceNumber);
        this.checkNumber = checkNumber;
        this.accountNumber = accountNumber;
        this.routingNumber = routingNumber;
        this.statusMessage = statusMessage;
    }
}
