package account;

/**
 * The kinds of account data the app loads on demand (the sub-accounts of an account).
 */
public final class SubscriptionKinds {
    private SubscriptionKinds() {
    }

    public enum Kind {
        SUB_ACCOUNTS
    }
}
