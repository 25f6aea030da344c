/*
 * Runs a check deposit from start to finish. On a first start it shows either the deposit screen
 * or a disclaimer. Front and back images come from an external capture activity and go into a
 * retained image fragment. Pressing Deposit validates the amount and both images, then asks for a
 * PIN under alert 11. The PIN callback submits the deposit through the model. Model callbacks then
 * mark upload and scanning done and lead to an accepted or failed screen. Amount, account and
 * returned check survive recreation through the bundle, while the images are parked in the model.
 */
package atws.activity.ibkey.depositcheck;

import AlvoVik.ActivationError;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.IbKeyError;
import atws.ibkey.check.DdCheck;
import atws.ibkey.check.DepositCheckModel;
import atws.ibkey.check.DepositResultAction;
import atws.directdebit.transaction.DdAccount;
import atws.shared.persistent.PersistentSettings;

import com.ib.ibkey.IbKeyValidationError;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.net.Processor;
import com.ib.session.EncryptedString;

public class DepositCheckController extends IbKeyFragmentController implements DepositCheckModel.DepositCheckListener,
        IbKeyCheckDepositFragment.DepositListener, IbKeyCheckDisclaimerFragment.DisclaimerListener {
    /**
     * The pending deposit amount, where NaN means none is pending. It is set only when every
     * deposit check passes, reset to NaN once submission starts, and saved only while it is not
     * NaN.
     */
    private double amount;
    /**
     * The account chosen when validation passed. The PIN callback deposits into it, and it becomes
     * the parent of any check the server returns.
     */
    private DdAccount account;
    /**
     * The check returned by a successful deposit. It is saved in the bundle and linked to the
     * account again on restore.
     */
    private DdCheck checkDetails;
    private IbKeyCheckDepositFragment depositFragment;
    private IbKeyCheckLimitFragment limitFragment;
    private IbKeyCheckProcessingFragment processingFragment;
    private IbKeyCheckAcceptedFragment acceptedFragment;
    private IbKeyCheckFailedFragment failedFragment;
    /**
     * A retained fragment that keeps each captured image in compressed, half-screen and
     * full-screen forms, so it outlives this controller across recreation.
     */
    private ImageFragment imageFragment;

    @Override
    protected IbKeyInfo createModel() {
        return regenerateTransactionId();
    }

    @Override
    protected String getIdPrefix() {
        return DepositCheckModel.DEPOSIT_CHECK_TYPE;
    }

    /**
     * Looks up the model from the provider under the current transaction id.
     */
    protected DepositCheckModel regenerateTransactionId() {
        return getModelProvider().getDepositCheckModel(getTransactionId());
    }

    /**
     * Model callbacks reach this controller only between this call and pauseUpdates.
     */
    @Override
    protected void resumeUpdates() {
        ((DepositCheckModel) getModel()).setListener(this);
    }

    @Override
    protected void pauseUpdates() {
        ((DepositCheckModel) getModel()).setListener((DepositCheckModel.DepositCheckListener) null);
    }

    /**
     * The image fragment is set up before any screen, because the restored screens below read
     * their images from it.
     */
    public DepositCheckController(Bundle bundle, IbKeyActivity baseActivity, int mainContentId) {
        super(bundle, baseActivity, mainContentId);
        FragmentManager fm = getFragmentManager();
        // The check images are kept in a retained fragment.
        imageFragment = (ImageFragment) fm.findFragmentByTag("image");
        if (imageFragment == null) {
            imageFragment = new ImageFragment();
            imageFragment.setRetainInstance(true);
            fm.beginTransaction().add(imageFragment, "image").commit();
        } else {
            // Runs only when a retained fragment was found. A side is refilled from the model only
            // if the fragment lacks it, and the model copies are cleared either way so they are
            // applied at most once.
            if (imageFragment.getFrontCompressed() == null && ((DepositCheckModel) getModel()).getCheckRequestData() != null) {
                // Restore the front side saved in the model.
                imageFragment.setCheckFront(((DepositCheckModel) getModel()).getCheckRequestData());
            }
            // clear the temporary values from the model
            ((DepositCheckModel) getModel()).setCheckRequestData(null);
            if (imageFragment.getBackCompressed() == null && ((DepositCheckModel) getModel()).getCheckResponseData() != null) {
                // Restore the back side saved in the model.
                imageFragment.setCheckBack(((DepositCheckModel) getModel()).getCheckResponseData());
            }
            // clear the temporary values from the model
            ((DepositCheckModel) getModel()).setCheckResponseData(null);
        }

        // On first start show either the Deposit screen or the Disclaimer screen.
        if (bundle == null) {
            // When isAllChecksSupported is false the disclaimer comes first, and its review button
            // leads to onReviewClicked.
            if (((DepositCheckModel) getModel()).isAllChecksSupported()) {
                showDepositFragment(true);
            } else {
                IbKeyCheckDisclaimerFragment disclaimer = IbKeyCheckDisclaimerFragment.createFragment(((DepositCheckModel) getModel()).getDisclaimer());
                disclaimer.setOnIbKeyCheckDisclaimerFragmentListener(this);
                fm.beginTransaction().add(mainContentId, disclaimer, "disclaimerCheck").commit();
            }
        } else {
            // Convert any Bundle values to private fields.
            amount = bundle.getDouble("IbKeyCheckController.amount", Double.NaN);
            account = bundle.getParcelable("IbKeyCheckController.account");
            checkDetails = bundle.getParcelable("IbKeyCheckController.checkDetails");
            // Links the restored check to the restored account, as handleCheckResult does for a
            // fresh result.
            if (checkDetails != null) {
                checkDetails.setParent(account);
            }

            // Reattach the restored fragments.
            IbKeyCheckDisclaimerFragment disclaimer = (IbKeyCheckDisclaimerFragment) fm.findFragmentByTag("disclaimerCheck");
            if (disclaimer != null) {
                disclaimer.setOnIbKeyCheckDisclaimerFragmentListener(this);
            }

            // Every restored fragment needs this new controller as its listener again, and the
            // deposit screen also needs the images put back.
            depositFragment = (IbKeyCheckDepositFragment) fm.findFragmentByTag("depositCheck");
            if (depositFragment != null) {
                depositFragment.setOnIbKeyCheckDepositFragmentListener(this);
                syncDepositImages();
            }

            limitFragment = (IbKeyCheckLimitFragment) fm.findFragmentByTag("limitCheck");
            processingFragment = (IbKeyCheckProcessingFragment) fm.findFragmentByTag("processingCheck");
            acceptedFragment = (IbKeyCheckAcceptedFragment) fm.findFragmentByTag("acceptedCheck");
            // The result screens get their full-screen image again from the retained image
            // fragment.
            if (acceptedFragment != null) {
                acceptedFragment.setCheck(checkDetails, imageFragment.getFrontFullScreen());
            }

            failedFragment = (IbKeyCheckFailedFragment) fm.findFragmentByTag("failedCheck");
            if (failedFragment != null) {
                failedFragment.setCheckImage(imageFragment.getFrontFullScreen());
            }
        }
    }

    /**
     * The deposit screen shows the half-screen versions of both sides.
     */
    private void syncDepositImages() {
        depositFragment.setCheckFront(imageFragment.getFrontHalfScreen());
        depositFragment.setCheckBack(imageFragment.getBackHalfScreen());
    }

    /**
     * Returns the commit id, or addFragment's value when replace is false, or -1 when there are no
     * accounts. A null or empty account array is logged and sent to the error path, and no screen
     * is shown.
     */
    private int showDepositFragment(boolean replace) {
        DdAccount[] aa = ((DepositCheckModel) getModel()).getChecks();
        if (aa != null && aa.length > 0) {
            depositFragment = IbKeyCheckDepositFragment.createFragment(aa, PersistentSettings.instance.getDepositSettings());
            depositFragment.setOnIbKeyCheckDepositFragmentListener(this);
            if (replace) {
                return getFragmentManager().beginTransaction().add(getContainerId(), depositFragment, "depositCheck").commit();
            } else {
                return addFragment(depositFragment, "depositCheck");
            }
        } else {
            String errMsg = "IbKeyCheckController is created while accounts returned by IB Key lib is " + aa;
            logger.err(errMsg);
            // Make the error look like a returned check action.
            onCheckResult(new IbKeyError(ActivationError.ERROR));
            return -1;
        }
    }

    /**
     * The limit dialog is created once and reused, then shown with the account name under the
     * limitCheck tag.
     */
    private void completePinRequest(String accountName) {
        if (limitFragment == null) {
            limitFragment = new IbKeyCheckLimitFragment();
        }
        limitFragment.setContent(accountName);
        limitFragment.show(getFragmentManager(), "limitCheck");
    }

    /**
     * A new processing screen replaces the field on each deposit; onAlertCallback sets its upload
     * state right after.
     */
    private int showProcessingFragment() {
        processingFragment = new IbKeyCheckProcessingFragment();
        return addFragment(processingFragment, "processingCheck", false);
    }

    /**
     * A non-null check means success and opens the accepted screen. A null check opens the failed
     * screen with the result's error text. Both screens show the front image at full screen.
     */
    private int handleCheckResult(DepositResultAction.DepositResult result) {
        checkDetails = result.getCheck();
        if (checkDetails != null) {
            // Attach the deposit account to the returned check.
            checkDetails.setParent(account);
            acceptedFragment = IbKeyCheckAcceptedFragment.createFragment();
            acceptedFragment.setCheck(checkDetails, imageFragment.getFrontFullScreen());
            return addFragment(acceptedFragment, "acceptedCheck");
        } else {
            failedFragment = IbKeyCheckFailedFragment.createFragment(result.getErrorText());
            failedFragment.setCheckImage(imageFragment.getFrontFullScreen());
            return addFragment(failedFragment, "failedCheck");
        }
    }

    @Override
    protected void onSaveInstanceStateInternal(Bundle outState) {
        // Only values that are set are written, so the NaN and null defaults in the constructor
        // match what was left out.
        super.onSaveInstanceStateInternal(outState);
        if (!Double.isNaN(amount)) {
            outState.putDouble("IbKeyCheckController.amount", amount);
        }
        if (account != null) {
            outState.putParcelable("IbKeyCheckController.account", account);
        }
        if (checkDetails != null) {
            outState.putParcelable("IbKeyCheckController.checkDetails", checkDetails);
        }
        // The images are not put into the bundle; the model holds onto them instead.
        ((DepositCheckModel) getModel()).setCheckRequestData(imageFragment.getFrontCompressed());
        ((DepositCheckModel) getModel()).setCheckResponseData(imageFragment.getBackCompressed());
    }

    /**
     * When the base class leaves back unhandled and a processing, accepted or failed screen is
     * visible, or alert 1 is up, back closes the whole activity instead of returning to an earlier
     * screen.
     */
    @Override
    public PinResult handleBack() {
        PinResult result = super.handleBack();
        if (!result.handled && (
                (processingFragment != null && processingFragment.isVisible()) ||
                        (acceptedFragment != null && acceptedFragment.isVisible()) ||
                        (failedFragment != null && failedFragment.isVisible()) ||
                        getAlertId() == 1)) {
            getActivity().finish();
            result = PinResult.HANDLED_AND_NOTBACK;
        }
        return result;
    }

    /**
     * Returns the picture bytes only for RESULT_OK with non-null data and one of the two success
     * result codes. Every other case returns null: bad codes and missing data are logged as
     * errors, cancels are logged with their code, and other result codes are not logged at all.
     */
    private byte[] extractMiSnapImage(int resultCode, Intent data) {
        byte[] miSnapImage = null;
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (data != null) {
                    String miSnapResultCode = data.getStringExtra("com.miteksystems.misnap.ResultCode");
                    if ("SuccessVideo".equals(miSnapResultCode) || "SuccessStillCamera".equals(miSnapResultCode)) {
                        logger.log("onMiSnapResult - RESULT_OK - " + miSnapResultCode, true);
                        miSnapImage = data.getByteArrayExtra("com.miteksystems.misnap.PICTURE");
                    } else {
                        logger.err("onMiSnapResult() with invalid miSnapResultCode = " + miSnapResultCode);
                    }
                } else {
                    logger.err("onMiSnapResult() with RESULT_OK but data is null.");
                }
                break;
            case Activity.RESULT_CANCELED:
                String miSnapResultCode = data != null ? data.getStringExtra("com.miteksystems.misnap.ResultCode") : null;
                logger.log("onMiSnapResult() with RESULT_CANCELED - miSnapResultCode = " + miSnapResultCode, true);
                break;
        }
        return miSnapImage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0: {
                // A null image leaves the earlier capture and its valid flag as they were.
                byte[] imageData = extractMiSnapImage(resultCode, data);
                if (imageData != null) {
                    imageFragment.setCheckFront(imageData);
                    depositFragment.setCheckFront(imageFragment.getFrontHalfScreen());
                    depositFragment.isCheckFrontValid(true);
                }
                break;
            }
            case 1: {
                byte[] imageData = extractMiSnapImage(resultCode, data);
                if (imageData != null) {
                    imageFragment.setCheckBack(imageData);
                    depositFragment.setCheckBack(imageFragment.getBackHalfScreen());
                    depositFragment.isCheckBackValid(true);
                }
                break;
            }
        }
    }

    @Override
    protected void onAlertCallback(int alertId, int which, String formattedText) {
        // Alert 11 is the PIN prompt raised by onDepositRequested, and formattedText carries the
        // entered PIN.
        if (alertId == 11) {
            // The processor sets this controller as listener on the model it receives, so a
            // renewed model still delivers its callbacks here.
            setModel((DepositCheckModel) renewModelIfExpired(getModel(), new Processor<DepositCheckModel, Boolean>() {
                @Override
                public Boolean process(DepositCheckModel model) {
                    model.setListener(DepositCheckController.this);
                    return true;
                }
            }));

            // Uses the account and amount stored when validation passed, plus both compressed
            // images.
            if (((DepositCheckModel) getModel()).requestDepositCheck(
                    new EncryptedString(formattedText),
                    account.getAccountId(),
                    amount,
                    imageFragment.getFrontCompressed(),
                    imageFragment.getBackCompressed())) {
                // Move into the uploading phase.
                showProcessingFragment();
                processingFragment.setUploadingCheckState(IbKeyCheckProcessingFragment.CheckState.IN_PROGRESS);
                // Resetting the amount keeps it out of saved state once the request is running.
                amount = Double.NaN;
            } else {
                logger.err("IbKeyCheckModel.depositCheck(...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
            }
        } else {
            super.onAlertCallback(alertId, which, formattedText);
        }
    }

    /**
     * Invoked from IbKeyCheckDisclaimerFragment when the disclaimer was reviewed.
     */
    @Override
    public void onReviewClicked() {
        // isDepositSupported is checked here, not isAllChecksSupported. The deposit screen is then
        // added through addFragment.
        if (((DepositCheckModel) getModel()).isDepositSupported()) {
            showDepositFragment(false);
        } else {
            // Make the error look like a returned check action.
            logger.err("IbKeyCheckController review of disclaimer didn't succeeded.");
            onCheckResult(new IbKeyError(ActivationError.ERROR));
        }
    }

    /**
     * The capture activity is started by class name from the hosting activity, so its result comes
     * back with the same request code.
     */
    private void launchMiSnap(int checkRequestCode, String checkSide) {
        Intent intent = new Intent().setClassName(getActivity(),
                "com.ib.TwsMiSnapActivity")
                .putExtra("MiSnapDocumentType", checkSide);
        getActivity().startActivityForResult(intent, checkRequestCode);
    }

    @Override
    public void onNamePlateClicked() {
        // onActivityResult treats code 0 as the front of the check.
        launchMiSnap(0, "CheckFront");
    }

    @Override
    public void onBackCheckRequested() {
        // onActivityResult treats code 1 as the back of the check.
        launchMiSnap(1, "CheckBack");
    }

    @Override
    public void onCheckResult(DdAccount account) {
        // The model calls this with an account, and the limit dialog then shows that account's
        // alias.
        completePinRequest(account.getAlias());
    }

    @Override
    public void onDepositRequested(DdAccount account, double amount, String defaultAccountId) {
        // The Deposit fragment only shows pass/fail to the user as they press Deposit.
        IbKeyValidationError amountResult = ((DepositCheckModel) getModel()).getAmountValidator().validate(amount);
        depositFragment.isAmountValid(amountResult);
        byte[] frontCompressed = imageFragment.getFrontCompressed();
        boolean frontValid = (frontCompressed != null);
        depositFragment.isCheckFrontValid(frontValid);
        byte[] backCompressed = imageFragment.getBackCompressed();
        boolean backValid = (backCompressed != null);
        depositFragment.isCheckBackValid(backValid);

        // If all checks have passed ask for the PIN.
        if (amountResult == IbKeyValidationError.NO_ERROR && frontValid && backValid) {
            // The default account, the account and the amount are kept only when all checks pass.
            // onAlertCallback uses the account and amount when alert 11 returns.
            PersistentSettings.instance.setDepositSettings(defaultAccountId);
            // These are stored only on success, so a failed attempt leaves any earlier values in
            // place.
            this.account = account;
            this.amount = amount;
            requestPin(11, true, R.string.IBKEY_DEPOSITCHECK_DEPOSIT_PIN_TITLE, R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE, true, null);
        }
    }

    @Override
    public void onCheckResult(IbKeyInfo.Result result) {
        // A null result is ignored, and the processing screen stays as it was.
        if (result == null) {  // paranoia
            return;
        }
        // Upload is done either way. Success moves to scanning and starts polling, and the polling
        // result arrives in the DepositResult overload below.
        processingFragment.setUploadingCheckState(IbKeyCheckProcessingFragment.CheckState.COMPLETED);
        if (result.isError()) {
            onCheckResult(result.getError());
        } else {
            processingFragment.setScanningCheckState(IbKeyCheckProcessingFragment.CheckState.IN_PROGRESS);
            ((DepositCheckModel) getModel()).startPolling();
        }
    }

    @Override
    public void onCheckResult(DepositResultAction.DepositResult checkResult) {
        if (checkResult == null) {  // paranoia
            return;
        }
        // Scanning is done either way. An error goes to the error path, and anything else goes to
        // handleCheckResult.
        processingFragment.setScanningCheckState(IbKeyCheckProcessingFragment.CheckState.COMPLETED);
        if (checkResult.isError()) {
            onCheckResult(checkResult.getError());
        } else {
            handleCheckResult(checkResult);
        }
    }
}
