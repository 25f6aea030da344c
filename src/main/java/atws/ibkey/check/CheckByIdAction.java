/*
 * Runs one SDK request for a deposited check's details and images, and reports to its callback
 * either the details with the front image and thumbnail or the error. The SDK listener hands the
 * result to the callback before finishing the action. After a successful request made with a PIN,
 * the PIN is also reported as verified. The notifier it supplies forwards to the callback's
 * onNotify.
 */
package atws.ibkey.check;

import AlvoVik.ActivationError;
import AlvoVik.CheckScanDetails;
import AlvoVik.SdkContext;

import atws.directdebit.transaction.DirectDebitModel;

import com.connection.context.ContextHolder;
import com.ib.ibkey.IbKeyLogger;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.session.EncryptedString;

/**
 * Fetches one deposited check with its images. Without a PIN the session of the last PIN entry is
 * used.
 */
public class CheckByIdAction extends IbKeyInfo.IbKeyAction {
    private final long checkId;
    private final EncryptedString pin;
    private final CheckByIdCallback callback;
    private final IbKeyLogger logger;

    public CheckByIdAction(SdkContext sdkContext, long checkId, EncryptedString pin, IbKeyInfo modelToNotify, CheckByIdCallback callback) {
        super("IbKeyCheckByIdAction", sdkContext, modelToNotify);
        this.checkId = checkId;
        this.pin = pin;
        this.callback = callback;
        // The log prefix comes from the callback, so the callback is read here in the constructor
        // and must already be non-null.
        logger = new IbKeyLogger(callback.getLogPrefix() + " IBK");
    }

    @Override
    protected Runnable createNotifier() {
        return new Runnable() {
            @Override
            public void run() {
                callback.onNotify();
            }
        };
    }

    @Override
    protected void execute(SdkContext sdkContext) {
        logger.log("***checkById() started " + (pin == null ? "without" : "with") + " pin", true);
        // A null PIN is passed on as null, which per the class comment uses the session of the
        // last PIN entry; otherwise the PIN is decrypted only at the moment of the call.
        sdkContext.checkScanDetailsById(ContextHolder.get(), pin == null ? null : pin.getDecryptedValue(), checkId, new SdkContext.CheckDetailsListener() {
            @Override
            public void onResult(CheckScanDetails check, byte[] image, byte[] thumbnail) {
                callback.onResult(new CheckByIdResult(check, image, thumbnail));
                finish();
                // Only a PIN given by the user is reported as verified, and only after the result
                // was delivered and the action finished.
                if (pin != null) {
                    callback.onPinVerified(pin.getDecryptedValue());
                }
            }

            @Override
            public void onError(ActivationError e) {
                logger.err("***checkById() failed: " + e);
                callback.onResult(new CheckByIdResult(e));
                finish();
            }
        });
    }

    public interface CheckByIdCallback extends IbKeyInfo.ActionCallback {
        String getLogPrefix();

        void onResult(CheckByIdResult result);

        void onNotify();
    }

    /**
     * The check's details and its front image and thumbnail, or the error.
     */
    public static class CheckByIdResult extends DirectDebitModel.DirectDebitResult {
        private final CheckScanDetails check;
        private final byte[] imageBytes;
        private final byte[] thumbnailBytes;

        CheckByIdResult(CheckScanDetails check, byte[] imageBytes, byte[] thumbnailBytes) {
            this.check = check;
            this.imageBytes = imageBytes;
            this.thumbnailBytes = thumbnailBytes;
        }

        /**
         * The error form nulls all three payload fields, so readers check the error before using
         * getCheck or the image bytes.
         */
        CheckByIdResult(ActivationError e) {
            super(e);
            check = null;
            imageBytes = null;
            thumbnailBytes = null;
        }

        public CheckScanDetails getCheck() {
            return check;
        }

        public byte[] getImageBytes() {
            return imageBytes;
        }

        public byte[] getThumbnailBytes() {
            return thumbnailBytes;
        }
    }
}
