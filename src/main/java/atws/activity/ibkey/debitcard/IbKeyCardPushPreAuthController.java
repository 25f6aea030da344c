/*
 * Handles a pushed in-person pre-authorization for one card. createArguments packs the PRN and an
 * IN_PERSON PaymentDetails into a Bundle. On first start the constructor rebuilds the card and
 * payment from those arguments and shows a single fragment tagged "PushPreauthTag"; after
 * recreation it only reattaches itself as that fragment's listener. The fragment calls back here
 * to authorize with a PIN, show a denial, or disable the card after confirmation. Back on alerts
 * 11 or 12 and the denial's button close the activity, and a disable result shows a success alert.
 */
package atws.activity.ibkey.debitcard;

import AlvoVik.TransactionType;

import android.content.DialogInterface;
import android.os.Bundle;

import atws.shared.ui.table.RowPredicate;

import atws.app.R;
import atws.ibkey.model.debitcard.PaymentDetails;
import atws.ibkey.model.debitcard.PreAuthCard;
import atws.ibkey.model.debitcard.PushPreAuthModel;
import atws.ibkey.model.debitcard.SpendableBalance;
import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.shared.auth.token.TokenAuth;
import atws.shared.resources.ResourceStrings;

import com.ib.fingerprint.FingerprintAuthCallback;
import com.ib.ibkey.model.IbKeyInfo;

import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Governing of PushPreAuth scenario. Contains common logic for all 2FA authentication scenarios that is inherited from
 * 'IbKeyCardBaseController' - @see atws.activity.ibkey.debitcard.IbKeyCardBaseController)
 */
class IbKeyCardPushPreAuthController extends IbKeyCardBaseController implements IbKeyCardPushPreAuthFragment.Listener {

    /**
     * Bundle keys for the arguments built by createArguments and read in the constructor.
     */
    private static final String DEBITCARD_KEY_PRN = "IbKeyCardPushPreAuthController.rpm";
    private static final String DEBITCARD_KEY_PAYMENT = "IbKeyCardPushPreAuthController.payment";

    @Override
    protected IbKeyInfo createModel() {
        return getCardController();
    }

    @Override
    protected String getIdPrefix() {
        return PushPreAuthModel.ID_PREFIX;
    }

    protected PushPreAuthModel getCardController() {
        return getModelProvider().getPushPreAuthModel(getTransactionId());
    }

    @Override protected void resumeUpdates() {
        ((PushPreAuthModel) getModel()).setListener(this);
    }

    @Override protected void pauseUpdates() {
        ((PushPreAuthModel) getModel()).setListener(null);
    }

    @Override protected int getSuccessTitleId() {
        return R.string.IBKEY_DEBITCARD_AUTHORIZATION_SUCCESSFUL;
    }

