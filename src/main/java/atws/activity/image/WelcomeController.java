/*
 * Builds the IB Key welcome screen as a bit mask of visible buttons and sends each button click to
 * the matching IB Key activity, login or back navigation. The mask comes from updateButtons, which
 * reads whether an IB Key instance exists, the banking permissions, the two recovery flags and the
 * trading-session argument. The constructor runs updateButtons first. onResume and a reporting
 * broadcast receiver run it again. The recovery flags are set only in onResume, and bankingAction
 * is set only in updateButtons. The click handlers read these fields, so they act on whatever the
 * last resume and the last refresh found. The receiver is registered in the constructor and
 * unregistered in onDestroy.
 */
package atws.activity.image;

import AlvoVik.SdkContext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import utils.AppLog;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.IbKeyFragmentHostController;
import atws.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import atws.activity.ibkey.debug.IbKeyDebugActivity;
import atws.activity.ibkey.depositcheck.IbKeyCheckActivity;
import atws.activity.ibkey.directdebit.IbKeyDdActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import atws.app.R;
import atws.ibkey.platform.IbKeyPlatformContext;
import atws.ibkey.platform.IbKeySupport;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.LinksUtils;
import atws.shared.util.ViewUtils;

import app.control.Control;

import com.ib.ibkey.IbKeyReportingBroadcastReceiver;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.RecoveryHelper;
import com.ib.ibkey.model.WelcomeModel;
import com.ib.net.Processor;

import config.Links;

/**
 * Controller of the IB Key welcome screen.
 */
class WelcomeController extends IbKeyFragmentHostController<WelcomeFragment, WelcomeModel> implements WelcomeFragment.OnWelcomeFragmentListener {

    /**
     * Set by onResume and read by updateButtons and the register handlers. Both stay false until
     * the first resume.
     */
    private boolean hasUuidRecover;
    /**
     * When both flags are true, hasUuidRecover wins in onRegisterClicked and
     * onRegisterBadgeClicked, so the IB Key recovery flow opens only when UUID recovery is off.
     */
    private boolean hasIbKeyRecover;

    /**
     * The flag decides in updateButtons whether the two link buttons show. In onTradeClicked it
     * decides whether Trade goes back or starts login.
     */
    public static Bundle createArguments(boolean fromTradingSession) {
        Bundle args = new Bundle();
        // This key must match the one read in updateButtons and onTradeClicked. A bundle without
        // it reads as false there, which shows the links and makes Trade start login.
        args.putBoolean("atws.activity.image.FromTradingSession", fromTradingSession);
        return args;
    }

    @Override
    protected String getIdPrefix() {
        return WelcomeModel.KEY;
    }

