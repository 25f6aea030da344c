package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.model.debitcard.DebitCardModel;
import atws.ibkey.model.debitcard.PaymentDetails;
import atws.ibkey.model.debitcard.PreAuthCard;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.TwsToolbar;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * Common part of the debit card screens: the card and the payment at hand, and the requests each
 * confirmed by the PIN: authorizing the payment (PIN request 1; approval shows alert 11, a denial
 * alert 8) and disabling or enabling the card.
 */
abstract class IbKeyCardBaseController extends IbKeyFragmentController<IbKeyInfo> implements DebitCardModel.Listener {
    private static final String CARD = "IbKeyCardBaseController.card";
    private static final String PAYMENT = "IbKeyCardBaseController.payment";
    private static final String LOCK = "IbKeyCardBaseController.lock";
    private static final String REQUEST_BACK_STACK = "IbKeyCardBaseController.requestBackStack";
    private static final int AUTHORIZE_REQUEST = 1;
    private static final int LOCK_REQUEST = 2;

    private PreAuthCard m_card;
    private PaymentDetails m_payment;
    private boolean m_lock;
    /** The back stack entry of the PIN entry whose request runs, -1 for none. */
    private int m_requestBackStackId = -1;

    IbKeyCardBaseController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        this(savedInstanceState, activity, containerId, null);
    }

    IbKeyCardBaseController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, Bundle args) {
        super(savedInstanceState, activity, containerId, args);
        if (savedInstanceState != null) {
            m_card = savedInstanceState.getParcelable(CARD);
            m_payment = savedInstanceState.getParcelable(PAYMENT);
            m_lock = savedInstanceState.getBoolean(LOCK);
            m_requestBackStackId = savedInstanceState.getInt(REQUEST_BACK_STACK, -1);
        }
    }

    /** Title of the alert shown when the payment was approved. */
    protected abstract int getSuccessTitleId();

    /** Text of that alert, for an approval that holds until expires (epoch ms). */
    protected abstract String formatSuccessMessage(long expires);

    /** A period under a day, e.g. "1 h 59 min"; null for a longer or past one. */
    protected static String formatPeriod(long millis) {
        if (millis <= 0 || millis >= DateUtils.DAY_IN_MILLIS) {
            return null;
        }
        long minutes = (millis + DateUtils.MINUTE_IN_MILLIS - 1) / DateUtils.MINUTE_IN_MILLIS;
        long hours = minutes / 60;
        minutes %= 60;
        return hours == 0 ? minutes + " min" : minutes == 0 ? hours + " h" : hours + " h " + minutes + " min";
    }

    protected TwsToolbar getToolbar() {
        return getActivity().getTwsToolbar();
    }

    protected PreAuthCard getCard() {
        return m_card;
    }

    protected void setCard(PreAuthCard card) {
        m_card = card;
    }

    protected PaymentDetails getPaymentDetails() {
        return m_payment;
    }

    protected void setPaymentDetails(PaymentDetails payment) {
        m_payment = payment;
    }

    private DebitCardModel cardModel() {
        return (DebitCardModel) getModel();
    }

    /** A model that expired while the screen waited is replaced, listener attached, before a request. */
    protected void renewModelIfExpired() {
        setModel(renewModelIfExpired(getModel(), model -> {
            setModel(model);
            resumeUpdates();
            return true;
        }));
    }

    /** Asks for the PIN that confirms disabling (true) or enabling (false) the card. */
    protected void requestCardEnabled(boolean disable) {
        m_lock = disable;
        requestPin(LOCK_REQUEST, true, disable ? R.string.IBKEY_DEBITCARD_DISABLE_CARD : R.string.IBKEY_DEBITCARD_ENABLE_CARD,
                R.string.SUBMIT, true, null);
    }

    /**
     * The server wants the request confirmed by authenticating its challenge: shows it as alert
     * alertId. Returns the alert's back stack entry.
     */
    protected int startAuthentication(String challenge, int alertId, boolean cancelable) {
        return showAlert(alertId, cancelable, 0, ResourceStrings.getString(R.string.IBKEY_DEBITCARD_AUTHENTICATION_REQUIRED),
                ResourceStrings.getString(R.string.IBKEY_DEBITCARD_AUTHENTICATE_CHALLENGE, new Object[]{challenge}), null,
                IbKeyAlertFragment.warningImage(), R.string.OK, 0);
    }

    @Override
    protected void onSaveInstanceStateInternal(Bundle outState) {
        super.onSaveInstanceStateInternal(outState);
        outState.putParcelable(CARD, m_card);
        outState.putParcelable(PAYMENT, m_payment);
        outState.putBoolean(LOCK, m_lock);
        outState.putInt(REQUEST_BACK_STACK, m_requestBackStackId);
    }

    @Override
    protected void onAlertCallback(int requestId, int backStackId, String pin) {
        if (requestId != AUTHORIZE_REQUEST && requestId != LOCK_REQUEST) {
            super.onAlertCallback(requestId, backStackId, pin);
        } else if (!showProgress()) {
            logger.warning("card request " + requestId + " ignored - progress shown. fast clicks?");
        } else {
            m_requestBackStackId = backStackId;
            renewModelIfExpired();
            if (requestId == AUTHORIZE_REQUEST) {
                cardModel().requestAuthorization(m_card.getPrn(), m_payment, pin);
            } else {
                cardModel().requestCardLock(m_card.getPrn(), m_lock, pin);
            }
        }
    }

    /** Ends the request: the PIN entry it came from is removed unless keep. Returns its back stack entry. */
    private int finishRequest(boolean keep) {
        hideProgress();
        int backStackId = m_requestBackStackId;
        m_requestBackStackId = -1;
        if (!keep && backStackId >= 0) {
            getFragmentManager().popBackStackImmediate(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        return backStackId;
    }

    @Override
    public void onCardLockResult(DebitCardModel.LockResult result) {
        int backStackId = finishRequest(!result.isError());
        if (result.isError()) {
            onCheckResult(result.getError());
        } else {
            m_card.setDisabled(result.isLocked());
            onRequestResult(backStackId);
        }
    }

    /**
     * The card was disabled or enabled; backStackId is the PIN entry's back stack entry, still
     * shown (-1 when it replaced the content).
     */
    protected void onRequestResult(int backStackId) {
        logger.log("card " + m_card.getDisplayPrn() + (m_card.isDisabled() ? " disabled" : " enabled"), true);
    }

    @Override
    public void onAuthorizationResult(DebitCardModel.AuthorizationResult result) {
        finishRequest(false);
        if (result.isError()) {
            onCheckResult(result.getError());
        } else if (result.isApproved()) {
            showAlert(11, ResourceStrings.getString(getSuccessTitleId()), formatSuccessMessage(result.getExpires()),
                    IbKeyAlertFragment.successImage(), R.string.DONE, 0);
        } else {
            showAlert(8, ResourceStrings.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED),
                    ResourceStrings.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED_MSG), IbKeyAlertFragment.warningImage(),
                    0, R.string.BACK);
        }
    }

    /** The result alerts (11 approved, 12 done) close like back does. */
    @Override
    public void onPositiveButtonClicked(int id) {
        if (id == 11 || id == 12) {
            getActivity().onBackPressed();
        } else {
            super.onPositiveButtonClicked(id);
        }
    }
}
