/*
 * Builds the challenge screen's controller from the launching intent and supplies the screen's
 * theme, title bar and overflow menu. createController checks the extras in order: a seamless-auth
 * URL wins, then a challenge string, and only when neither is present is the contact-us-PIN flag
 * read. The four-argument overload then builds the controller, so subclasses can swap the
 * controller class without repeating the intent parsing. The overflow menu's theme entry opens
 * dialog 133, which stores the chosen theme, applies it and recreates the activity.
 */
package atws.activity.ibkey.challenge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import utils.AppLog;

import atws.activity.config.ConfigLogic;
import atws.activity.ibkey.IbKeyActivity;
import atws.app.R;
import atws.shared.activity.config.ConfigItem;
import atws.shared.diagnostics.DiagnosticsHelper;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * IbKey service Challenge activity.
 */
public class IbKeyChallengeActivity extends IbKeyActivity<IbKeyChallengeController> {

    @Override
    protected IbKeyChallengeController createController(Bundle bundle, IbKeyActivity activity, int fragmentContainerResId) {
        Intent intent = getIntent();
        String seamlessAuthUrl = intent.getStringExtra("atws.auth.seamless.auth_url");
        AppLog.log("IbKeyChallengeActivity.initController() seamlessAuthUrl=" + seamlessAuthUrl);
        ChallengeParams params;
        if (AppLog.isNotNull(seamlessAuthUrl)) {
            // When the extra is missing, the notification time falls back to the current
            // wall-clock time, so the request counts as just delivered.
            long notificationTime = intent.getLongExtra("atws.auth.seamless.notification_time", System.currentTimeMillis());
            // A seamless request carries no challenge string, so the challenge is null and only
            // the URL and the time are set.
            params = new ChallengeParams(null).setSeamlessAuthUrl(seamlessAuthUrl).setNotificationTime(notificationTime);
        } else {
            String challenge = intent.getStringExtra("atws.auth.challenge");
            if (AppLog.isNotNull(challenge)) {
                // The verifier, read-only and multiple-second-factor extras are read only when a
                // challenge string is present; a missing boolean defaults to false.
                params = new ChallengeParams(challenge)
                        .setVerifier(intent.getStringExtra("atws.auth.verifier"))
                        .setReadOnly(intent.getBooleanExtra("atws.form.login.ro", false))
                        .setMultipleSecondFactor(intent.getBooleanExtra("atws.auth.multiplesecondfactor", false));
            } else {
                // With neither a seamless URL nor a challenge, only the contact-us-PIN flag is
                // passed, and it is false when absent.
                params = new ChallengeParams(null).setContactUsPin(intent.getBooleanExtra("atws.auth.contact.us.pin", false));
            }
        }
        return createController(bundle, activity, fragmentContainerResId, params);
    }

    /**
     * Hook for subclasses that return a specialised controller; it receives params already parsed
     * from the intent by the overload above.
     */
    protected IbKeyChallengeController createController(Bundle bundle, IbKeyActivity activity, int fragmentContainerResId, ChallengeParams params) {
        return new IbKeyChallengeController(bundle, activity, fragmentContainerResId, params);
    }

    @Override
    protected int getThemeId() {
        return ViewUtils.isDarkTheme() ? R.style.IbKeyThemeDarkTransparentTitle : R.style.IbKeyThemeLightTransparentTitle;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_notitle_nofyi_back_3dot;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 133 is the one the theme menu item passes to showDialog; any other id goes to the
            // superclass.
            case 133:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The stored theme is parsed as an index into the two items (Light at 0, Dark at
                // 1) to preselect the current choice.
                builder.setTitle(R.string.THEME)
                        .setSingleChoiceItems(new String[]{ResourceStrings.getString(R.string.LIGHT_THEME), ResourceStrings.getString(R.string.DARK_THEME)},
                                Integer.valueOf(PersistentSettings.instance.getTheme()),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int itemIndex) {
                                        // The tapped index becomes the stored theme value; for
                                        // example, tapping Dark (index 1) saves "1".
                                        String newTheme = Integer.toString(itemIndex);
                                        PersistentSettings.instance.setTheme(newTheme);
                                        ConfigLogic.applyTheme(newTheme, IbKeyChallengeActivity.this);
                                        dialog.dismiss();
                                        // The dialog is dismissed before the activity is
                                        // recreated, so the screen is rebuilt with the new theme.
                                        recreate();
                                    }
                                });
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public List<ConfigItem<? extends Object>> configItemsList() {

        // Holds three action items in this order: help, theme, report problem.
        List<ConfigItem<? extends Object>> result = new ArrayList<>();

        Runnable reviewUrl = new Runnable() {
            public void run() {
                // controller() is looked up when the item is tapped, not when the list is built.
                controller().onReviewClicked();
            }
        };
        result.add(new ConfigItem<>(ResourceStrings.getString(R.string.IBKEY_HELP),
                ConfigItem.Kind.ACTION, reviewUrl, null, null));

        Runnable changeTheme = new Runnable() {
            public void run() {
                showDialog(133);
            }
        };
        result.add(new ConfigItem<>(ResourceStrings.getString(R.string.THEME), ConfigItem.Kind.ACTION, changeTheme, null, null));

        Runnable report = new Runnable() {
            public void run() {
                DiagnosticsHelper.send(IbKeyChallengeActivity.this, false, true);
            }
        };
        result.add(new ConfigItem<>(ResourceStrings.getString(R.string.REPORT_PROBLEM), ConfigItem.Kind.ACTION, report, null, "UploadDiagnostics"));

        return result;
    }

}
