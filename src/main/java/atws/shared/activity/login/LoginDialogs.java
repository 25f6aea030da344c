/*
 * Factory methods that build the login flow's dialogs: session expired, session error, retry,
 * progress and last-error info. Each returns a configured dialog without showing it, so showing is
 * left to the caller. The expired and error dialogs share one pattern: when AppHolder knows a user
 * name, they offer a logout button that runs the shared logoutAction plus Cancel; otherwise they
 * offer only OK. Message texts come from TemplateFormatter with the "${mobileTws}" token replaced.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;

import utils.AppLog;

import callback.ActivityCallback;

import atws.shared.AppResources;
import atws.shared.dialog.ErrorMessageDialog;
import atws.shared.dialog.RetryableDialog;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.ui.StyledProgressDialog;
import atws.shared.util.ViewUtils;

import text.TemplateFormatter;

public class LoginDialogs {
    /**
     * One Runnable shared by both session dialogs. It asks AppHolder to execute the LOGOUT
     * callback rather than logging out here.
     */
    private static final Runnable logoutAction = new Runnable() {
        @Override
        public void run() {
            AppHolder.instance().execute(ActivityCallback.LOGOUT);
        }
    };

    public static SuppressibleDialog createSessionExpiredDialog(Activity activity) {
        final SuppressibleDialog tradingSessionExpiredDialog = new SuppressibleDialog(
                activity, 47, false, false, null
        );
        tradingSessionExpiredDialog.setMessage(TemplateFormatter.replaceTokens(
                TemplateFormatter.getText(TemplateFormatter.SESSION_EXPIRED_MESSAGE),
                new String[]{"${mobileTws}"}));
        // Logout is offered only when a user name is present. Without one, the dialog only informs
        // and has a single OK button.
        if (AppLog.isNotEmpty(AppHolder.instance().getUserName())) {
            tradingSessionExpiredDialog.setPositiveButton(
                    TemplateFormatter.getText(TemplateFormatter.LOGOUT_BUTTON),
                    logoutAction);
            tradingSessionExpiredDialog.setNegativeButton(
                    ResourceStrings.getString(AppResources.StringKey.CANCEL),
                    null);
        } else {
            tradingSessionExpiredDialog.setPositiveButton(
                    ResourceStrings.getString(AppResources.StringKey.OK),
                    null);
        }
        tradingSessionExpiredDialog.setCompletionAction(null);
        return tradingSessionExpiredDialog;
    }

    public static SuppressibleDialog createSessionErrorDialog(Activity activity) {
        final SuppressibleDialog tradingSessionErrorDialog = new SuppressibleDialog(
                activity,
                42,
                false,
                false,
                TemplateFormatter.getText(TemplateFormatter.SESSION_ERROR_TITLE)
        );
        tradingSessionErrorDialog.setMessage(TemplateFormatter.replaceTokens(
                TemplateFormatter.getText(TemplateFormatter.SESSION_ERROR_MESSAGE),
                new String[]{"${mobileTws}"}));
        // Same button choice as the session-expired dialog.
        if (AppLog.isNotEmpty(AppHolder.instance().getUserName())) {
            tradingSessionErrorDialog.setPositiveButton(
                    TemplateFormatter.getText(TemplateFormatter.LOGOUT_BUTTON),
                    logoutAction);
            tradingSessionErrorDialog.setNegativeButton(
                    ResourceStrings.getString(AppResources.StringKey.CANCEL),
                    null);
        } else {
            tradingSessionErrorDialog.setPositiveButton(
                    ResourceStrings.getString(AppResources.StringKey.OK),
                    null);
        }
        tradingSessionErrorDialog.setCompletionAction(null);
        return tradingSessionErrorDialog;
    }

    public static SuppressibleDialog createRetryDialog(Activity activity, final Runnable retryAction) {
        final SuppressibleDialog retryDialog = new RetryableDialog(
                activity,
                41,
                false,
                false,
                TemplateFormatter.getText(TemplateFormatter.RETRY_TITLE)
        );
        retryDialog.setMessage(TemplateFormatter.replaceTokens(
                TemplateFormatter.getText(TemplateFormatter.RETRY_MESSAGE),
                new String[]{"${mobileTws}"}));
        // The retry action is not run directly on click; it is handed to AppHolder.execute. Cancel
        // has no action.
        retryDialog.setPositiveButton(TemplateFormatter.getText(TemplateFormatter.RETRY_BUTTON),
                new Runnable() {
                    @Override
                    public void run() {
                        AppHolder.instance().execute(retryAction);
                    }
                });
        retryDialog.setNegativeButton(
                TemplateFormatter.getText(TemplateFormatter.RETRY_CANCEL_BUTTON),
                null);
        retryDialog.setCompletionAction(null);
        return retryDialog;
    }



    /**
     * Uses the horizontal style with progress preset to 50, and takes its message from the
     * PROGRESS_MESSAGE template.
     */
    public static ProgressDialog createProgressDialog(Activity activity) {
        final ProgressDialog progressDialog = new StyledProgressDialog(activity);
        progressDialog.setMessage(TemplateFormatter.getText(TemplateFormatter.PROGRESS_MESSAGE));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(50);
        return progressDialog;
    }

    /**
     * Reads AppHolder's last error when the dialog is built, so a later error does not change its
     * text.
     */
    public static ErrorMessageDialog createInfoDialog(Activity activity) {
        return ViewUtils.createMessageDialog(
                activity,
                46,
                AppHolder.instance().getLastError().getMessage());
    }
}
