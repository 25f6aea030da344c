/*
 * A login screen variant for full access that reuses LoginAbstractActivity with its own layout, no
 * toolbar and no options menu, and prefills the app's current username. On a paid login it
 * validates the entered credentials and starts a login only when the username matches the current
 * user; otherwise it shows a mismatch dialog. After a login or a back press it calls
 * moveVideoTaskToFrontIfNeeded.
 */
package atws.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import utils.AppLog;

import atws.app.AppInstance;
import atws.app.R;
import atws.shared.auth.token.CredentialsCallback;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;

import com.connection.auth2.AuthHandler;

import app.control.Control;

import credentials.LoginCredentials;

public class FullAccessLoginActivity extends LoginAbstractActivity {

    @Override
    protected void setVersion(CharSequence version_) {
        TextView versionTextView = (TextView) findViewById(R.id.text_version);
        versionTextView.setText(version_);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState_) {
        super.onCreateGuarded(savedInstanceState_);

        /*
         * Hide the toolbar for FullAccess login
         */
        ((TwsToolbar) findViewById(R.id.twsToolbar0)).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public boolean isFullAccessLogin() {
        return true;
    }

    @Override
    public void onPaidLoginClick(View v_, AuthHandler saMode_) {
        // When access is not read-only, the activity finishes before credentials are requested,
        // and the callback below still handles them.
        boolean fromLogin = !Control.getInstance().getReadOnlyState().isReadOnlyAccess();
        if (fromLogin) finish();
        final CredentialsCallback callback = new CredentialsCallback(null, getSupportFragmentManager()) {
            @Override
            public void onCredentials(LoginCredentials creds_) {
                // Empty credentials are ignored, so nothing starts and no dialog is shown.
                if (!LoginCredentials.isEmpty(creds_)) {
                    // Comparing against the current username confines this screen to the user
                    // already in the app.
                    if (AppLog.matches(creds_.getUsername(), AppInstance.instance().getUsername())) {
                        startLogin(creds_);
                    } else {
                        // Id 44 is the mismatch dialog built in onCreateDialog.
                        showDialog(44, null);
                    }
                }
            }
        };

        super.validateUserCredentials(callback);
    }

    @Override
    protected void initUsername() {
        editUsername().setText(AppInstance.instance().getUsername());
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == 44) {
            // The OK listener does nothing, so the dialog only closes.
            return ViewUtils.alertBuilder(this).setMessage(R.string.ENTERED_USER_DOES_NOT_MATCH_CURRENT_USER).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog_, int which_) {
                }
            }).create();
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        moveVideoTaskToFrontIfNeeded();
    }

    private void startLogin(LoginCredentials creds_) {
        // The login starts first, then the screen closes, then the video task is moved to the
        // front if needed.
        AppInstance.instance().login(creds_);
        finish();
        moveVideoTaskToFrontIfNeeded();
    }

    @Override
    protected int contentLayoutId() {
        return R.layout.login_rtao;
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Asks the runtime for garbage collection once the base teardown has finished.
        System.gc();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
