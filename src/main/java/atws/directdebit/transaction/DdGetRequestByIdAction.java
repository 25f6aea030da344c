/*
 * Fetches one direct debit request by its id from the SDK, with or without a PIN. execute chooses
 * the SDK overload by whether a PIN was given. Both listener paths hand a result to the callback
 * through deliverResult before finishing the action. The runnable from createNotifier calls
 * callback.onNotify, which lets the owning model deliver the stored result.
 */
package atws.directdebit.transaction;

import AlvoVik.ActivationError;
import AlvoVik.TransactionInfo;
import AlvoVik.DirectDebitRequestListener;
import AlvoVik.SdkContext;

import com.connection.context.ContextHolder;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.net.NamedRunnable;
import com.ib.session.EncryptedString;
import com.ib.session.TaggedLogger;

public class DdGetRequestByIdAction extends IbKeyInfo.IbKeyAction {
    private final long requestId;
    /**
     * Null selects the SDK call without a PIN; in that case no PIN is ever reported as verified.
     */
    private final EncryptedString pin;
    private final TaggedLogger logger;
    private final DdGetRequestByIdCallback callback;

    protected DdGetRequestByIdAction(final SdkContext sdkContext, final long requestId, final EncryptedString pin,
                                     IbKeyInfo modelToNotify, DdGetRequestByIdCallback callback) {
        super("IbKeyDdGetRequestByIdAction", sdkContext, modelToNotify);
        logger = new TaggedLogger(callback.getLogPrefix() + " IBK:");
        this.callback = callback;
        this.requestId = requestId;
        this.pin = pin;
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyDdGetRequestByIdAction notify") {
            @Override
            public void run() {
                callback.onNotify();
            }
        };
    }

    @Override
    protected void execute(final SdkContext sdkContext) {
        logger.log("***directDebitsGetRequestById() started " +
                (pin == null ? "without pin" : "with pin"), true);
        final DirectDebitRequestListener resultListener = new DirectDebitRequestListener() {
            @Override
            public void onResult(TransactionInfo ddRequest) {
                deliverResult(new DdGetRequestByIdResult(ddRequest));
                logger.log("***directDebitsGetRequestById() success " +
                        (pin == null ? "without" : "with") + " pin", true);
                // Only a supplied PIN has been checked by the SDK, so only then is it passed on
                // for storage.
                if (pin != null) {
                    callback.onPinVerified(pin.getDecryptedValue());
                }
            }

            @Override
            public void onError(ActivationError e) {
                deliverResult(new DdGetRequestByIdResult(e));
                logger.err("***directDebitsGetRequestById() fail" +
                        (pin == null ? "without" : "with") + " pin; error = " + e);
            }
        };
        if (pin == null) {
            sdkContext.directDebitsGetRequestById(ContextHolder.get(), requestId, resultListener);
        } else {
            sdkContext.directDebitsGetRequestById(ContextHolder.get(), pin.getDecryptedValue(), requestId, resultListener);
        }
    }

    /**
     * Stores the result with the callback, then ends the action.
     */
    private void deliverResult(DdGetRequestByIdResult result) {
        callback.onResult(result);
        finish();
    }

    interface DdGetRequestByIdCallback extends IbKeyInfo.ActionCallback {
        String getLogPrefix();

        void onResult(DdGetRequestByIdResult result);

        void onNotify();
    }

    public static class DdGetRequestByIdResult extends DirectDebitModel.DirectDebitResult {
        /**
         * Null when the result was built from an error, so check the error before reading it.
         */
        private final TransactionInfo request;

        DdGetRequestByIdResult(TransactionInfo request) {
            this.request = request;
        }

        DdGetRequestByIdResult(ActivationError e) {
            super(e);
            this.request = null;
        }

        public TransactionInfo getRequest() {
            return request;
        }
    }
}
