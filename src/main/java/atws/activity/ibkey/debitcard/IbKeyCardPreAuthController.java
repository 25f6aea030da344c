/*
 * Drives the debit-card pre-authorization flow inside an IbKey activity. On first creation it
 * takes the card array from the PreAuthModel; after recreation it reads the array back from the
 * saved Bundle. It then shows either a card list or a single card, and wires itself as listener
 * into every fragment it creates or finds by tag. From the card screen the user can toggle the
 * card's enabled state, ask for the spendable balance behind a PIN prompt, or pick an amount and
 * merchant that are validated before a PIN request. The model reaches this controller only between
 * resumeUpdates and pauseUpdates, and hmcisBackstackId records the back stack entry of the balance
 * PIN screen so later steps can pop it.
 */
package atws.activity.ibkey.debitcard;

import AlvoVik.TransactionType;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.transition.Slide;
import android.transition.TransitionInflater;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import atws.shared.ui.table.RowPredicate;

import atws.app.R;
import atws.ibkey.model.AccountFilter;
import atws.ibkey.model.debitcard.AmountInput;
import atws.ibkey.model.debitcard.MerchantsData;
import atws.ibkey.model.debitcard.PaymentDetails;
import atws.ibkey.model.debitcard.PreAuthCard;
import atws.ibkey.model.debitcard.PreAuthModel;
import atws.ibkey.model.debitcard.SpendableBalance;
import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.depositcheck.IbKeyCheckActivity;
import atws.activity.ibkey.directdebit.IbKeyDdActivity;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.ui.AlertDialogFragment;

import app.control.Control;
import com.ib.ibkey.IbKeyValidationError;
import com.ib.ibkey.model.IbKeyInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Governing of PreAuth scenario. Contains common logic for all 2FA authentication scenarios that is inherited from
 * 'IbKeyCardBaseController' - @see atws.activity.ibkey.debitcard.IbKeyCardBaseController)
 */
