/*
 * Acts as the entry activity: it shows a crash-report screen when a startup error is pending, and
 * otherwise continues to StartupActivity. onCreate always builds the crash-screen views first
 * through onCreateStable. It then runs the normal startup path, and any Throwable from that path
 * is stored as the app's startup error and shown with copy, email and upload options. The normal
 * path exits early on a duplicate task or on a process that was already instantiated. Otherwise it
 * initializes the app and either waits on a Continue button after a recent crash or continues at
 * once. Continue, a successful upload and some dismissals of the upload-failed dialog all end in
 * onContinue, which starts StartupActivity and finishes this activity.
 */
package atws.activity.launcher;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import utils.AppLog;

import atws.activity.image.StartupActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.app.AppInstance;
import atws.app.UiThread;
import atws.shared.activity.launcher.LauncherUtils;
import atws.shared.app.CrashHandler;
import atws.shared.app.AccountInfo;
import atws.shared.app.LaunchHelper;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;
import atws.shared.upload.Uploader;

import app.control.Control;

import text.TemplateFormatter;

/**
 * Launcher activity. Shows the crash report screen when an error is pending,
 * otherwise starts StartupActivity.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * The four view fields are filled by onCreateStable. showThrowable and the fallback log text
     * depend on them, so onCreateStable must run before either.
     */
    private View m_continueBtn;
    private View m_copyAndEmailPanel;
    private TextView m_logHintTV;
    private TextView m_logTV;

    /**
     * After a successful upload the user moves on to normal startup.
     */
    private final Runnable UPLOAD_DONE_TASK = new Runnable() {
        public void run() {
            onContinue();
        }
    };
    /**
     * The dialog receives true when no startup error is pending. On dismiss, the user continues
     * only if there is still no startup error, so a failed startup keeps the crash screen visible.
     */
    private final Runnable UPLOAD_FAILED_TASK = new Runnable() {
        public void run() {
            final boolean isEnabled = TwsApp.instance().getStartupError() != null;
            AlertDialog dlg = ViewUtils.createUploadFailedDialog(LauncherActivity.this, !isEnabled);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    if (TwsApp.instance().getStartupError() == null) {
                        onContinue();
                    }
                }
            });
            dlg.show();
        }
    };

    /** {@inheritDoc} */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved on every save, so after a rotation onCreateNormal shows the Continue button
        // instead of continuing on its own again.
        savedInstanceState.putBoolean("atws.launcher.crash.stay_on_rotate", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before anything that may fail, so the crash-screen views exist even if normal
        // startup throws.
        onCreateStable();

        // An error already stored on the app skips normal startup and goes straight to the crash
        // screen.
        Throwable error = TwsApp.instance().getStartupError();
        if (error == null) {
            try {
                onCreateNormal(savedInstanceState);
            } catch (Throwable e) {
                error = e;
                TwsApp.instance().setStartupError(e);
                Log.e("aTws", "LauncherActivity.onCreate() error", e);
            }
        }

        if (error != null) {
            showThrowable(error);
        }
    }

    private void onCreateStable() {
        // The theme is applied only once persistent settings exist. A failure is logged and the
        // default theme stays.
        if (PersistentSettings.instance != null) {
            try {
                setTheme(ViewUtils.getThemeResId());
            } catch (Throwable e) {
                Log.e("aTws", "Theme setting for LauncherActivity is failed", e);
            }
        }

        setContentView(R.layout.launcher);
        TextView crashTextView = (TextView) findViewById(R.id.crashNoticeTextView);
        crashTextView.setText(TemplateFormatter.replacePatterns(getString(R.string.CRASH_NOTIFICATION), new String[]{"${mobileTws}"}));

        m_continueBtn = findViewById(R.id.continueButton);
        m_continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The report is not uploaded here. onContinue runs first, then the toast is shown
                // through the application context, since this activity is finishing.
                onContinue();
                Toast.makeText(TwsApp.instance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
            }
        });
        View uploadButton = findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onUploadContinue();
                Toast.makeText(TwsApp.instance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
            }
        });

        m_copyAndEmailPanel = findViewById(R.id.copyAndEmailPanel);
        m_logHintTV = (TextView) findViewById(R.id.logHintTextView);
        m_logTV = (TextView) findViewById(R.id.logContentTextView);
    }

    public void showThrowable(Throwable error) {
        // The copy and email panel is shown only for an error. onCreateStable leaves its
        // visibility alone.
        m_copyAndEmailPanel.setVisibility(View.VISIBLE);
        findViewById(R.id.copyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyToClipboard();
            }
        });
        findViewById(R.id.emailButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendViaEmail();
            }
        });

        String hintText = getString(R.string.CRASH_SELECT_LOG);
        // The placeholder is swapped for the resolved email address and that range becomes a link.
        // Example: with the placeholder at index 8 and a resolved address 10 characters long, the
        // clickable span covers 8 to 18.
        final String PATTERN = "${companyEmail}";
        Spannable spanned = null;

        Object origText = hintText;
        String companyEmail = TemplateFormatter.resolvePattern(PATTERN);
        int emailPlacePos = hintText.indexOf(PATTERN);

        // If the hint has no placeholder, the plain string is shown without a link.
        if (emailPlacePos > -1) {
            hintText = hintText.substring(0, emailPlacePos) + companyEmail + hintText.substring(emailPlacePos + "${companyEmail}".length());
            Spannable spannable = new SpannableString(hintText);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    sendViaEmail();
                }
            }, emailPlacePos, emailPlacePos + companyEmail.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spanned = spannable;
            origText = spanned;
        }

        // origText is either the original String or the Spannable. Both are CharSequences, so the
        // cast holds in both cases.
        m_logHintTV.setText((CharSequence) origText);
        m_logHintTV.setVisibility(View.VISIBLE);

        String stackTraceString = Log.getStackTraceString(error);
        // The stack trace is shown after a fixed first line and a blank line, the same prefix
        // copyToClipboard uses.
        m_logTV.setText("8.4.251\n\n" + stackTraceString);
        m_logTV.setVisibility(View.VISIBLE);

        try {
            // The checkbox appears only while the crash-on-init setting is on. Unchecking it
            // persists false for later launches.
            if (PersistentSettings.instance != null && PersistentSettings.instance.isCrashOnInit()) {
                CheckBox simulateCrashOnInitBox = (CheckBox) findViewById(R.id.simulateCrashOnInit);
                simulateCrashOnInitBox.setChecked(true);
                simulateCrashOnInitBox.setVisibility(View.VISIBLE);
                simulateCrashOnInitBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PersistentSettings.instance.setCrashOnInit(isChecked);
                    }
                });
            }
        } catch (Throwable e) {
            Log.e("aTws", "crashOnInit setting for LauncherActivity is failed", e);
        }
    }

    private void onCreateNormal(Bundle savedInstanceState) {
        UiThread ui = UiThread.instance();
        // platform stays null when no UiThread instance exists yet, which the log reports as NOT.
        AccountInfo.Instantiator platform = null;
        if (ui != null) {
            platform = ui.getInstantiator();
        }
        boolean firstTime = savedInstanceState == null;
        boolean isStarted = StartupActivity.isStarted();
        AppLog.log("LauncherActivity.onCreate()" + " startupStarted=" + isStarted + "; TwsPlatform.instantiated=" + (platform == null ? "NOT" : (platform == AccountInfo.Instantiator.TwsApp ? "by TwsApp" : "by IBPush Service"))
                + "; firstStart=" + firstTime, true);

        ViewUtils.prepareActivity(this);

        AppLog.debug("Launcher intent URI: " + getIntent().toURI());

        // A duplicate launch task is ended and this activity finishes before any initialization.
        if (LauncherUtils.isDuplicateTask(this)) {
            AppLog.error("Duplicate task run detected exiting..");

            LauncherUtils.finishDuplicateTask(getIntent());
            finish();
            return;
        }

        boolean finishExecution = false;

        // Only a first creation (no saved state) on a platform already instantiated by the app
        // exits here. If StartupActivity had also started, the process is marked for restart and
        // restarted.
        if (firstTime && platform != null && platform == AccountInfo.Instantiator.TwsApp) {
            AppLog.warning("first LauncherActivity creating on instantiated TwsPlatform");
            finishExecution = true;

            if (isStarted) {
                AppLog.warning("startup activity was already started - need to restart the process");
                ui.setRestartRequired(true);
                CrashHandler.restartAfterCrash(true);
            }
        }

        if (finishExecution) {
            finish();
            return;
        }

        // Initialization runs only after both early exits have been ruled out.
        AppInstance.initialize();

        if (Control.isInternalBuild()) {
            ((TwsToolbar) findViewById(R.id.twsToolbar0)).setTitleText("Demo Probability Lab");
        }

        // No saved state means a fresh launch, so there is no rotation flag.
        boolean stayOnRotate = savedInstanceState == null ? false : savedInstanceState.getBoolean("atws.launcher.crash.stay_on_rotate", false);

        // A recent crash or a rotated crash screen waits for the user. Otherwise startup continues
        // without any prompt.
        if (CrashHandler.wasRecentCrash() || stayOnRotate) {
            AppLog.debug("Crash report found ! Requesting upload ...");
            m_continueBtn.setVisibility(View.VISIBLE);
        } else {
            AppLog.debug("Starting in regular manner");
            onContinue();
        }
    }

    private void onContinue() {
        // The launched flag is set before the startup preparation and the intent.
        TwsApp.instance().setLaunched(true);

        LaunchHelper.beforeStartup(this);

        Intent intent = new Intent(this, StartupActivity.class);
        LauncherUtils.prepareStartupIntent(this, intent);
        startActivity(intent);
        // Finishing removes the launcher from the back stack behind StartupActivity.
        finish();
    }

    private void onUploadContinue() {
        try {
            // Success and failure are reported through the two tasks. An exception thrown during
            // the call itself is shown on the crash screen instead.
            Uploader.uploadErrorReport(this, UPLOAD_DONE_TASK, UPLOAD_FAILED_TASK);
        } catch (Throwable e) {
            Log.e("aTws", "Uploader.uploadErrorReport() error", e);
            showThrowable(e);
        }
    }

    private void copyToClipboard() {
        String clipboardLabel = getString(R.string.CRASH_CLIPBOARD_LABEL);

        String clipboardText = "";
        try {
            clipboardText = "8.4.251\n\n" + Uploader.getSystemLog();
        } catch (Throwable e) {
            Log.e("aTws", "Uploader.getSystemLog() error", e);
            // The fallback is the log currently shown, a note about the failure and that failure's
            // stack trace.
            clipboardText = m_logTV.getText().toString() + "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" + Log.getStackTraceString(e);
        }

        ClipData clip = ClipData.newPlainText(clipboardLabel, clipboardText);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.CRASH_CLIPBOARD_COPIED, Toast.LENGTH_SHORT).show();
    }

    private void sendViaEmail() {
        try {
            String to = TemplateFormatter.resolvePattern("${companyEmail}");

            // The subject joins the resolved product name, the fixed text and the build's version
            // suffix.
            String subject = "Error report on Android " + TemplateFormatter.resolvePattern("${mobileTws}") + " 8.4.251" + ViewUtils.getVersionSuffix();
            String body = "";
            try {
                body = Uploader.getSystemLog();
            } catch (Throwable e) {
                Log.e("aTws", "Uploader.getSystemLog() error", e);
                body = m_logTV.getText().toString() + "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" + Log.getStackTraceString(e);
            }
            ViewUtils.sendEmail(this, to, subject, body, null);
        } catch (Throwable e) {
            Log.e("aTws", "Uploader.sendViaEmail() is failed", e);
        }
    }

    /** {@inheritDoc} */
    public void onBackPressed() {
        super.onBackPressed();
        // The launcher back hook runs after the default back handling.
        AccountInfo.onLauncherBackPressed();
    }

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog id 10 builds the upload prompt. Every other id goes to the base
            // implementation.
            case 10:
                return Uploader.createPromptDialog(this);
            default:
                return super.onCreateDialog(id);
        }
    }
}
