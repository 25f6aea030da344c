/*
 * A second-factor authentication screen used during login. onCreate reads the authentication type
 * from the intent extras, chooses which views to hide and show and which layout to inflate, and
 * then hands those choices to AuthLogic, which drives the challenge, the code submission and the
 * dialogs. The activity acts as AuthLogic's host: it supplies view ids, the auth processor from
 * the login subscription, and callbacks that forward codes or close the screen. An IB Key response
 * arrives as a data URI, either at creation or through onNewIntent, and goes to DsaAuthUtil before
 * the screen finishes.
 */
package atws.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import utils.AppLog;
import utils.DebugLogger;

import atws.activity.base.BaseActivity;
import atws.activity.ibkey.enableuser.IbKeySecondAuthHelpActivity;
import atws.app.AppInstance;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.shared.activity.base.ActivityBase;
import atws.shared.auth.AuthLogic;
import atws.shared.auth.DsaAuthUtil;
import com.ib.session.StudyGroup;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.TwsToolbar;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.SdsaAuthProcessor;

import app.control.Control;

public class AuthActivity extends BaseActivity<LoginSubscription> implements AuthenticatingActivity, AuthLogic.AuthLogicHost, StudyGroup {

    /**
     * Each HIDE_IN array lists the views of the layout that its authentication type does not use,
     * and AuthLogic receives the chosen array.
     */
    private static final int[] HIDE_IN_BINGO = {
            R.id.sdsa,
            R.id.text_temp_sec_code,
            R.id.text_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };

    private static final int[] HIDE_IN_TEMPORARY = {
            R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_challenge,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };

    private static final int[] HIDE_IN_ALPINE = {
            R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.text_challenge,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };

    private static final int[] HIDE_IN_PLATINUM = {
            R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };

    /**
     * IB Key with sDSA hides code entry and submit; SHOW_IN_SDSA then adds the cancel button.
     */
    private static final int[] HIDE_IN_SDSA = {
            R.id.edit_auth_code,
            R.id.text_challenge,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_submit,
            R.id.button_req_new_security_code
    };

    private static final int[] SHOW_IN_SDSA = {
            R.id.button_cancel
    };

    private static final int[] SHOW_NO_SDSA = {
            R.id.no_dsa_message
    };

    private static final int[] SHOW_OTP_ALTERNATIVE_DELIVERY = {
            R.id.button_req_new_security_code
    };

    /**
     * The default for both arrays, so an authentication type without a switch case hides and shows
     * nothing.
     */
    private static final int[] NONE = new int[0];

    /**
     * Ensures doOnePass runs once, on the first resume of a fresh start only.
     */
    private boolean m_initialState = true;
    /**
     * Read from an extra that defaults to true; it chooses between cancelling the login and
     * returning to the landing screen in onBackPressed.
     */
    private boolean m_cancelAuthOnBack;

    private AuthLogic m_logic;
    private View m_contentView;

    private static final DebugLogger LOG = new DebugLogger("AuthActivity: ");

