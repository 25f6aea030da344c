package AlvoVik;

/**
 * An account that checks can be deposited to; checksAllowed once the user reviewed the deposit
 * disclaimer for it.
 */
public class CheckScanAccount {
    public final String accountId;
    public final boolean checksAllowed;
    public final String alias;

    public CheckScanAccount(String accountId, boolean checksAllowed, String alias) {
        this.accountId = accountId;
        this.checksAllowed = checksAllowed;
        this.alias = alias;
    }
}
