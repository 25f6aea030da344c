/*
 * Runs one SDK check deposit with the user's PIN, the target account, the amount and both images,
 * and reports a plain result or the error to its callback. On success the PIN is also reported as
 * verified before the action finishes; on failure only the error is passed on.
 */
package atws.ibkey.check;

import AlvoVik.ActivationError;
import AlvoVik.CompletionListener;
import AlvoVik.SdkContext;

import com.ib.ibkey.IbKeyLogger;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.session.EncryptedString;

/**
 * Sends a check for deposit: the account, the amount and the pictures of both sides, confirmed by
 * the PIN. The scan's result is fetched afterwards by DepositResultAction.
 */
public class DepositCheckAction extends IbKeyInfo.IbKeyAction {
    private final EncryptedString pin;
    private final String accountId;
    private final double amount;
    private final byte[] imageFront;
    private final byte[] imageBack;
    private final DepositCheckCallback callback;
    private final IbKeyLogger logger;

    public DepositCheckAction(SdkContext sdkContext, EncryptedString pin, String accountId, double amount, byte[] imageFront,
                              byte[] imageBack, IbKeyInfo modelToNotify, DepositCheckCallback callback) {
        super("IbKeyDepositCheckAction", sdkContext, modelToNotify);
        this.pin = pin;
        this.accountId = accountId;
        this.amount = amount;
        this.imageFront = imageFront;
        this.imageBack = imageBack;
        this.callback = callback;
        logger = new IbKeyLogger(callback.getLogPrefix() + " IBK");
    }

    @Override
    protected Runnable createNotifier() {
        return callback::onNotify;
    }

    @Override
    protected void execute(SdkContext sdkContext) {
        logger.log("***checkScanVerify() started", true);
        // The PIN is decrypted only for the call and must be set: a null pin throws a
        // NullPointerException here.
        sdkContext.checkScanVerify(pin.getDecryptedValue(), accountId, amount, imageFront, imageBack, new CompletionListener() {
            @Override
            public void onComplete() {
                logger.log("***checkScanVerify() success", true);
                // An empty Result marks success; the accepted PIN is handed on only after it, so
                // the callback sees the result first.
                callback.onResult(new IbKeyInfo.Result());
                callback.onPinVerified(pin.getDecryptedValue());
                finish();
            }

            @Override
            public void onError(ActivationError e) {
                logger.err("***checkScanVerify() failed: " + e);
                // No PIN verification on error, so a PIN the SDK refused is never reported as
                // verified.
                callback.onResult(new IbKeyInfo.Result(e));
                finish();
            }
        });
    }

    public interface DepositCheckCallback extends IbKeyInfo.ActionCallback {
        String getLogPrefix();

        void onResult(IbKeyInfo.Result result);

        void onNotify();
    }
}