    @Override
    public boolean fromLoginActivity() {
        // Reports AuthLogic's read-only flag rather than the fromLogin extra; onBackPressed
        // negates it for logout.
        return m_logic.isReadOnly();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState_) {
        // Returning here leaves m_logic null, which is why several later methods check it for
        // null.
        if (finishIfAlreadyAuthenticated()) return;

        Intent intent = getIntent();
        final Uri uri = intent.getData();
        if (uri != null) { // this is response from IB Key(sDSA) 
            LOG.log("AuthActivity invoked with URI - this is response from IB Key(sDSA)");
            // A response URI is handed over and the screen closes without ever building its views.
            DsaAuthUtil.handleResponse(uri, this);
            finish();
            return;
        }
        Bundle args = intent.getExtras();
        final boolean isFromLoginActivity = args.getBoolean("atws.form.login.fromLogin");
        m_cancelAuthOnBack = args.getBoolean("atws.form.login.cancelAuthOnBack", true);
        int authType = args.getInt("atws.form.login.authenticationType");
        int[] hideIds = NONE;
        int[] showIds = NONE;

        boolean isDsa = false;
        // Types 3, 7 and 8 share HIDE_IN_ALPINE, and only 8 also shows the request-new-code
        // button; any value outside the cases keeps NONE for both arrays.
        switch (authType) {
            case 3:
                hideIds = HIDE_IN_ALPINE;
                break;
            case 2:
                hideIds = HIDE_IN_TEMPORARY;
                break;
            case 1: // BINGO
                hideIds = HIDE_IN_BINGO;
                break;
            case 4: //IB Key (sDSA) primary type 
                // The cast is unconditional for type 4, so the processor must be an
                // SdsaAuthProcessor here.
                isDsa = DsaAuthUtil.isDsaSubType((SdsaAuthProcessor) authProcessor());

                boolean sdsaAvailable = isDsa && AuthLogic.getDsaType(authProcessor()).isAvailable();
                LOG.log("  isDsaSubType=" + isDsa + "; sdsaAvailable=" + sdsaAvailable, true);
                // For example, sDSA that is available gives HIDE_IN_SDSA with SHOW_IN_SDSA; sDSA
                // that is unavailable gives HIDE_IN_PLATINUM with the no-DSA message; non-sDSA
                // gives HIDE_IN_PLATINUM and shows nothing extra.
                if (isDsa && sdsaAvailable) {
                    hideIds = HIDE_IN_SDSA;
                } else {
                    hideIds = HIDE_IN_PLATINUM;
                }
                if (isDsa) {
                    showIds = sdsaAvailable ? SHOW_IN_SDSA : SHOW_NO_SDSA;
                }
                break;
            case 7:
                hideIds = HIDE_IN_ALPINE;
                break;
            case 8:
                hideIds = HIDE_IN_ALPINE;
                showIds = SHOW_OTP_ALTERNATIVE_DELIVERY;
                break;
        }

        // A final copy so the click handler and the Runnable below can capture the flag.
        final boolean dsa = isDsa;
        m_contentView = inflate(dsa ? R.layout.auth_login_dsa : R.layout.auth_login);
        setContentView(contentView());
        TwsToolbar toolbar = getTwsToolbar();
        // The toolbar's navigation icon goes through onBackPressed, so it cancels the login or
        // returns to the landing screen exactly as the back key does.
        toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        final Runnable onInfoClick = new Runnable() {
            @Override
            public void run() {
                if (dsa) {
                    Intent intent = new Intent(AuthActivity.this, IbKeySecondAuthHelpActivity.class);
                    startActivity(intent);
                } else {
                    // Dialog 85 is built through onCreateDialog, which asks AuthLogic first.
                    showDialog(85);
                }
            }
        };

        // The saved bundle is passed in so AuthLogic can restore what saveState stored.
        m_logic = new AuthLogic(this, savedInstanceState_, hideIds, showIds, authType, isDsa, isFromLoginActivity, onInfoClick);
        final boolean onDemand = args.getBoolean("show.dsa.ads", false);
        if (onDemand) {
            m_logic.setupAds(intent);
        }


        boolean reduceBingoDescription = args.getBoolean("reduce.bingo.description", false);
        m_logic.updateVisibility(reduceBingoDescription, isDsa);

        // A recreated activity skips doOnePass on its first resume.
        if (savedInstanceState_ != null) {
            m_initialState = false;
        }
        m_logic.setChangeDeviceVisible(args.getBoolean("atws.auth.second_factor.change_device", false));

        // Bingo (type 1) gets no hint, but it does get the single-option title below; for example,
        // type 1 gives no hint and the ENTER_SECURITY_CODE title.
        boolean showHint =
                authType == 2
                        || authType == 3
                        || AuthLogic.isSecondaryType(authType)
                        || authType == 4;
        m_logic.updateHint(showHint, isDsa);
        boolean useSingleOptionString = authType == 2 || authType == 3 ||
                AuthLogic.isSecondaryType(authType) ||
                authType == 4 || authType == 1;
        // A DSA layout always uses the IB Key title; otherwise any type outside the single-option
        // set falls to CARD_VALUES.
        String title = ResourceStrings.getString(dsa ? R.string.IBKEY_LANDING_TWO_FACTOR_TITLE : (useSingleOptionString ? R.string.ENTER_SECURITY_CODE : R.string.CARD_VALUES));
        ((TextView) toolbar.getTitleView()).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        toolbar.setTitleText(title);

        if (!dsa) {
            // Only the non-DSA layout is touched here, and the waiting note appears only for
            // secondary types.
            m_logic.getTextChallengeView(R.id.waiting_note).setVisibility(AuthLogic.isSecondaryType(authType) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Checked again on every resume, so if authentication has passed meanwhile the screen
        // closes instead of running a pass.
        if (finishIfAlreadyAuthenticated()) return;

        // Runs doOnePass at most once per fresh start, and clears the flag afterwards.
        if (m_initialState && m_logic != null) {
            m_logic.doOnePass();
            m_initialState = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (m_logic != null) {
            // AuthLogic gets the first chance to build the dialog; a null result falls through to
            // the base activity.
            Dialog dialog = m_logic.createDialog(id);
            if (dialog != null) return dialog;
        }
        return super.onCreateDialog(id);
    }

    private boolean finishIfAlreadyAuthenticated() {
        // A true result makes both callers return at once.
        return AuthLogic.abortIfPassed(authProcessor(), this);
    }

    @Override
    protected void onNewIntentGuarded(Intent intent) {
        Uri uri = intent.getData();
        LOG.log("AuthActivity.onNewIntent() intent=" + intent + "; data=" + uri);
        // The same hand-over as in onCreate; an intent without data is only logged.
        if (uri != null) {
            DsaAuthUtil.handleResponse(uri, this);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState_) {
        m_logic.saveState(outState_);
    }

    public void initChallenge() {
        if (m_logic != null) {
            m_logic.refreshChallenge();
        }
    }

    @Override
    public int textChallengeViewId() {
        return R.id.text_challenge;
    }

    @Override
    public int imageChallengeViewId() {
        return R.id.image_challenge;
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }

    @Override
    public int editAuthCodeViewId() {
        return R.id.edit_auth_code;
    }

    @Override
    public int editAuthCode2ViewId() {
        return R.id.edit_auth_code_2;
    }

    public void authenticationError(boolean resetSecurityNum_) {
        // Only a reset of the security number closes the screen; any other error leaves it open.
        if (resetSecurityNum_) finish();
    }

    @Override
    public boolean onKeyDown(int keyCode_, KeyEvent msg_) {
        if (keyCode_ == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode_, msg_);
    }

    public void onSubmitClick(View view) {
        m_logic.submitCode();
    }

    public void onCancelClick(View v) {
        AppLog.debug("onCancelClick()");
        onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // A second call while finishing only logs an error.
        if (!isFinishing()) {
            if (m_cancelAuthOnBack && m_logic != null) {
                // The cancel branch also needs m_logic; when it is null and cancelling is on,
                // neither branch runs and only super.onBackPressed is called.
                ActivityBase.LoginState loginState = AppInstance.instance().getLoginSubscription().getLoginState();
                if (loginState != null) {
                    loginState.cancelLogin();
                } else {
                    AppLog.error("Current login state is null in AuthActivity/onBackPressed().");
                }
                // Logout receives the negated read-only flag from fromLoginActivity.
                AuthLogic.logout(!fromLoginActivity());
            } else if (!m_cancelAuthOnBack) {
                // back to the landing screen, which came first: its state comes again (from the worker thread), and with it
                // its choices; this screen's state goes at once, so the landing, which may resume first, does not open it again
                AppInstance.instance().getLoginSubscription().setState(null);
                AppInstance.instance().getLoginSubscription().startLanding();
            }
            super.onBackPressed();
        } else {
            AppLog.error("onBackPressed called when AuthActivity already finishing. Ignore it.");
        }
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public AuthProcessor authProcessor() {
        // Looked up on each call rather than cached, so it always reflects the login
        // subscription's current processor.
        return AppInstance.instance().getLoginSubscription().getAuthProcessor();
    }

    @Override
    public void onAuthCodeSubmit(String authCode) {
        AppInstance.instance().getLoginSubscription().submitAuthResponse(authCode);
    }

    @Override
    public void onB2fRoClick() {
        AppInstance.instance().getLoginSubscription().onB2fRo();
    }

    @Override
    public void onChangeDevice() {
        // The screen finishes before the device change starts.
        finish();
        Control.getInstance().changeDevice();
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_auth;
    }
}
