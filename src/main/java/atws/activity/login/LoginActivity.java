package atws.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import atws.app.AppInstance;
import atws.app.R;
import atws.shared.activity.launcher.LauncherUtils;
import atws.shared.activity.login.LanguageManager;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.login.SelectAuthDialog;
import atws.shared.persistent.PersistentSettings;

import com.connection.auth2.AuthProcessor;
import com.ib.auth.SecondFactorType;

import utils.AppLog;

/**
 * The login screen: user name and password, paper or live, remember me; a remembered token logs
 * in at once after the user unlocks it (LoginActLogic.tryAutoLogin).
 */
public class LoginActivity extends LoginAbstractActivity {
    private static final int MENU_LANGUAGE = 1;
    private LanguageManager.LanguageDialog m_languageDialog;

    @Override
    protected void setVersion(CharSequence version) {
        TextView versionView = (TextView) findViewById(R.id.text_version);
        if (versionView != null) {
            versionView.setText(version);
        }
    }

    /** Save Username: the user of the last login. */
    @Override
    protected void initUsername() {
        if (PersistentSettings.instance.isRememberUser()) {
            editUsername().setText(PersistentSettings.instance.getSavedUsername());
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (savedInstanceState == null) {
            showLogoutMessage(getIntent());
        }
    }

    @Override
    protected void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        showLogoutMessage(intent);
    }

    /**
     * A logout with a reason opens this screen with LoginSubscription's message intent riding along
     * (AutoLogout.launchLogin): its message is shown once.
     */
    private void showLogoutMessage(Intent intent) {
        Intent start = intent.getParcelableExtra("atws.activity.login.startIntent");
        Intent source = start != null ? start : intent;
        String message = source.getStringExtra("atws.login.message");
        if (AppLog.isNotEmpty(message)) {
            intent.removeExtra("atws.activity.login.startIntent");
            intent.removeExtra("atws.login.message");
            String title = source.getStringExtra("atws.login.message.title");
            boolean error = source.getBooleanExtra("atws.login.message.error", false);
            new AlertDialog.Builder(this).setTitle(title != null ? title : getString(error ? R.string.ERROR : R.string.LOG_IN))
                    .setMessage(message).setPositiveButton(R.string.OK, null).show();
        }
    }

    /**
     * The form shows: the trading mode it offers, the free trial's prompt, an automatic login (the
     * remembered user's, once per opening), and what the last session's end left to tell.
     */
    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        m_logic.applyTradingMode();
        m_logic.showFreeTrialPrompt();
        if (LoginActLogic.tryAutoLogin(m_logic.getSavedBundle(), true, getIntent())) {
            getIntent().removeExtra("atws.paid.auto.login");
            getIntent().removeExtra(LauncherUtils.AUTO_LOGIN_EXTRA);
        }
        AppInstance.instance().getLoginSubscription().showPendingError();
    }

    /** The demo account's mail state arrived: the form shows it. */
    public void onDemoEmailStateUpdated() {
        m_logic.updateNewAccountUi();
    }

    /** A refused login leaves the user name and clears the password unless it is remembered. */
    public void clearPasswordIfNeeded() {
        if (!PersistentSettings.instance.isRememberPassword()) {
            TextView password = (TextView) findViewById(R.id.edit_password);
            if (password != null) {
                password.setText("");
            }
        }
    }

    /** The header shows three dots that open the screen's menu: a device without a menu key shows it too. */
    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_3dot;
    }

    /** The header's three dots: the screen's menu (Language), chosen as from the options menu. */
    @Override
    public void onPageConfigMenuClick(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        onCreateOptionsMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popup.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_LANGUAGE, Menu.NONE, R.string.LANGUAGE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_LANGUAGE) {
            m_languageDialog = LanguageManager.createLanguageDialog(this);
            m_languageDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == 126 && args != null) {
            // the user picks another second-factor device, or read-only access
            return new SelectAuthDialog(new SelectAuthDialog.SelectAuthListener() {
                @Override
                public void onSkip() {
                    AppInstance.instance().getLoginSubscription().onB2fRo();
                }

                @Override
                public void onSelect(SecondFactorType item) {
                    AppInstance.instance().getLoginSubscription().submitAuthResponse(item.getId());
                }

                @Override
                public void onCancel() {
                    AuthProcessor p = AppInstance.instance().getLoginSubscription().getAuthProcessor();
                    if (p != null) {
                        AppInstance.instance().getLoginSubscription().getLoginStateProvider().cancelLogin();
                    }
                }

                @Override
                public Context getContext() {
                    return LoginActivity.this;
                }
            }, args);
        }
        return super.onCreateDialog(id, args);
    }
}
