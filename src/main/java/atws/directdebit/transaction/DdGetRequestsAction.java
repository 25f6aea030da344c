/*
 * Loads the user's direct debit accounts, with their pending requests and checks, from the SDK
 * starting at startIndex, optionally with a PIN. On success each SDK account is wrapped as a
 * DdAccount inside DdGetRequestsResult, and one summary line of request and check counts is
 * logged. deliverResult passes the result to the callback and finishes the action. The notifier
 * calls callback.onNotify so the owner can forward the result.
 */
package atws.directdebit.transaction;

import AlvoVik.ActivationError;
import AlvoVik.DirectDebitAccount;
import AlvoVik.DirectDebitAccountsListener;
import AlvoVik.SdkContext;

import com.connection.context.ContextHolder;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.net.NamedRunnable;
import com.ib.session.EncryptedString;
import com.ib.session.TaggedLogger;

public class DdGetRequestsAction extends IbKeyInfo.IbKeyAction {
    private final int startIndex;
    /**
     * Logged at start and passed unchanged to the SDK fetch.
     */
    private final int pinCount;
    private final EncryptedString pin;
    private final TaggedLogger logger;
    private final DdGetRequestsCallback callback;

    protected DdGetRequestsAction(final SdkContext sdkContext, final int startIndex, final int pinCount,
                                  final EncryptedString pin, IbKeyInfo modelToNotify, DdGetRequestsCallback callback) {
        super("IbKeyDdGetRequestsAction", sdkContext, modelToNotify);
        logger = new TaggedLogger(callback.getLogPrefix() + " IBK:");
        this.callback = callback;
        this.startIndex = startIndex;
        this.pinCount = pinCount;
        this.pin = pin;
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyDdGetRequestsAction notify") {
            @Override
            public void run() {
                callback.onNotify();
            }
        };
    }

    @Override
    protected void execute(final SdkContext sdkContext) {
        logger.log("***directDebitsGetTransactions() started " +
                (pin == null ? "without" : "with") + " pin count = " + pinCount, true);
        final DirectDebitAccountsListener resultListener = new DirectDebitAccountsListener() {
            @Override
            public void onResult(DirectDebitAccount[] accounts) {
                deliverResult(new DdGetRequestsResult(accounts, logger));
                logger.log("***directDebitsGetTransactions() success " +
                        (pin == null ? "without" : "with") + " pin", true);
                // A supplied PIN is reported as verified only after the result has been delivered.
                if (pin != null) {
                    callback.onPinVerified(pin.getDecryptedValue());
                }
            }

            @Override
            public void onError(ActivationError e) {
                deliverResult(new DdGetRequestsResult(e));
                logger.err("***directDebitsGetTransactions() fail" +
                        (pin == null ? "without" : "with") + " pin; error = " + e);
            }
        };
        if (pin == null) {
            // Both overloads get the same startIndex, -1 and pinCount; only the PIN argument
            // differs.
            sdkContext.directDebitsGetTransactions(ContextHolder.get(), startIndex, -1, pinCount, resultListener);
        } else {
            sdkContext.directDebitsGetTransactions(ContextHolder.get(), pin.getDecryptedValue(), startIndex, -1, pinCount, resultListener);
        }
    }

    private void deliverResult(DdGetRequestsResult result) {
        callback.onResult(result);
        finish();
    }

    interface DdGetRequestsCallback extends IbKeyInfo.ActionCallback {
        String getLogPrefix();

        void onResult(DdGetRequestsResult result);

        void onNotify();
    }

    public static class DdGetRequestsResult extends DirectDebitModel.DirectDebitResult {
        private final DdAccount[] accounts;

        /**
         * Wraps each SDK account in order, which also builds its nested requests and checks. The
         * log lists requests,checks per account, with -1 for a null array. For example, two
         * accounts, the first with 3 requests and no check array and the second with an empty
         * request array and 1 check, log "accounts.length = 2; (requests,checks)/account = 3,-1;
         * 0,1; ".
         */
        DdGetRequestsResult(DirectDebitAccount[] ddAccounts, TaggedLogger logger) {
            this.accounts = new DdAccount[ddAccounts.length];
            StringBuilder reqCheckLogLineInfo = new StringBuilder("accounts.length = " + ddAccounts.length +
                    "; (requests,checks)/account = ");
            for (int acctIdx = 0; acctIdx < accounts.length; ++acctIdx) {
                DdAccount account = accounts[acctIdx] = new DdAccount(ddAccounts[acctIdx]);
                reqCheckLogLineInfo.append(account.getRequests() == null ? -1 : account.getRequests().length)
                        .append(',')
                        .append(account.getChecks() == null ? -1 : account.getChecks().length)
                        .append("; ");
            }
            logger.log(reqCheckLogLineInfo.toString(), true);
        }

        DdGetRequestsResult(ActivationError e) {
            super(e);
            // A null account array, not an empty one, marks the error case.
            this.accounts = null;
        }

        public DdAccount[] getAccounts() {
            return accounts;
        }
    }
}
