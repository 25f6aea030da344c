package AlvoVik;

/**
 * A brokerage account with its direct debit requests and deposited checks.
 */
public class DirectDebitAccount {
    public final String systemAccountId;
    public final String accountId;
    public final String client;
    public final boolean directDebitAllowed;
    public final boolean depositCheckEligible;
    public final boolean checksAllowed;
    public final String alias;
    public final int ordinal;
    public final TransactionInfo[] requests;
    public final CheckScanDetails[] checks;

    public DirectDebitAccount(String systemAccountId, String accountId, String client, boolean directDebitAllowed,
                              boolean depositCheckEligible, boolean checksAllowed, String alias, int ordinal,
                              TransactionInfo[] requests, CheckScanDetails[] checks) {
        this.systemAccountId = systemAccountId;
        this.accountId = accountId;
        this.client = client;
        this.directDebitAllowed = directDebitAllowed;
        this.depositCheckEligible = depositCheckEligible;
        this.checksAllowed = checksAllowed;
        this.alias = alias;
        this.ordinal = ordinal;
        this.requests = requests;
        this.checks = checks;
    }
}