class IbKeyCardPreAuthController extends IbKeyCardBaseController implements PreAuthModel.Listener, AlertDialogFragment.AlertDialogListener,
        IbKeyCardPreAuthCardFragment.Listener, IbKeyCardPreAuthListFragment.Listener, IbKeyCardPreAuthSelectAmountFragment.Listener {

    /**
     * Bundle keys written in onSaveInstanceStateInternal and read back in the constructor,
     * prefixed with the class name.
     */
    private static final String CARDS_BUNDLE = "IbKeyCardPreAuthController.cards";
    private static final String HMCIS_BACKSTACK_ID_BUNDLE = "IbKeyCardPreAuthController.hmcisBackstackId";

    /**
     * Set once in the constructor, from the model or from the saved Bundle; only the disabled flag
     * of its entries changes later, in onRequestResult.
     */
    private final PreAuthCard[] cards;
    /**
     * Retained across configuration changes and found by the tag "bitmap", so one instance is
     * shared by the list and card fragments.
     */
    private BitmapFragment m_bitmapFragment;
    private IbKeyCardPreAuthListFragment m_listFragment;
    private IbKeyCardPreAuthCardFragment m_cardFragment;
    private IbKeyCardPreAuthSelectAmountFragment m_selectAmountFragment;

    /**
     * Filled either from the backStackId given to onAlertCallback for alert 5 or from the id
     * returned by startAuthentication for alert 13, and reset to -1 after popping.
     */
    private int hmcisBackstackId = -1; // non-negative value means 'balance screen is waiting for user to enter his pin'

    @Override
    protected IbKeyInfo createModel() {
        return getCardController();
    }

    IbKeyCardPreAuthController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);

        logger.log("IbKeyCardPreAuthController<>");

        FragmentManager fm = getFragmentManager();
        // Looking the fragment up first keeps a recreated controller from adding a second retained
        // bitmap fragment.
        m_bitmapFragment = (BitmapFragment) fm.findFragmentByTag("bitmap");
        if (m_bitmapFragment == null) {
            m_bitmapFragment = new BitmapFragment();
            m_bitmapFragment.setRetainInstance(true);
            fm.beginTransaction().add(m_bitmapFragment, "bitmap").commit();
        }

        if (savedInstanceState == null) {
            cards = ((PreAuthModel) getModel()).getCards();
            showInitialFragment();
            getToolbar().getTitleView().setVisibility(View.VISIBLE);
            hmcisBackstackId = -1;
        } else {
            // re-assign parcelable cards
            Parcelable[] parcelableCards = savedInstanceState.getParcelableArray(CARDS_BUNDLE);
            // getParcelableArray returns a Parcelable[], which cannot be cast to PreAuthCard[], so
            // a typed array is allocated through CREATOR and the elements are copied into it.
            cards = PreAuthCard.CREATOR.newArray(parcelableCards.length);
            System.arraycopy(parcelableCards, 0, cards, 0, parcelableCards.length);

            // Falls back to -1, meaning no pending balance screen, when the key was never stored.
            hmcisBackstackId = savedInstanceState.getInt(HMCIS_BACKSTACK_ID_BUNDLE, -1);

            // restore fragments with their listeners
            m_listFragment = (IbKeyCardPreAuthListFragment) fm.findFragmentByTag("list");
            // Fragments restored by the FragmentManager are found again by their tags and receive
            // this controller and the shared data through the same setters used at creation.
            if (m_listFragment != null) {
                setupListFragment();
            }
            m_cardFragment = (IbKeyCardPreAuthCardFragment) fm.findFragmentByTag("card");
            if (m_cardFragment != null) {
                setupCardFragment(m_cardFragment);
            }
            m_selectAmountFragment = (IbKeyCardPreAuthSelectAmountFragment) fm.findFragmentByTag("select_amount");
            if (m_selectAmountFragment != null) {
                m_selectAmountFragment.setOnIbKeyCardPreAuthSelectAmountFragmentListener(this);
            }
        }
    }

    @Override protected String getIdPrefix() {
        return PreAuthModel.ID_PREFIX;
    }

    protected PreAuthModel getCardController() {
        return getModelProvider().getPreAuthModel(getTransactionId());
    }

    @Override protected void resumeUpdates() {
        ((PreAuthModel) getModel()).setListener(this);
    }

    @Override protected void pauseUpdates() {
        ((PreAuthModel) getModel()).setListener((PreAuthModel.Listener)null);
    }

    @Override protected int getSuccessTitleId() {
        return R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_RECEIVED;
    }

    /**
     * The parameter is a time in milliseconds: for card = now + 3600000, remaining is about
     * 3600000. When formatPeriod yields text, the period message is used; otherwise the absolute
     * date is shown in the default SimpleDateFormat pattern.
     */
    @Override protected String formatSuccessMessage(long card) {
        long remaining = card - System.currentTimeMillis();
        String period = formatPeriod(remaining);
        if (period != null) {
            return ResourceStrings.getString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD, new Object[]{period});
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat();
            return ResourceStrings.getString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, new Object[]{fmt.format(new Date(card))});
        }
    }

    /**
     * Persists exactly the two values the constructor's restore branch reads back.
     */
    @Override protected void onSaveInstanceStateInternal(Bundle outState) {
        super.onSaveInstanceStateInternal(outState);
        outState.putParcelableArray(CARDS_BUNDLE, cards);
        outState.putInt(HMCIS_BACKSTACK_ID_BUNDLE, hmcisBackstackId);
    }

    /**
     * The base class gets the first chance; only an unhandled back press is resolved here from the
     * current alert id.
     */
    @Override public IbKeyFragmentController.PinResult handleBack() {
        IbKeyFragmentController.PinResult rv = super.handleBack();
        if (!rv.handled) {
            switch (getAlertId()) {
                case 11:
                    // Pops the "select_amount" entry and everything above it, returning to the
                    // screen beneath, and reports the back as handled without further back
                    // navigation.
                    getFragmentManager().popBackStack("select_amount", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    rv = IbKeyFragmentController.PinResult.HANDLED_AND_NOTBACK;
                    break;
                case 13:
                    // With a recorded balance screen, back pops to just before it and clears the
                    // id; otherwise the back continues normally.
                    if (hmcisBackstackId >= 0) {
                        getFragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        hmcisBackstackId = -1;
                        rv = IbKeyFragmentController.PinResult.HANDLED_AND_NOTBACK;
                    } else {
                        rv = IbKeyFragmentController.PinResult.HANDLED_AND_BACK;
                    }
                    break;
            }
        }
        return rv;
    }

    @Override public void onPositiveButtonClicked(int alertId) {
        switch (alertId) {
            // Routing the positive button through onBackPressed sends it through handleBack's case
            // 13 above.
            case 13:
                getActivity().onBackPressed();
                break;
            default:
                super.onPositiveButtonClicked(alertId);
        }
    }

    // ---------------------------------------- list fragment -------------------------------------
    private void setupListFragment() {
        // Shared by the fresh and the restored path, so both kinds of list fragment get the same
        // cards array, bitmap fragment and listener.
        m_listFragment.setCards(cards);
        m_listFragment.setBitmapFragment(m_bitmapFragment);
        m_listFragment.setOnIbKeyCardPreAuthListListener(this);
    }

    private void createListFragment(boolean barRO, boolean limited) {
        m_listFragment = IbKeyCardPreAuthListFragment.createFragment(barRO, limited);
        setupListFragment();
    }

    private void createSelectAmountFragment() {
        // The header is the localized PRN label plus the current card's display PRN, so getCard
        // must already be set.
        m_selectAmountFragment = IbKeyCardPreAuthSelectAmountFragment.createFragment(ResourceStrings.getString(R.string.PRN) + ": " + getCard().getDisplayPrn());
        m_selectAmountFragment.setOnIbKeyCardPreAuthSelectAmountFragmentListener(this);
    }

    private void showSelectAmountFragment() {
        createSelectAmountFragment();
        // The back stack name "select_amount" is what handleBack pops by name for alert 11.
        replaceFragment(m_selectAmountFragment, "select_amount", true, "select_amount");
    }

    /**
     * The list is shown when the account is barred or limited, or when the card count is not
     * exactly one. For example, one card and neither flag gives the card screen for cards[0].
     * Either root fragment is added without a back stack entry.
     */
    private void showInitialFragment() {
        AccountFilter accountFilter = new AccountFilter(AppHolder.instance().getAccount());
        boolean barRO = Control.getInstance().getReadOnlyState().isBarred(IbKeyInfo.getCurrent(), accountFilter);
        boolean limited = Control.getInstance().getReadOnlyState().isLimited(IbKeyInfo.getCurrent(), accountFilter);
        if (barRO || limited || cards.length != 1) {
            createListFragment(barRO, limited);
            getFragmentManager().beginTransaction().add(getContainerId(), m_listFragment, "list").commit();
        } else {
            setCard(cards[0]);
            m_cardFragment = IbKeyCardPreAuthCardFragment.createFragment();
            setupCardFragment(m_cardFragment);
            getFragmentManager().beginTransaction().add(getContainerId(), m_cardFragment, "card").commit();
        }
    }

// ---------------------------------------- card fragment -------------------------------------
    private void setupCardFragment(IbKeyCardPreAuthCardFragment cardFragment) {
        cardFragment.setOnIbKeyCardPreAuthCardFragmentListener(this);
        cardFragment.setBitmapFragment(m_bitmapFragment);
        cardFragment.setCard(getCard());
    }

    /**
     * The card is set before setupCardFragment reads it. The clicked view's transition name is
     * both handed to the new fragment and registered as the shared element, so the card animates
     * from the list. addToBackStack lets back return to the list.
     */
    @Override public void onCardClicked(PreAuthCard card, View cardView) {
        setCard(card);
        String transitionName = ViewCompat.getTransitionName(cardView);
        m_cardFragment = IbKeyCardPreAuthCardFragment.createFragment(transitionName);

        setupCardFragment(m_cardFragment);

        m_cardFragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.move));
        // android.transition.Slide exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_cardFragment.setEnterTransition(new Slide());
        }

        getFragmentManager().beginTransaction()
                .addSharedElement(cardView, ViewCompat.getTransitionName(cardView))
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(getContainerId(), m_cardFragment, "card")
                .addToBackStack(null)
                .commit();
    }

    @Override public void onDirectDebitRequested(int key) {
        IbKeyDdActivity.startDirectDebitActivity(getActivity(), key);
    }

    @Override public void onDepositCheckRequested() {
        IbKeyCheckActivity.startDepositCheckActivity(getActivity());
    }

    /**
     * The fragment is shown before merchants are requested; the answer arrives in
     * onMerchantsResult, which fills that fragment.
     */
    @Override public void onSelectAmountRequested() {
        showSelectAmountFragment();
        renewModelIfExpired();
        ((PreAuthModel) getModel()).requestMerchants();
    }

    /**
     * val true on an enabled card opens a confirmation dialog, at most one at a time, whose
     * positive button calls requestCardEnabled(true). val false on a disabled card calls
     * requestCardEnabled(false) with no confirmation. When val already matches the card state,
     * nothing happens.
     */
    @Override public void onCardEnabledChanged(boolean val) {
        boolean cardDisabled = getCard().isDisabled();
        if (!cardDisabled && val) {
            if (!isAlertDialogVisible()) {
                showAlertDialog(ResourceStrings.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD_),
                                ResourceStrings.getString(R.string.IBKEY_DEBITCARD_DISABLING_CARD_WILL_DENY),
                                ResourceStrings.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD),
                                ResourceStrings.getString(R.string.CANCEL));
            }
        } else if (cardDisabled && !val) {
            requestCardEnabled(false);
        }
    }

    @Override public void onHmcisRequested() {
        // Alert id 5 ties this PIN prompt to case 5 of onAlertCallback.
        requestPin(5, true, R.string.IBKEY_DEBITCARD_HMCIS,
                R.string.SUBMIT, true, null);
    }

    @Override protected void onAlertCallback(int alertId, int backStackId, String pinOrPassword) {
        switch (alertId) {
            case 5:
                // check to make sure request is not sent twice
                if (showProgress()) {
                    hmcisBackstackId = backStackId;
                    renewModelIfExpired();
                    ((PreAuthModel) getModel()).requestCardPin(getCard().getPrn(), pinOrPassword);
                } else {
                    logger.warning("IbKeyCardPreAuthController.onRequestPinResult() for HowMuchCanISpend (Balance) ignored - progressFragment exist. fast clicks?");
                }
                break;
            default:
                super.onAlertCallback(alertId, backStackId, pinOrPassword);
        }
    }

    @Override public void onAmountEntered(AmountInput input, int amount, String merchant) {
        // The validation result always goes to the fragment. Only NO_ERROR builds ONLINE payment
        // details, for example amount 250 stored as "250", with a null merchant when input is
        // null, and then raises PIN alert 1.
        IbKeyValidationError validity = ((PreAuthModel) getModel()).getAmountValidator().validate(amount);
        m_selectAmountFragment.setAmountValidity(validity);
        if (validity == IbKeyValidationError.NO_ERROR) {
            setPaymentDetails(new PaymentDetails(TransactionType.ONLINE));
            getPaymentDetails().setMerchant(input != null ? input.getMerchant() : null);
            getPaymentDetails().setAmount(Integer.toString(amount));
            getPaymentDetails().setTransactionCode(merchant);
            requestPin(1, true, 0, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT,
                        R.string.IBKEY_DEBITCARD_AUTHORIZE, true, null);
        }
    }

    private void updateCardFragment() {
        m_cardFragment.setCard(getCard());
    }

    /**
     * The positive button confirms disabling. The negative button, cancel and dismiss all set the
     * unchanged current card on the card fragment again so it redraws from the card's real state.
     */
    @Override public void onDialogClick(int alertId, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                requestCardEnabled(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                updateCardFragment();
                break;
            default:
                logger.err("non supported: " + which);
        }
    }

    @Override public void onDialogCancel(int alertId, DialogInterface dialog) {
        updateCardFragment();
    }

    @Override public void onDialogDismiss(int alertId, DialogInterface dialog) {
        updateCardFragment();
    }

    // -------------------------------------- end of alert callbacks -------------------------------------

    @Override protected void onRequestResult(int backStackId) {
        super.onRequestResult(backStackId);

        // The cards array entry with the same PRN takes over the disabled flag of the current
        // card, so the list shows the new state when it is visible.
        PreAuthCard updCard = null;
        String prn = getCard().getPrn();
        for (PreAuthCard card : cards) {
            if (card.getPrn().equals(prn)) {
                card.setDisabled(getCard().isDisabled());
                updCard = card;
                break;
            }
        }
        if (updCard == null) {
            logger.warning("Disable/Enable debit card result arrived from server, but related card not found locally (prn: " + prn);
        }

        if (m_listFragment != null) {
            m_listFragment.notifyCardItemChange(updCard);
        }

        // update card
        m_cardFragment.setCard(getCard());

        // A negative id means there is no back stack entry to remove.
        if (backStackId >= 0) {
            getFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override public void onSpendableBalanceResult(SpendableBalance.Result result) {
        // A null result is ignored and leaves the progress screen as it is.
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.isPinRequired()) { // request alert pin to display balance
            // A PIN-protected balance starts authentication as alert 13. Only the first returned
            // id is kept, so a later pop removes every screen from the earliest PIN screen up.
            int id = startAuthentication(result.getChallenge(), 13, true);
            if (hmcisBackstackId < 0) {
                hmcisBackstackId = id; // assign id only once
            }
        } else {
            // Once the balance arrives, any pending PIN screen is popped before the card fragment
            // shows the result.
            if (hmcisBackstackId >= 0) {
                getFragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                hmcisBackstackId = -1;
            }
            m_cardFragment.onHowMuchCanISpendResult(result);
        }
    }

    @Override public void onMerchantsResult(MerchantsData.Result result) {
        if (result == null) {
            return;
        }
        if (m_selectAmountFragment != null) {
            // The list is taken from the model rather than from the result, and is dropped when
            // the select-amount fragment does not exist.
            m_selectAmountFragment.setMerchants(((PreAuthModel) getModel()).getMerchants());
        }
    }
}