    /**
     * Same computation as the other pre-auth controller; only the message for a formatted period
     * differs.
     */
    @Override protected String formatSuccessMessage(long card) {
        long remaining = card - System.currentTimeMillis();
        String period = formatPeriod(remaining);
        if (period != null) {
            return ResourceStrings.getString(R.string.IBKEY_DEBITCARD_RUN_CARD_AGAIN_PERIOD, new Object[]{period});
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat();
            return ResourceStrings.getString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, new Object[]{fmt.format(new Date(card))});
        }
    }

    /**
     * The amount is stored as the given string, unparsed; the transaction type is always
     * IN_PERSON.
     */
    public static Bundle createArguments(String prn, String merchant, String amount, String transCode) {
        Bundle args = new Bundle();
        args.putString(DEBITCARD_KEY_PRN, prn);

        PaymentDetails payment = new PaymentDetails(TransactionType.IN_PERSON);
        payment.setMerchant(merchant);
        payment.setTransactionCode(transCode);
        payment.setAmount(amount);
        args.putParcelable(DEBITCARD_KEY_PAYMENT, payment);
        return args;
    }

    IbKeyCardPushPreAuthController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, Bundle args) {
        super(savedInstanceState, activity, containerId, args);

        FragmentManager fm = getFragmentManager();
        if (savedInstanceState == null) {
            // On a fresh start the card and payment come only from the arguments Bundle. After
            // recreation they are not read here, and the fragment is found by tag instead.
            PreAuthCard card = new PreAuthCard(getArguments().getString(DEBITCARD_KEY_PRN), false);
            setCard(card);
            setPaymentDetails((PaymentDetails) getArguments().getParcelable(DEBITCARD_KEY_PAYMENT));

            IbKeyCardPushPreAuthFragment listFragment = IbKeyCardPushPreAuthFragment.createFragment(card.getDisplayPrn(), getPaymentDetails());
            listFragment.setOnIbKeyCardPushPreAuthFragmentListener(this);
            // Added without a back stack entry, so it stays the root screen of the container.
            fm.beginTransaction().add(containerId, listFragment, "PushPreauthTag").commit();
        } else {
            IbKeyCardPushPreAuthFragment dd = (IbKeyCardPushPreAuthFragment) fm.findFragmentByTag("PushPreauthTag");
            if (dd != null) {
                dd.setOnIbKeyCardPushPreAuthFragmentListener(this);
            }
        }
    }

    /**
     * Fingerprint authentication here goes through the challenge token of the single-instance
     * challenge activity.
     */
    @Override protected TokenAuth createFingerprintAuthController(FragmentManager fm, FingerprintAuthCallback fingerprintAuthCallback) {
        return new IbKeyChallengeActivitySingleInstance.ChallengeAuthToken(fm, fingerprintAuthCallback);
    }

    /**
     * Alerts 11 and 12 close the whole activity. Any other unhandled back reports not handled and
     * lets back proceed.
     */
    @Override public IbKeyFragmentController.PinResult handleBack() {
        IbKeyFragmentController.PinResult rv = super.handleBack();
        if (!rv.handled) {
            switch (getAlertId()) {
                case 11:
                case 12:
                    rv = handleBackKey();
                    break;
                default:
                    rv = IbKeyFragmentController.PinResult.NOTHANDLED_AND_BACK;
                    break;
            }
        }
        return rv;
    }

    /**
     * The activity is finished directly, so the result tells callers not to do another back step.
     */
    private IbKeyFragmentController.PinResult handleBackKey() {
        IbKeyFragmentController.PinResult rv = IbKeyFragmentController.PinResult.HANDLED_AND_NOTBACK;
        getActivity().finish();
        return rv;
    }

    @Override public void showDeniedAlert() {
        // Alert 8 has only a negative BACK button, which onNegativeButtonClicked turns into
        // finishing the activity.
        showAlert(8, ResourceStrings.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED),
                ResourceStrings.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED_MSG),
                IbKeyAlertFragment.warningImage(),
                0, R.string.BACK);
    }

    @Override public void showAuthorizeAlert() {
        // Alert id 1 requests the authorizing PIN for the payment details set in the constructor.
        requestPin(1, true, R.string.AUTHORIZE_TRANSACTION, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT,
                R.string.IBKEY_DEBITCARD_AUTHORIZE, true, null);
    }

    @Override public void showDisableCardAlert() {
        if (!isAlertDialogVisible()) {
            showAlertDialog(ResourceStrings.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD_),
                    ResourceStrings.getString(R.string.IBKEY_DEBITCARD_DISABLING_CARD_WILL_DENY),
                    ResourceStrings.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD),
                    ResourceStrings.getString(R.string.CANCEL));
        }
    }

    @Override public void onDialogClick(int alertId, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                requestCardEnabled(true);
                break;
            // Unlike the PreAuth controller, there is no card screen to refresh here, so
            // cancelling changes nothing.
            case DialogInterface.BUTTON_NEGATIVE:
                // NOP
                break;
            default:
                logger.err("non supported: " + which);
        }
    }

    @Override public void onNegativeButtonClicked(int id) {
        switch (id) {
            case 8:
                getActivity().finish();
                break;
            default:
                super.onNegativeButtonClicked(id);
        }
    }

    /**
     * Balance results are ignored in this flow.
     */
    @Override public void onSpendableBalanceResult(SpendableBalance.Result result) {
        // NOP
    }

    /**
     * The base onRequestResult is not called; instead alert 12 is shown with DONE only, and
     * handleBack finishes the activity for it.
     */
    @Override protected void onRequestResult(int backStackId) {
        showAlert(12, ResourceStrings.getString(R.string.IBKEY_DEBITCARD_DISABLE_SUCCESS),
                null,
                IbKeyAlertFragment.successImage(), R.string.DONE, 0);
    }
}
