package AlvoVik;

/**
 * A debit card of the authenticator's user: its card number (PRN), whether the user disabled it,
 * and the account it draws from with that account's state ("ACTIVE", "BARRED" or "LIMITED").
 */
public class DebitCard {
    public final String prn;
    public boolean locked;
    public final String accountId;
    public final String accountState;

    public DebitCard(String prn, boolean locked) {
        this(prn, locked, null, null);
    }

    public DebitCard(String prn, boolean locked, String accountId, String accountState) {
        this.prn = prn;
        this.locked = locked;
        this.accountId = accountId;
        this.accountState = accountState;
    }
}
