/*
 * Dialog that collects a demo login email and, depending on the mode, a password and its
 * confirmation, plus a yes/no choice for GDPR email. A DemoUserMode drives which views, title and
 * subtitle updateLayoutForMode() shows. When a demo user is already stored in ColumnDataStore, the
 * dialog shows that saved email with a Change button; otherwise it falls back to the mode tied to
 * the LoginType from the arguments. The constructor must run initFromArguments() so loginType is
 * set before loadSavedUser() reads it. On a valid submit, a ServerConfig goes to the host and the
 * dialog closes.
 */
package atws.shared.activity.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import atws.shared.R;
import atws.shared.app.ActivityDialog;
import atws.shared.persistent.ColumnDataStore;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import config.ServerConfig;

import utils.AppLog;

/**
 * Button listeners are attached only from show(), because the dialog's buttons are fetched with
 * getButton() only after super.show().
 */
public class DemoMailDialog extends ActivityDialog {
    private final DemoMailHost host;
    private final TextView titleView;
    private final TextView subtitleView;

    private final EditText emailField;
    private final TextView savedMailView;
    private final Button changeButton;

    private final View demoPwdView;
    private final EditText passwordField;
    private final EditText confirmPasswordField;
    private final CheckBox rememberMeBox;

    private final TextView gdprInfoView;
    private final RadioGroup gdprEmailButtons;

    private final int defaultTextColor;
    private final int errorColor;
    private final int secondaryColor;
    /**
     * Set when the arguments carry a fixed email; it keeps the email field disabled and hides the
     * subtitle.
     */
    private boolean emailLocked=false;
    /**
     * True while no GDPR option is checked after a check has run; it colours the info text red and
     * is kept across state saves.
     */
    private boolean gdprAlertShown=false;

    /**
     * Stored demo account; read in SAVED_USER mode for the email and the preselected GDPR option.
     */
    private ServerConfig savedAccount;

    private LoginType loginType;

    private DemoUserMode userMode = DemoUserMode.SAVED_USER;

    /**
     * Each login type names the input mode used when no saved user exists; none of them maps to
     * SAVED_USER.
     */
    public enum LoginType {
        EMAIL_ONLY(DemoUserMode.ADD_NEW_EMAIL_ONLY),
        EMAIL_AND_PWD(DemoUserMode.PWD_LOGIN),
        EMAIL_AND_PWD_CONFIRM(DemoUserMode.CONFIRM_PWD);

        final DemoUserMode userMode;

        DemoUserMode getUserMode() {
            return userMode;
        }

        LoginType(DemoUserMode userMode) {
            this.userMode = userMode;
        }
    }

    private enum DemoUserMode {
        SAVED_USER,
        ADD_NEW_EMAIL_ONLY,
        PWD_LOGIN,
        CONFIRM_PWD;

        boolean isNotSavedUser() {
            return this != SAVED_USER;
        }

        boolean requiresPassword() {
            return this == PWD_LOGIN || this == CONFIRM_PWD;
        }
    }

