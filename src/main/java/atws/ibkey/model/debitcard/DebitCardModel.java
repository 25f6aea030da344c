/*
 * Starts card requests as background actions and parks each outcome in its own atomic slot until a
 * listener is attached; notifyResults then drains the slots in a fixed order (lock, authorization,
 * balance), handing each result over once. A result that arrives while no listener is set waits,
 * and a newer result of the same kind overwrites an undelivered older one. Each request first
 * calls onPinRequested, and on a server answer that accepts the PIN passes it to storePin.
 */
package atws.ibkey.model.debitcard;

import AlvoVik.ActivationError;
import AlvoVik.AuthCallback;
import AlvoVik.BooleanResultListener;
import AlvoVik.SdkContext;

import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.ModelProvider;
import com.ib.session.EncryptedString;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Model of a debit card screen: disables or enables a card, authorizes payments with it and asks
 * how much it can spend, each confirmed by the PIN. Results wait until a listener takes them.
 */
public abstract class DebitCardModel extends IbKeyInfo {
    /**
     * One slot per request kind; null means nothing is waiting.
     */
    private final AtomicReference<LockResult> m_lockResult = new AtomicReference<>();
    private final AtomicReference<AuthorizationResult> m_authorizationResult = new AtomicReference<>();
    private final AtomicReference<SpendableBalance.Result> m_balanceResult = new AtomicReference<>();
    private Listener m_listener;

    protected DebitCardModel(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    /**
     * Attaching a listener delivers any results already waiting, so a listener set after a request
     * finished still gets its answer.
     */
    public void setListener(Listener listener) {
        m_listener = listener;
        notifyResults();
    }

    protected void notifyResults() {
        // Read once into a local so the whole drain uses the same listener even if another is set
        // meanwhile.
        Listener listener = m_listener;
        if (listener == null) {
            return;
        }
        // getAndSet(null) takes and clears the result in one step, so a result is never delivered
        // twice even if two drains overlap.
        LockResult lock = m_lockResult.getAndSet(null);
        if (lock != null) {
            listener.onCardLockResult(lock);
        }
        AuthorizationResult authorization = m_authorizationResult.getAndSet(null);
        if (authorization != null) {
            listener.onAuthorizationResult(authorization);
        }
        SpendableBalance.Result balance = m_balanceResult.getAndSet(null);
        if (balance != null) {
            listener.onSpendableBalanceResult(balance);
        }
    }

    /** Disables (lock) or enables the card. */
    public void requestCardLock(final String prn, final boolean lock, final String pin) {
        onPinRequested();
        new Action("CardLockAction", getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> notifyResults();
            }

            @Override
            protected void execute(SdkContext sdk) {
                // Uses the plain PIN string, while the balance request wraps it in an
                // EncryptedString.
                sdk.lockDebitCard(pin, prn, lock, new BooleanResultListener() {
                    @Override
                    public void onResult(boolean done) {
                        logger.log("card " + (lock ? "lock" : "unlock") + " result: " + done, true);
                        // The PIN is stored only when the SDK reports the change done.
                        if (done) {
                            storePin(pin, false);
                        }
                        // A false result has no error of its own, so it becomes SERVER_ERROR:
                        // lock=true with done=false gives LockResult(SERVER_ERROR), whose isLocked
                        // is false.
                        m_lockResult.set(done ? new LockResult(lock) : new LockResult(ActivationError.SERVER_ERROR));
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        logger.err("card lock failed: " + e);
                        m_lockResult.set(new LockResult(e));
                        finish();
                    }
                });
            }
        }.start();
    }

    /** Asks the server to approve the payment with the card. */
    public void requestAuthorization(final String prn, final PaymentDetails payment, final String pin) {
        onPinRequested();
        new Action("CardAuthorizationAction", getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> notifyResults();
            }

            @Override
            protected void execute(SdkContext sdk) {
                sdk.preAuthorizeDebitCard(pin, prn, payment.getAmount(), payment.getMerchant(), payment.getType(), new AuthCallback() {
                            @Override
                            public void onAuthResult(boolean approved, String expires) {
                                logger.log("card authorization approved: " + approved, true);
                                // Stored on any answer, approved or not; only onError skips it.
                                storePin(pin, false);
                                // A null expiry becomes 0; otherwise the text must be a whole
                                // number, for example "3600" gives 3600, and other text makes
                                // Long.parseLong throw NumberFormatException inside this listener.
                                m_authorizationResult.set(new AuthorizationResult(approved, expires == null ? 0 : Long.parseLong(expires)));
                                finish();
                            }

                            @Override
                            public void onError(ActivationError e) {
                                logger.err("card authorization failed: " + e);
                                m_authorizationResult.set(new AuthorizationResult(e));
                                finish();
                            }
                        });
            }
        }.start();
    }

    /** Asks how much the card can spend. */
    public void requestCardPin(String prn, String pin) {
        onPinRequested();
        // The balance request is a separate action; its callback fills the balance slot, runs the
        // drain on notify and stores the PIN once it is verified.
        new SpendableBalance(getSdkContext(), prn, new EncryptedString(pin), this, new SpendableBalance.Callback() {
            @Override
            public void onResult(SpendableBalance.Result result) {
                m_balanceResult.set(result);
            }

            @Override
            public void onNotify() {
                notifyResults();
            }

            @Override
            public void onPinVerified(String verifiedPin) {
                storePin(verifiedPin, false);
            }
        }).start();
    }

    /**
     * Receives the results of the card requests.
     */
    public interface Listener {
        void onCardLockResult(LockResult result);

        void onAuthorizationResult(AuthorizationResult result);

        void onSpendableBalanceResult(SpendableBalance.Result result);
    }

    /** The card's new state, or the error. */
    public static class LockResult extends Result {
        /**
         * Stays false for the error form, so isLocked only means something when the result has no
         * error.
         */
        private final boolean m_locked;

        LockResult(boolean locked) {
            m_locked = locked;
        }

        LockResult(ActivationError e) {
            super(e);
            m_locked = false;
        }

        public boolean isLocked() {
            return m_locked;
        }
    }

    /** Whether the payment was approved, and until when the approval holds. */
    public static class AuthorizationResult extends Result {
        private final boolean m_approved;
        /**
         * The approval's expiry as the server sent it, or 0 when none was sent or the request
         * failed.
         */
        private final long m_expires;

        AuthorizationResult(boolean approved, long expires) {
            m_approved = approved;
            m_expires = expires;
        }

        AuthorizationResult(ActivationError e) {
            super(e);
            m_approved = false;
            m_expires = 0;
        }

        public boolean isApproved() {
            return m_approved;
        }

        public long getExpires() {
            return m_expires;
        }
    }
}
