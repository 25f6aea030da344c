/*
 * The shared base of the login form screens. It builds the form with a LoginActLogic, lets
 * subclasses fill the version label and the user name, and turns validated credentials into a
 * login on the app's LoginSubscription. Dialog creation and preparation go to the logic first, and
 * to the framework only when the logic returns no dialog.
 */
package atws.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.AppInstance;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.login.LoginActivity2;
import atws.shared.auth.token.CredentialsCallback;

import com.connection.auth2.AuthHandler;

import credentials.LoginCredentials;
import utils.AppLog;

/**
 * A login form screen: LoginActLogic drives the form, this screen turns the entered credentials
 * into a login of the LoginSubscription.
 */
public abstract class LoginAbstractActivity extends BaseActivity<LoginSubscription> implements LoginActivity2 {
    protected LoginActLogic m_logic;

    /**
     * Subclasses may swap in another layout. The layout must still contain the ids this class
     * looks up, such as login_root and the remember-me check box.
     */
    protected int contentLayoutId() {
        return R.layout.login;
    }

    /**
     * setVersion and initUsername do nothing here; subclasses fill them in. onCreateGuarded calls
     * both after the layout and logic exist.
     */
    protected void setVersion(CharSequence version) {
    }

    protected void initUsername() {
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(contentLayoutId());
        m_logic = new LoginActLogic(this);
        // The saved bundle is kept on the logic, so onResumeGuarded can later pass it on to the ad
        // handling.
        m_logic.setSavedBundle(savedInstanceState);
        try {
            // If the package version cannot be read, the failure is logged and the form still
            // opens, just without a version.
            setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            AppLog.err("LoginAbstractActivity: no version", e);
        }
        initUsername();
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // On resume the form's state is refreshed, then the ads are updated using the saved bundle
        // and the current intent.
        m_logic.refresh();
        m_logic.updateAdsVisibility(true, m_logic.getSavedBundle(), getIntent());
    }

    public TextView editUsername() {
        return (TextView) findViewById(R.id.edit_username);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isFullAccessLogin() {
        return false;
    }

    /** Read-only logins get a tinted background. */
    @Override
    public void applyBackgroundColorFilter(boolean readOnlyAccess) {
        // The tint is skipped when the layout has no login_root or the root has no background
        // drawable.
        View root = findViewById(R.id.login_root);
        if (root != null && root.getBackground() != null) {
            if (readOnlyAccess) {
                // The tint is red at alpha 80 of 255, drawn with SRC_ATOP over the background's
                // pixels; clearing the filter restores the plain background.
                root.getBackground().setColorFilter(Color.argb(80, 200, 0, 0), PorterDuff.Mode.SRC_ATOP);
            } else {
                root.getBackground().clearColorFilter();
            }
        }
    }

    @Override
    public void onPaidLoginClick(View view, AuthHandler handler) {
        validateUserCredentials(new CredentialsCallback(null, getSupportFragmentManager()) {
            @Override
            public void onCredentials(LoginCredentials credentials) {
                // Empty credentials, such as from a validation the user did not finish, start no
                // login.
                if (!LoginCredentials.isEmpty(credentials)) {
                    loginWith(credentials);
                }
            }
        });
    }

    protected void validateUserCredentials(CredentialsCallback callback) {
        m_logic.validateUserCredentials(callback);
    }

    /** Logs in with the credentials; "remember me" keeps a token for the next start. */
    protected void loginWith(LoginCredentials credentials) {
        CheckBox rememberMe = (CheckBox) findViewById(R.id.remeber_me_check_box);
        // Remember me counts only when the check box exists, is visible and is checked, so a
        // ticked box that is hidden keeps no token.
        credentials.setRememberMe(rememberMe != null && rememberMe.getVisibility() == View.VISIBLE && rememberMe.isChecked());
        AppLog.log("Login started for " + credentials, true);
        // Handing the credentials to the app's LoginSubscription is this class's only step toward
        // the login itself; the login's outcome is handled there.
        AppInstance.instance().getLoginSubscription().setCredentials(credentials);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Before onCreateGuarded, m_logic is null and the framework's dialog is used.
        Dialog dialog = m_logic != null ? m_logic.createDialog(id, args) : null;
        return dialog != null ? dialog : super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The framework prepares the dialog first, then the logic adjusts it for this id and its
        // arguments.
        super.onPrepareDialog(id, dialog, args);
        if (m_logic != null) {
            m_logic.prepareDialog(id, dialog, args);
        }
    }
}