    WelcomeController(Bundle arguments, IbKeyActivity activity, int id, Bundle savedState) {
        super(arguments, activity, id, savedState);

        // Model renewal and the migration or recovery check run only when the controller is built
        // with no arguments, for example not when createArguments supplied a bundle.
        if (arguments == null) {
            // The processor accepts every model by returning true and never looks at its contents.
            setModel(renewModelIfExpired(getModel(), new Processor<WelcomeModel, Boolean>() {
                @Override
                public Boolean process(WelcomeModel model) {
                    return true;
                }
            }));

            IbKeyFragmentController.startMigrationOrRecoveryIfNeeded(activity);
        }

        // Each reporting broadcast rebuilds the button mask. The null check skips the rebuild
        // while no fragment is attached, because updateButtons casts and uses the fragment.
        reportingReceiver = new IbKeyReportingBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getFragment() != null) {
                    updateButtons();
                }
            }
        };
        IbKeyReportingBroadcastReceiver.register(activity, reportingReceiver);

        // This first build runs before onResume, so both recovery flags are still false and the
        // recovery badge (bit 8) cannot show until the first resume.
        updateButtons();
    }

    @Override
    protected WelcomeFragment createFragment() {
        return new WelcomeFragment();
    }

    @Override
    protected WelcomeModel createModel() {
        // The model is looked up by this controller's transaction id.
        return getModelProvider().getWelcomeFor(getTransactionId());
    }

    @Override
    protected void setupFragment(WelcomeFragment welcomeFragment, Bundle args) {
        // Registers this controller as the listener, so fragment clicks reach the on...Clicked and
        // open...Link methods below.
        welcomeFragment.setOnWelcomeFragmentListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recovery is possible only in relation to an existing instance, so instance presence is
        // checked first, for paper or live according to IbKeyInfo.
        boolean instanceExists = SdkContext.instanceExists(IbKeyInfo.isPaper(), new IbKeyPlatformContext(AppHolder.instance().getContext()));
        hasUuidRecover = RecoveryHelper.isRecoveryMode();
        hasIbKeyRecover = RecoveryHelper.isRecoveryPossible(instanceExists);
        logger.log("WelcomeController.onResume() m_ibKeyUuidRecover=" + hasUuidRecover + "; m_ibKeyRecover=" + hasIbKeyRecover);
        // Rebuilds the mask with the new recovery flags, but only when a fragment is attached.
        if (getFragment() != null) {
            updateButtons();
        }
    }

    @Override
    public void onDestroy(boolean isFinishing) {
        super.onDestroy(isFinishing);

        if (isFinishing) {
            // The receiver is removed only when the activity is finishing. A destroy that is not
            // finishing leaves it registered.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reportingReceiver);
        }
    }

    /**
     * Builds a bit set for the fragment: 1 or 2 for the standard buttons, 4 banking, 8 recovery
     * badge, 0x10 and 0x20 the two links, 0x40 trade. Example: an instance is present, only direct
     * debit is allowed, there is no recovery, the screen is not from a trading session and both
     * links show, giving 2|4|0x10|0x20|0x40 = 0x76.
     */
    private void updateButtons() {
        // The state queries below take the live flag, so they receive !paper.
        final boolean paper = IbKeyInfo.isPaper();
        final IbKeyPlatformContext platformContext = new IbKeyPlatformContext(AppHolder.instance().getContext());
        final boolean instanceExists = SdkContext.instanceExists(paper, platformContext);
        // First add standard buttons: 2 when an IB Key instance exists, 1 otherwise
        int buttons = instanceExists ? 2 : 1;

        // Reset on every call, so an action from an earlier refresh does not survive once the
        // instance or the permissions are gone.
        bankingAction = BankingAction.NO_BANKING;
        // Does it make sense to check banking options?
        if (instanceExists) {
            final boolean debitCardAllowed = Control.getInstance().getReadOnlyState().isIbKeyDebitCardEnabled(!paper, platformContext);
            final boolean directDebitAllowed = Control.getInstance().getReadOnlyState().isIbKeyDirectDebitEnabled(!paper, platformContext);
            final boolean depositCheckAllowed = Control.getInstance().getReadOnlyState().isIbKeyDepositCheckEnabled(!paper, platformContext);

            if (debitCardAllowed || directDebitAllowed || depositCheckAllowed) {
                // banking button
                buttons |= 4;

                // A single allowed option gets its own label and action. Any mix of two or more
                // falls to the last branch, which shows the general banking title and opens the
                // debit card flow, or direct debit when debit card is not allowed.
                if (debitCardAllowed && !directDebitAllowed && !depositCheckAllowed) {
                    bankingAction = BankingAction.DEBIT_CARD;
                    ((WelcomeFragment) getFragment()).setBankingText(R.string.AUTHORIZE_DEBIT_CARD);
                } else if (directDebitAllowed && !debitCardAllowed && !depositCheckAllowed) {
                    bankingAction = BankingAction.DIRECT_DEBIT;
                    ((WelcomeFragment) getFragment()).setBankingText(R.string.IBKEY_DIRECTDEBIT_TITLE);
                } else if (depositCheckAllowed && !debitCardAllowed && !directDebitAllowed) {
                    bankingAction = BankingAction.DEPOSIT_CHECK;
                    ((WelcomeFragment) getFragment()).setBankingText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE);
                } else {
                    bankingAction = debitCardAllowed ? BankingAction.DEBIT_CARD : BankingAction.DIRECT_DEBIT;
                    ((WelcomeFragment) getFragment()).setBankingText(R.string.IBKEY_DEBITCARD_BANKING_TITLE);
                }
            }
        }

        // Uses the flags from the last onResume, not freshly read values.
        if (hasUuidRecover || hasIbKeyRecover) {
            // recovery badge
            buttons |= 8;
        }

        Bundle arguments = getArguments();
        // A missing key reads as false, so the link buttons are considered.
        boolean fromTradingSession = arguments.getBoolean("atws.activity.image.FromTradingSession");
        if (!fromTradingSession) {
            // Non-release builds always show both links. Release builds show a link only when its
            // URL is non-empty, which matches openFirstLink and openSecondLink using the
            // configured URL only in release.
            if (!Control.isReleaseBuild() || AppLog.isNotEmpty(Links.firstLinkUrl)) {
                buttons |= 0x10;
            }

            if (!Control.isReleaseBuild() || AppLog.isNotEmpty(Links.secondLinkUrl)) {
                buttons |= 0x20;
            }
        }
        // trade button
        buttons |= 0x40;

        // This cast assumes a fragment is attached. The resume and broadcast paths check for null
        // before calling.
        WelcomeFragment frag = (WelcomeFragment) getFragment();
        frag.setButtonFlags(buttons);
    }

    private enum BankingAction {
        NO_BANKING, DEBIT_CARD, DIRECT_DEBIT, DEPOSIT_CHECK,
    }

    /**
     * Written only by updateButtons and read by onBankingClicked. It stays null until the
     * constructor's first updateButtons call.
     */
    private BankingAction bankingAction;
    /**
     * Kept so onDestroy can unregister the same instance that the constructor registered.
     */
    private BroadcastReceiver reportingReceiver;

    @Override
    public void openDebugActivity() {
        Context context = getActivity();
        context.startActivity(new Intent(context, IbKeyDebugActivity.class));
    }

    @Override
    protected void resumeUpdates() {
        // do nothing
    }

    @Override
    protected void pauseUpdates() {
        // do nothing
    }

    /**
     * Click on back button - close activity
     */
    @Override
    public void onBackClicked() {
        getActivity().onBackPressed();
    }

    /**
     * Click on register button - start activity with enabling user
     */
    @Override
    public void onRegisterClicked() {
        logger.log("WelcomeController.onRegisterClicked() m_ibKeyUuidRecover=" + hasUuidRecover + "; m_ibKeyRecover=" + hasIbKeyRecover);
        IbKeyActivity activity = getActivity();
        if (hasUuidRecover) {
            // The recovery activities receive true from the register button and false from the
            // badge. Only the register button falls back to enabling a new user.
            IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(activity, true);
        } else if (hasIbKeyRecover) {
            IbKeyRecoveryActivity.startIbKeyRecoveryActivity(activity, true);
        } else {
            activity.startActivity(new Intent(activity, IbKeyEnableUserActivity.class));
        }
    }

    @Override
    public void onRegisterBadgeClicked() {
        logger.log("WelcomeController.onRegisterBadgeClicked() m_ibKeyUuidRecover=" + hasUuidRecover + "; m_ibKeyRecover=" + hasIbKeyRecover);
        IbKeyActivity activity = getActivity();
        // The badge has no enable-user fallback. It opens IB Key recovery even when
        // hasIbKeyRecover is false, although the badge bit is set only when at least one flag is
        // true.
        if (hasUuidRecover) {
            IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(activity, false);
        } else {
            IbKeyRecoveryActivity.startIbKeyRecoveryActivity(activity, false);
        }
    }

    /**
     * Click on support button
     */
    @Override
    public void onSupportClicked() {
        IbKeySupport.openSupport(getActivity());
    }

    /**
     * User pressed "authorize debit card"/"authorize direct debit" button
     */
    @Override
    public void onBankingClicked() {
        IbKeyActivity activity = getActivity();

        switch (bankingAction) {
            case DEBIT_CARD:
                IbKeyCardPreAuthActivity.startCardPreAuthActivity(activity);
                break;

            case DIRECT_DEBIT:
                IbKeyDdActivity.startDirectDebitActivity(activity, 1);
                break;

            case DEPOSIT_CHECK:
                IbKeyCheckActivity.startDepositCheckActivity(activity);
                break;

            default:
                // NO_BANKING has ordinal 0, so a warning with 0 means banking was clicked when no
                // banking option was allowed at the last refresh.
                logger.warning("Banking button was clicked while bankingAction's ordinal is " + bankingAction.ordinal());
                break;
        }
    }

    @Override
    public void onTradeClicked() {
        logger.log("Welcome screen: Trade pressed");
        Bundle arguments = getArguments();
        boolean fromTradingSession = arguments.getBoolean("atws.activity.image.FromTradingSession");
        // Opened from a trading session, so Trade just returns to it.
        if (fromTradingSession) {
            getActivity().onBackPressed();
        } else {
            // The setting is written before the startup activity finishes and login starts, so the
            // stored flag is already set when login begins.
            PersistentSettings.instance.setStartLoginFromWelcome(true);
            StartupActivity.finishAndStartLoginActivity(getActivity());
        }
    }

    @Override
    public void openFirstLink() {
        // Release builds open the configured URL. Other builds use the sign-up helper even when no
        // URL is configured.
        if (Control.isReleaseBuild()) {
            ViewUtils.openUrl(Links.firstLinkUrl);
        } else {
            LinksUtils.openSignUpUrl();
        }
    }

    @Override
    public void openSecondLink() {
        // Same split as openFirstLink, using the second URL or the why-IB helper.
        if (Control.isReleaseBuild()) {
            ViewUtils.openUrl(Links.secondLinkUrl);
        } else {
            LinksUtils.openWhyIbUrl();
        }
    }
}