    public DemoMailDialog(DemoMailHost host, Bundle args) {
        super(host.getActivityContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.demo_mail_popup_content, null);
        setView(dialogView);

        View dialogTitleView = LayoutInflater.from(getContext()).inflate(R.layout.app_compat_dialog_title, null);
        setCustomTitle(dialogTitleView);

        titleView = dialogTitleView.findViewById(R.id.title);
        subtitleView = dialogTitleView.findViewById(R.id.subtitle);

        defaultTextColor = ViewUtils.resolveColor(getContext(), android.R.attr.textColor);

        this.host = host;
        errorColor = ViewUtils.resolveColor(getContext(),  R.color.common_red_100);
        secondaryColor = ViewUtils.resolveColor(getContext(),  R.color.secondary_text);

        emailField = dialogView.findViewById(R.id.mail);
        savedMailView = dialogView.findViewById(R.id.saved_mail);

        changeButton = dialogView.findViewById(R.id.change_button);
        // Forgets the stored demo user and GDPR choice, then switches to the login type's entry
        // mode so a new email can be typed.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailField.setText("");
                savedMailView.setText("");
                ColumnDataStore.instance().setDemoUser((ServerConfig) null);
                clearGdprChoice();

                userMode = getDefaultUserMode();
                resetView();
            }
        });

        demoPwdView = dialogView.findViewById(R.id.demo_pwd_view);

        passwordField = dialogView.findViewById(R.id.password);
        confirmPasswordField = dialogView.findViewById(R.id.confirm_password);
        rememberMeBox = dialogView.findViewById(R.id.remember_me);
        // The checkbox writes straight to PersistentSettings on every change, so its state is kept
        // without waiting for a submit.
        rememberMeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PersistentSettings.instance.setRememberMe(rememberMeBox.isChecked());
            }
        });
        rememberMeBox.setChecked(PersistentSettings.instance.isRememberMe());

        gdprInfoView = dialogView.findViewById(R.id.gdpr_info_text);
        gdprEmailButtons = dialogView.findViewById(R.id.gdpr_email_buttons);

        // The keyboard action submits only from the last visible field of the current login type;
        // on earlier fields it does nothing here.
        ViewUtils.setEditorAction(host.getActivityContext(), emailField, new Runnable() {
            @Override
            public void run() {
                if (loginType == LoginType.EMAIL_ONLY) {
                    onConfirm();
                }
            }
        });

        ViewUtils.setEditorAction(host.getActivityContext(), passwordField, new Runnable() {
            @Override
            public void run() {
                if (loginType == LoginType.EMAIL_AND_PWD) {
                    onConfirm();
                }
            }
        });

        ViewUtils.setEditorAction(host.getActivityContext(), confirmPasswordField, new Runnable() {
            @Override
            public void run() {
                if (loginType == LoginType.EMAIL_AND_PWD_CONFIRM) {
                    onConfirm();
                }
            }
        });

        gdprEmailButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateGdprSelection();
            }
        });

        // Placeholder text and null listeners only make the buttons exist; the real text and click
        // handlers come from updateLayoutForMode().
        setButton(DialogInterface.BUTTON_POSITIVE, " ", (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, " ", (DialogInterface.OnClickListener) null);

        initFromArguments(args);
    }

    private void onCancel() {
        dismiss();
    }

    private void submit() {
        String email = null;
        // In SAVED_USER mode the email comes from the read-only saved view, not from the editable
        // field.
        if (userMode.isNotSavedUser()) {
            email = emailField.getText().toString().trim();
        } else {
            email = savedMailView.getText().toString().trim();
        }
        String pwd = null;
        // The password stays null unless the shown mode needs one. The empty-password check
        // below relies on that.
        if (userMode.requiresPassword()) {
            pwd = passwordField.getText().toString().trim();
        }
        String confirmPwd = null;
        if (userMode == DemoUserMode.CONFIRM_PWD) {
            confirmPwd = confirmPasswordField.getText().toString().trim();
        }

        if (AppLog.isEmpty(email)) {
            Toast.makeText(host.getActivityContext(), R.string.PLEASE_ENTER_MAIL, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!LoginActLogic.isValidEmail(email)) {
            Toast.makeText(host.getActivityContext(), R.string.PLEASE_ENTER_VALID_MAIL, Toast.LENGTH_SHORT).show();
            return;
        }

        // Checks run in order: email present, email valid, password present, confirmation matches,
        // GDPR chosen; the first failure shows a toast and returns without dismissing.
        if (AppLog.isEmpty(pwd) && userMode.requiresPassword()) {
            Toast.makeText(host.getActivityContext(), R.string.ENTER_PASSWORD, Toast.LENGTH_SHORT).show();
            return;
        }

        // confirmPwd is non-null only in CONFIRM_PWD mode, so the match check runs only there.
        if (confirmPwd != null && !AppLog.areEqual(confirmPwd, pwd)) {
            Toast.makeText(host.getActivityContext(), R.string.PASSWORD_DOES_NOT_MATCH_CONFIRM_PASSWORD, Toast.LENGTH_SHORT).show();
            return;
        }

        // updateGdprSelection() also repaints the info text red when nothing is checked, which
        // flags the missing choice.
        if (!updateGdprSelection()) {
            Toast.makeText(getContext(), R.string.PLEASE_SELECT_YES_OR_NO, Toast.LENGTH_SHORT).show();
            return;
        }

        // By this point the GDPR check has passed, so getGdprChoice() yields TRUE or FALSE, never
        // null; pwd stays null in email-only and saved-user modes.
        final ServerConfig server = new ServerConfig(email, pwd, getGdprChoice());

        host.onCredentialsEntered(server);

        dismiss();
    }

    private int getDialogWidth() {
        final int maxWidth = ResourceStrings.getDimensionPixelSize(R.dimen.max_demo_mail_popup_width);
        // Takes 98% of the screen width, capped by a dimension resource; e.g. a 1080px screen
        // gives (int)1058.4 = 1058, unless the cap is smaller.
        return Math.min((int) (ViewUtils.getScreenWidth(getContext()) * 0.98), maxWidth);
    }

    private static final String ADD_USER_MODE_KEY = "ADD_USER_MODE";
    private static final String GDPR_ALERT_KEY = "GDPR_ALERT";

    @Override public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();

        // Stores the mode as its ordinal, so the DemoUserMode constant order must stay stable for
        // restores to map back correctly.
        bundle.putInt(ADD_USER_MODE_KEY, userMode.ordinal());
        bundle.putBoolean(GDPR_ALERT_KEY, gdprAlertShown);

        return bundle;
    }

    @Override public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        if (bundle != null) {
            // -1 marks a bundle without a saved mode; the layout is then left as it is.
            int ordinal = bundle.getInt(ADD_USER_MODE_KEY, -1);
            if (ordinal != -1) {
                userMode = DemoUserMode.values()[ordinal];
                resetView();
            }
            gdprAlertShown = bundle.getBoolean(GDPR_ALERT_KEY);
            gdprInfoView.setTextColor(gdprAlertShown ? errorColor : secondaryColor);
        }
    }

    /**
     * Reloads the stored user after every confirm attempt, whether or not submit() passed, and
     * redraws the layout for the resulting mode.
     */
    private void onConfirm() {
        submit();
        loadSavedUser();
    }

    private DemoUserMode getDefaultUserMode() {
        return this.loginType.getUserMode();
    }

    private void resetView() {
        updateLayoutForMode(false);
    }

    /**
     * attachListeners is true only from show(); calls made earlier skip listener setup and rely on
     * the null checks below for the buttons.
     */
    private void updateLayoutForMode(boolean attachListeners) {
        if (userMode.isNotSavedUser()) {
            demoPwdView.setVisibility(userMode == DemoUserMode.ADD_NEW_EMAIL_ONLY ? View.GONE : View.VISIBLE);
            confirmPasswordField.setVisibility(userMode == DemoUserMode.CONFIRM_PWD ? View.VISIBLE : View.GONE);
            // Links keyboard focus from email to password to confirmation, using each next field's
            // own visibility flag; NO_ID ends the chain.
            emailField.setNextFocusDownId(passwordField.getVisibility() == View.VISIBLE ? passwordField.getId() : View.NO_ID);
            passwordField.setNextFocusDownId(confirmPasswordField.getVisibility() == View.VISIBLE ? confirmPasswordField.getId() : View.NO_ID);
            rememberMeBox.setVisibility(View.VISIBLE);
            rememberMeBox.setChecked(PersistentSettings.instance.isRememberMe());
            // Email stays read-only when confirming a password or when it was locked by the
            // arguments.
            emailField.setEnabled(userMode != DemoUserMode.CONFIRM_PWD && !emailLocked);
        } else {
            demoPwdView.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
            rememberMeBox.setVisibility(View.GONE);
        }
        ViewUtils.setVisible(emailField, userMode.isNotSavedUser());
        ViewUtils.setVisible(savedMailView, !userMode.isNotSavedUser());
        ViewUtils.setVisible(changeButton, !userMode.isNotSavedUser());

        if (!userMode.isNotSavedUser()) {
            // Saved-user mode has no text input, so the keyboard is hidden against the email
            // field's window token.
            ViewUtils.hideKeyboard(host.getActivityContext(), emailField.getWindowToken());
        }

        final Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negativeButton = getButton(DialogInterface.BUTTON_NEGATIVE);
        if (attachListeners) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel();
                }
            });

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onConfirm();
                }
            });
        }

        if (negativeButton != null) {
            negativeButton.setTextColor(defaultTextColor);
            negativeButton.setText(ResourceStrings.getString(R.string.CANCEL));
            negativeButton.invalidate();
        }
        if (positiveButton != null) {
            positiveButton.setText(ResourceStrings.getString(R.string.TRY_DEMO));
            positiveButton.invalidate();
        }

        String title="";
        String subTitle="";
        if (userMode.isNotSavedUser()) {
            title = ResourceStrings.getString(R.string.ENTER_EMAIL);
            subTitle = ResourceStrings.getString(R.string.ENTER_YOUR_EMAIL_DEMO_HINT);
            if (userMode == DemoUserMode.CONFIRM_PWD) {
                title = ResourceStrings.getString(R.string.CONFIRM_PASSWORD);
                subTitle = ResourceStrings.getString(R.string.CONFIRM_DEMO_PASSWORD_HINT);
            } else if (userMode == DemoUserMode.PWD_LOGIN) {
                title = ResourceStrings.getString(R.string.ENTER_EMAIL_AND_PASSWORD);
                subTitle = ResourceStrings.getString(R.string.ENTER_YOUR_EMAIL_AND_PWD_DEMO_HINT);
            }
        } else {
            title = ResourceStrings.getString(R.string.RETURN_TO_THE_DEMO);
            subTitle = "";
            // Fills the saved email and preselects the saved GDPR option; this branch needs
            // savedAccount to be set.
            savedMailView.setText(savedAccount.getEmail());
            gdprEmailButtons.check(savedAccount.isGdprEmailAllowed() ? R.id.gdpr_email_allow : R.id.gdpr_email_deny);
        }

        titleView.setText(title);
        subtitleView.setText(subTitle);
        // The subtitle shows only when there is subtitle text and the email is not locked; the
        // saved-user branch sets an empty subtitle, so it is hidden there.
        subtitleView.setVisibility(!AppLog.isNotEmpty(subTitle) || emailLocked ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears any GDPR option and resets the alert flag, so the info text returns to the secondary
     * colour.
     */
    private void clearGdprChoice() {
        gdprEmailButtons.clearCheck();

        gdprAlertShown = false;
        gdprInfoView.setTextColor(this.gdprAlertShown ? this.errorColor : this.secondaryColor);
    }

    /**
     * Returns TRUE for allow, FALSE for deny, or null when neither is checked; as a side effect it
     * refreshes the alert colour.
     */
    private Boolean getGdprChoice() {
        if (updateGdprSelection()) {
            return gdprEmailButtons.getCheckedRadioButtonId() == R.id.gdpr_email_allow;
        } else {
            return null;
        }
    }

    /**
     * Counts only the two known radio ids as a choice; the alert flag and the text colour always
     * follow the result.
     */
    private boolean updateGdprSelection() {
        final boolean checked = gdprEmailButtons.getCheckedRadioButtonId() == R.id.gdpr_email_allow || gdprEmailButtons.getCheckedRadioButtonId() == R.id.gdpr_email_deny;

        this.gdprAlertShown = !checked;
        this.gdprInfoView.setTextColor(this.gdprAlertShown ? this.errorColor : this.secondaryColor);

        return checked;
    }

    @Override
    public void show() {
        Window window = getWindow();
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        // Anchors the window to the bottom end with a slide-up animation; the width must be set
        // before super.show() applies the attributes.
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        layoutParams.width = getDialogWidth();
        layoutParams.windowAnimations = R.style.SlideFromBottomAnimation;
        window.setAttributes(layoutParams);
        super.show();

        // Runs after super.show() so the dialog buttons exist for listener wiring.
        updateLayoutForMode(true);
    }

    private void loadSavedUser() {
        final ColumnDataStore ds = ColumnDataStore.instance();
        // With no stored user the mode falls back to the login type's default; with one, the
        // current mode is kept.
        savedAccount = ds.getDemoUser();
        if (savedAccount == null) {
            userMode = getDefaultUserMode();
        }
        resetView();
    }

    public void initFromArguments(Bundle args) {
        if (args != null) {
            // The login type key is read without a default, so callers must always include it when
            // args are given.
            this.loginType = LoginType.valueOf(args.getString("atws.demo.user.email.login.type"));
            final String mail = args.getString("atws.demo.user.email");
            // A supplied email forces email-only entry with that address locked and both title
            // lines hidden; without one, the dialog starts in saved-user mode, and loadSavedUser()
            // may then change that.
            if (mail != null) {
                emailLocked = true;
                userMode = DemoUserMode.ADD_NEW_EMAIL_ONLY;
                titleView.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
            } else {
                emailLocked = false;
                userMode = DemoUserMode.SAVED_USER;
                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.VISIBLE);
            }
            emailField.setText(mail == null ? "" : mail);
            savedMailView.setText("");
            passwordField.setText("");
        }

        // Runs even when args is null; it relies on loginType already being set in that case.
        loadSavedUser();
        // Starts every init with no GDPR option checked; in saved-user mode, the next layout pass
        // checks the saved option again.
        clearGdprChoice();
    }
}
