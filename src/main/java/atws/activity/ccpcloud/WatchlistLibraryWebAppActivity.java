/*
 * Host activity for the web-driven watchlist library. The web app drives the native chrome through
 * subscription calls: the header title, header actions and bottom tabs are changed on the UI
 * thread, and taps send action codes back through sendHeaderAction. It manages two dialogs, 103
 * for adding a watchlist and 142 for confirming a large watchlist addition. After a watchlist edit
 * it resubscribes both the web app and the quotes pages. On resume it reloads the page when the
 * subscription is not at its root menu. Subclasses replace onResumeGuardedInt and
 * onWebAppRootChange.
 */
package atws.activity.ccpcloud;

import chart.ChartLegend;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import utils.AppLog;

import atws.activity.base.BackPressHandler;
import atws.activity.quotes.QuotesSubscription;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.task.TaskIntents;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistManager;

import java.util.ArrayList;

public class WatchlistLibraryWebAppActivity<T extends WatchlistLibraryWebAppSubscription> extends WebDrivenFragmentActivity<T> {

    /**
     * Reassigned each time onCreateDialog builds dialog 142; closeDialogsIfNeeded uses it to check
     * whether that dialog is showing.
     */
    private AlertDialog m_addBigWLConfirmDlg;

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Intents from createIntent always carry at least one extra, so getExtras is non-null for
        // them; the toast shows only when a message extra is present and non-empty.
        final String message = getIntent().getExtras().getString("atws.activity.open.message");
        if (AppLog.isNotEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected WebDrivenFragment createFragment() {

        final WatchlistLibraryWebAppFragment fragment = new WatchlistLibraryWebAppFragment();
        final Bundle extras = getIntent().getExtras();

        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * The web app handles the 'Back' button.
     */
    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        // Back is not handled natively; the press is forwarded to the web app, which decides
        // whether to leave a submenu.
        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
    }

    /**
     * Replaces header title's text by activity title.
     */
    public void resetHeaderTitle() {
        setHeaderTitle(getTitle().toString());
    }

    /**
     * Replaces header title's text by specified 'title' parameter.
     */
    public void setHeaderTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted with runOnUiThread so subscription callbacks can update the toolbar from
                // any thread.
                getTwsToolbar().setTitleText(title);
            }
        });
    }

    /**
     * Removes all action elements from the header.
     */
    public void removeHeaderActions() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTwsToolbar().removeToolViews();
            }
        });
    }

    /**
     * Adds to header action elements described by 'headerActions' list.
     */
    public void addHeaderActions(final ArrayList<WatchlistLibraryWebAppSubscription.TabEntry> headerActions) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Appends one TextView per entry; tool views already in the toolbar stay unless
                // removeHeaderActions runs first.
                for (WatchlistLibraryWebAppSubscription.TabEntry entry : headerActions) {
                    addHeaderAction(entry.getTitle(), entry.getCode());
                }
            }
        });
    }

    /**
     * Adds to header an action with the given title; a click sends 'code' to the web app.
     */
    private void addHeaderAction(String title, final String code) {
        // Inflated without attaching so addToolView can add it with explicit wrap-content width,
        // match-parent height and end gravity.
        final TextView textView = (TextView) getLayoutInflater().inflate(R.layout.watchlist_library_header_action, getTwsToolbar(), false);
        textView.setText(title);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subscription is looked up at click time rather than captured, so the code
                // goes to whichever subscription is current; if there is none, the click is
                // ignored.
                WatchlistLibraryWebAppSubscription subscription = (WatchlistLibraryWebAppSubscription) getSubscription();
                if (subscription != null) {
                    subscription.sendHeaderAction(code);
                }
            }
        });
        getTwsToolbar().addToolView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
    }

    /**
     * Hides tabs at the bottom of js screen.
     */
    public void removeTabs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WatchlistLibraryWebAppFragment fragment = (WatchlistLibraryWebAppFragment) fragment().getFragment();
                // The hosted fragment can be absent, for example before it is attached; then the
                // tab change is skipped.
                if (fragment != null) {
                    fragment.removeTabs();
                }
            }
        });
    }

    /**
     * Adds and shows tabs at the bottom of js screen.
     */
    public void addTabs(final ArrayList<WatchlistLibraryWebAppSubscription.TabEntry> tabs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WatchlistLibraryWebAppFragment fragment = (WatchlistLibraryWebAppFragment) fragment().getFragment();
                if (fragment != null) {
                    fragment.addTabs(tabs);
                }
            }
        });
    }

    @Override
    public void finish() {
        // Every way of closing this screen reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 103:
                // Dialog 103 is built by the subscription; without a subscription, control falls
                // through to the base implementation.
                T subscription = (T) getSubscription();
                if (subscription != null) {
                    return subscription.createAddWatchlistDialog(this);
                }
                break;
            case 142:
                // Dialog 142 is created empty and filled from args; onPrepareDialog fills it again
                // on each later show, because managed dialogs are reused and the args can differ.
                m_addBigWLConfirmDlg = ViewUtils.createDialogBuilder(this).create();
                setupAddWatchlistConfirmationDialog(m_addBigWLConfirmDlg, args);
                return m_addBigWLConfirmDlg;
        }
        return super.onCreateDialog(id, args);
    }

    private void setupAddWatchlistConfirmationDialog(AlertDialog dialog, Bundle args) {
        final String text = args.getString("confirm_text");
        final String id = args.getString("id");
        final String name = args.getString("name");
        // getBoolean yields false when the key is missing, and the result is boxed into a Boolean
        // for addWatchlist.
        final Boolean readOnly = args.getBoolean("read_only");
        final String requestID = args.getString("requestID");

        dialog.setMessage(text);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseSubscription subscription = getSubscription();
                if (subscription instanceof WatchlistLibraryWebAppSubscription) {
                    ((WatchlistLibraryWebAppSubscription) subscription).addWatchlist(id, name, readOnly, requestID);
                    // Removing the dialog rather than dismissing it forces the next
                    // showDialog(142) to go through onCreateDialog again.
                    WatchlistLibraryWebAppActivity.this.removeDialog(142);
                }
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No and cancel share one handler, so both end the request the same way.
                onNegSelectInBigWatchlistDialog(requestID);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onNegSelectInBigWatchlistDialog(requestID);
            }
        });
    }

    /**
     * Handles case if user does not confirm addition of too long watchlist to
     * existing one.
     */
    private void onNegSelectInBigWatchlistDialog(String reqId) {
        BaseSubscription<?> activityBase = getSubscription();
        if (activityBase instanceof WatchlistLibraryWebAppSubscription) {
            WatchlistLibraryWebAppSubscription subscription = (WatchlistLibraryWebAppSubscription) activityBase;
            // The activity is closed and the web app's request is answered with a failure for the
            // same requestID before the dialog is dropped.
            subscription.closeActivity();
            subscription.sendFailResponse(reqId);
            WatchlistLibraryWebAppActivity.this.removeDialog(142);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 142) {
            setupAddWatchlistConfirmationDialog((AlertDialog) dialog, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onActivityResultGuarded(final int requestCode, final int resultCode, Intent data) {
        // Only RESULT_OK results are acted on. An edit reloads the page, and a task result is
        // passed to the subscription to execute.
        if (resultCode == RESULT_OK) {
            if (requestCode == ActivityRequestCodes.EDIT_WATCHLIST) {
                resubscribeWebAppAndWatchlistIfNeeded();
            } else if (requestCode == ActivityRequestCodes.EXECUTE_TASK) {
                final ChartLegend ce = TaskIntents.getTask(data);
                ((WatchlistLibraryWebAppSubscription) getSubscription()).executeTask(ce);
            }
        }
    }

    /**
     * Closes the big watchlist confirmation dialog if it is showing.
     */
    void closeDialogsIfNeeded() {
        // removeDialog is called only when the dialog is showing; otherwise nothing happens.
        if (m_addBigWLConfirmDlg != null && m_addBigWLConfirmDlg.isShowing()) {
            removeDialog(142);
        }
    }

    private void resubscribeWebAppAndWatchlistIfNeeded() {
        BaseSubscription activityBase = getSubscription();
        // Reloads the web app and then the quotes pages, without forcing, so both reflect the
        // edited watchlist.
        if (activityBase != null) {
            activityBase.resubscribe();
        }
        QuotesSubscription quotesSubscription = SubscriptionKeys.getQuotesSubscription();
        if (quotesSubscription != null) {
            quotesSubscription.reloadPages(false);
        }
    }

    @Override
    protected void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        Bundle extras = intent != null ? intent.getExtras() : null;
        // Another screen signals modified quotes pages with this extra when it brings this
        // activity back.
        if ( extras != null && extras.containsKey("atws.form.quotes.quotesPageContentModified") ) {
            resubscribeWebAppAndWatchlistIfNeeded();
        }
    }

    public static Intent createIntent(Context activity, WatchlistLibraryWebAppSubscription.OpenMode mode, WatchlistManager.WatchlistSource tab) {

        // Always targets WatchlistLibraryWebAppActivity. The tab is stored as a serializable and
        // the mode as its label, which the fragment turns back into an OpenMode with fromLabel.
        Intent intent = new Intent(activity, WatchlistLibraryWebAppActivity.class);
        intent.putExtra("atws.skip_check.feature.intro", true);
        if (tab != null) {
            intent.putExtra("atws.activity.ccp_cloud.watchlist.tab", tab);
        }
        if (mode != null) {
            intent.putExtra("atws.activity.newslistactivity.mode", mode.getLabel());
        }
        return intent;
    }

    @Override
    protected void onResumeGuarded()    {
        super.onResumeGuarded();
        // Split out so subclasses can replace the resume logic while super.onResumeGuarded still
        // runs first.
        onResumeGuardedInt();
    }

    protected void onResumeGuardedInt()    {
        // Touches may have been blocked before a child screen was started, so they are re-enabled
        // here.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        BaseSubscription<?> baseSubscription = getSubscription();
        if (baseSubscription instanceof WatchlistLibraryWebAppSubscription) {
            WatchlistLibraryWebAppSubscription subscription = (WatchlistLibraryWebAppSubscription) baseSubscription;
            // At the root menu the page is left as is; only a submenu is reloaded on resume.
            if (!subscription.isRootMenu()) {
                subscription.resubscribe();
            }
        }
    }

    /**
     * Called with the web app's root state; the base class ignores it.
     */
    protected void onWebAppRootChange(final boolean isRoot) {
        // Implement in child class if need
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * Indicates if current screen is locating in navigation tree root.
     */
    @Override
    public boolean isNavigationRoot() {
        // The plain watchlist library never counts as a navigation root, which matches its
        // back-style title layout.
        return false;
    }
}
