/*
 * Asks the SDK once for the scan of the last deposited check and maps its four outcomes to the
 * callback: pending gives a null result, accepted gives a DepositResult holding the check,
 * rejected gives one holding the rejection messages, and a failed request gives one holding the
 * error. Every branch delivers to the callback before finishing the action.
 */
package atws.ibkey.check;

import AlvoVik.ActivationError;
import AlvoVik.CheckScanDetails;
import AlvoVik.CheckScanDetailsCallback;
import AlvoVik.CheckScanError;
import AlvoVik.SdkContext;

import com.ib.ibkey.IbKeyLogger;
import com.ib.ibkey.model.IbKeyInfo;

/**
 * Asks for the scan result of the check last sent. While the scan is pending the result is null,
 * and the model asks again later.
 */
public class DepositResultAction extends IbKeyInfo.IbKeyAction {
    private final DepositResultCallback callback;
    private final IbKeyLogger logger;

    public DepositResultAction(SdkContext sdkContext, IbKeyInfo modelToNotify, DepositResultCallback callback) {
        super("IbKeyDepositResultAction", sdkContext, modelToNotify);
        this.callback = callback;
        logger = new IbKeyLogger(callback.getLogPrefix() + " IBK");
    }

    @Override
    protected Runnable createNotifier() {
        return callback::onNotify;
    }

    @Override
    protected void execute(SdkContext sdkContext) {
        sdkContext.checkScanDetails(new CheckScanDetailsCallback() {
            @Override
            public void onPending() {
                logger.log("***checkScanDetails() pending", true);
                // Null means no answer yet rather than failure; callers tell it apart from a
                // DepositResult.
                callback.onResult(null);
                finish();
            }

            @Override
            public void onDetails(CheckScanDetails check) {
                logger.log("***checkScanDetails() accepted", true);
                // The accepted check becomes a list row with no parent account.
                callback.onResult(new DepositResult(new DdCheck(check, null), null));
                finish();
            }

            @Override
            public void onErrors(CheckScanError[] errors) {
                // Keeps just each error's message text: two scan errors give a two-element array
                // and log "2 issue(s)"; an empty error array gives an empty text array, still with
                // a null check.
                String[] issues = new String[errors.length];
                for (int i = 0; i < issues.length; i++) {
                    issues[i] = errors[i].message;
                }
                logger.log("***checkScanDetails() not accepted: " + issues.length + " issue(s)", true);
                callback.onResult(new DepositResult(null, issues));
                finish();
            }

            @Override
            public void onError(ActivationError e) {
                logger.err("***checkScanDetails() failed: " + e);
                callback.onResult(new DepositResult(e));
                finish();
            }
        });
    }

    public interface DepositResultCallback {
        String getLogPrefix();

        void onResult(DepositResult result);

        void onNotify();
    }

    /**
     * The accepted check, or the reasons the check was not accepted, or the error of the request.
     */
    public static class DepositResult extends IbKeyInfo.Result {
        private final DdCheck check;
        private final String[] errorText;

        /**
         * The scan branches set one of the two: the check when accepted, the texts when rejected.
         */
        DepositResult(DdCheck check, String[] errorText) {
            this.check = check;
            this.errorText = errorText;
        }

        /**
         * The error form carries neither a check nor rejection texts.
         */
        DepositResult(ActivationError e) {
            super(e);
            check = null;
            errorText = null;
        }

        public DdCheck getCheck() {
            return check;
        }

        public String[] getErrorText() {
            return errorText;
        }
    }
}
