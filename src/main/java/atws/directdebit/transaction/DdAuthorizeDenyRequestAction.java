/*
 * Sends an authorize or deny decision for one direct debit request group to the SDK, using a PIN.
 * The constructor takes the parent's raw timestamp as the request id, and the children's
 * timestamps as the ids sent along with an authorize. execute picks the SDK call. Both outcomes go
 * through deliverResult, which hands the result to the callback and then finishes the action. The
 * notifier built by createNotifier calls callback.onNotify, so the owner can pass the stored
 * result on.
 */
package atws.directdebit.transaction;

import AlvoVik.ActivationError;
import AlvoVik.BooleanResultListener;
import AlvoVik.SdkContext;

import utils.DebugLogger;

import com.connection.context.ContextHolder;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.net.NamedRunnable;
import com.ib.session.EncryptedString;

public class DdAuthorizeDenyRequestAction extends IbKeyInfo.IbKeyAction {
    private final long requestId;
    private final long[] requestIds;
    private final EncryptedString pin;
    private final DebugLogger logger;
    private final DdAuthorizeDenyCallback callback;
    private final boolean authorize;

    protected DdAuthorizeDenyRequestAction(SdkContext sdkContext, boolean authorize, NestedTransaction parentRequests,
                                           EncryptedString pin, IbKeyInfo modelToNotify, DdAuthorizeDenyCallback callback) {
        super("IbKeyDdAuthorizeDenyRequestAction", sdkContext, modelToNotify);
        this.callback = callback;
        this.logger = new DebugLogger(callback.getLogPrefix() + " IBK:");
        this.authorize = authorize;
        // Ids are the raw timestamps of the transactions. A parent with no children gives an empty
        // id array.
        requestId = parentRequests.getRawTimestamp();
        NestedTransaction[] childRequests = parentRequests.getChildren();
        requestIds = new long[childRequests.length];
        for (int requestIdx = requestIds.length - 1; requestIdx >= 0; --requestIdx) {
            requestIds[requestIdx] = childRequests[requestIdx].getRawTimestamp();
        }
        this.pin = pin;
    }

    @Override
    protected void execute(final SdkContext sdkContext) {
        final BooleanResultListener resultListener = new BooleanResultListener() {
            @Override
            public void onResult(boolean success) {
                // The result is stored before the PIN is reported as verified. A failure never
                // reports the PIN.
                deliverResult(new DdAuthorizeDenyResult(success));
                logger.log("***IbKeyDdAuthorizeDenyRequestAction() success; authorize = " + authorize, true);
                callback.onPinVerified(pin.getDecryptedValue());
            }

            @Override
            public void onError(ActivationError e) {
                deliverResult(new DdAuthorizeDenyResult(e));
                logger.err("***IbKeyDdAuthorizeDenyRequestAction() fail; authorize = " + authorize + "; error=" + e.getCode() + ":" + e.getMessage());
            }
        };
        logger.log("***IbKeyDdAuthorizeDenyRequestAction() started; authorize = " + authorize, true);
        if (authorize) {
            // Only authorize sends the child ids; deny sends the parent id alone.
            sdkContext.directDebitsAuthorize(ContextHolder.get(), pin.getDecryptedValue(), requestId, requestIds, resultListener);
        } else {
            sdkContext.directDebitsDeny(ContextHolder.get(), pin.getDecryptedValue(), requestId, resultListener);
        }
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyDdAuthorizeDenyRequestAction notify") {
            @Override
            public void run() {
                callback.onNotify();
            }
        };
    }

    /**
     * The callback runs before finish(), so the owner already holds the result when the action
     * completes.
     */
    private void deliverResult(DdAuthorizeDenyResult ddAuthorizeDenyResult) {
        callback.onResult(ddAuthorizeDenyResult);
        finish();
    }

    interface DdAuthorizeDenyCallback extends IbKeyInfo.ActionCallback {
        String getLogPrefix();

        void onResult(DdAuthorizeDenyResult result);

        void onNotify();
    }

    public static class DdAuthorizeDenyResult extends IbKeyInfo.Result {
        /**
         * Holds the SDK success flag, not the authorize/deny choice, so a successful deny also
         * reads as true.
         */
        private final boolean authorized;

        public DdAuthorizeDenyResult(boolean authorize) {
            this.authorized = authorize;
        }

        public DdAuthorizeDenyResult(ActivationError e) {
            super(e);
            // Any SDK error counts as not authorized.
            this.authorized = false;
        }

        public boolean isAuthorized() {
            return authorized;
        }
    }
}
