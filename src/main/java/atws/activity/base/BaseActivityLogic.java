package atws.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import atws.activity.menu.NavMenuController;
import atws.activity.navmenu.NavDrawerParams;
import atws.activity.pageconfig.PageConfigDialog;
import atws.activity.navmenu.NavigationDrawer;
import atws.app.AppInstance;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.app.UiThread;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.config.PageConfigurationDialog;
import atws.shared.bulletins.BulletinsHandler;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.activity.watchlist.FutureRollDialog;
import atws.shared.resources.ResourceStrings;
import utils.AppLog;

/**
 * What every BaseActivity does besides its own screen: binds its subscription (and the login
 * subscription) while resumed, wraps its content into the navigation drawer, builds the dialogs
 * that all screens share, and shows the paper account disclaimer.
 */
public class BaseActivityLogic {

    /** Dialog id of the paper account disclaimer. */
    public static final int PAPER_DISCLAIMER_DIALOG = 150;
    /** Page configuration of a ConfigItemsHost screen. */
    static final int PAGE_CONFIG_DIALOG = 82;
    /** The navigation menu is switched off. */
    static final int NAV_MENU_DISABLED_DIALOG = 98;
    /** The one-time hint about the navigation menu. */
    static final int NAV_MENU_HINT_DIALOG = 105;
    /** A logout was asked while not logged in. */
    static final int NOT_LOGGED_IN_DIALOG = 3;

    private static boolean s_paperDisclaimerShown;

    private final Host m_host;
    private NavigationDrawer m_drawer;
    private BaseSubscription<?> m_bound;
    private LoginSubscription m_login;
    private boolean m_paperDisclaimerPending;
    private boolean m_importRejected;
    private boolean m_resumed;

    /**
     * The activity as the logic sees it.
     */
    public interface Host {
        Activity getActivity();

        BaseActivity<?> getBaseActivity();

        BaseSubscription<?> getSubscription();

        boolean isTransparent();

        boolean supportsTheming();
    }

    public BaseActivityLogic(Host host) {
        m_host = host;
    }

    protected Activity activity() {
        return m_host.getActivity();
    }

    public UiThread getService() {
        return UiThread.instance();
    }

    public UrlFactory getServiceHelper() {
        return UrlFactory.instance();
    }

    public NavigationDrawer getNavigationDrawer() {
        return m_drawer;
    }

    // ---- lifecycle ----

    public void onResumed() {
        final Activity activity = activity();
        final BaseActivity<?> baseActivity = m_host.getBaseActivity();
        m_resumed = true;
        ActivityTracker.onResumed(activity);
        if (baseActivity == null || baseActivity.bindToLoginSubscription()) {
            final AppInstance app = AppInstance.instance();
            m_login = app != null ? app.getLoginSubscription() : null;
            if (m_login != null) {
                m_login.activityResumed(activity);
            }
        }
        BaseSubscription<?> subscription = m_host.getSubscription();
        if (subscription == null && baseActivity != null) {
            subscription = baseActivity.locateSubscription();
        }
        if (subscription != null && subscription != BaseSubscription.EMPTY && subscription != m_login) {
            m_bound = subscription;
            subscription.activityResumed(activity);
        }
        if (m_drawer != null) {
            m_drawer.activate();
        }
        if (m_paperDisclaimerPending) {
            m_paperDisclaimerPending = false;
            showPaperAccountDisclaimer(activity);
        }
        if (!m_importRejected) {
            shouldShowImportDialog(activity);
        }
    }

    public void onPostResumed() {
        BaseActivity.updateIconsVisibility(activity());
    }

    public void onPaused() {
        final Activity activity = activity();
        m_resumed = false;
        if (m_bound != null) {
            m_bound.activityPaused(activity);
        }
        if (m_login != null) {
            m_login.activityPaused(activity);
        }
        if (m_drawer != null) {
            m_drawer.hide();
        }
        ActivityTracker.onPaused(activity);
    }

    public void onSaveState() {
        // The screen's data lives in its subscription (kept in the SubscriptionMgr), so the logic
        // has nothing of its own to keep; an open drawer is closed so it does not come back open.
        if (m_drawer != null) {
            m_drawer.hide();
        }
    }

    public void onDestroyed() {
        final Activity activity = activity();
        if (activity.isFinishing()) {
            if (m_bound != null) {
                m_bound.activityFinished(activity);
            }
            if (m_login != null) {
                m_login.activityPaused(activity);
            }
        }
        m_bound = null;
        m_login = null;
        if (m_drawer != null) {
            m_drawer.destroy();
            m_drawer = null;
        }
        ActivityTracker.onDestroyed(activity);
    }

    // ---- drawer ----

    /**
     * Puts the content into the navigation drawer of the screen (with an optional panel on the
     * right) and returns the drawer's root.
     */
    public View wrapContent(View contentView, NavDrawerParams rightDrawerParams, AppCompatActivity activity) {
        final DrawerLayout drawerLayout = (DrawerLayout) activity.getLayoutInflater().inflate(R.layout.drawer_layout, null);
        m_drawer = new NavigationDrawer(activity, drawerLayout, contentView, rightDrawerParams);
        return drawerLayout;
    }

    /**
     * The navigation button was tapped: the menu is brought up to date and opened.
     */
    public void refreshNavMenu() {
        if (m_drawer != null) {
            m_drawer.refresh();
            NavMenuController.showNavMenu(activity(), m_drawer);
        }
    }

    public void handleKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU && m_drawer != null) {
            m_drawer.toggle();
        }
    }

    public boolean hasBulletins() {
        final AppInstance app = AppInstance.instance();
        final LoginSubscription login = app != null ? app.getLoginSubscription() : null;
        final BulletinsHandler handler = login != null ? login.getBulletinsHandler() : null;
        return handler != null && handler.hasBulletins();
    }

    public void updateHaltedAlert() {
        BaseActivity.updateIconsVisibility(activity());
    }

    // ---- watchlist import ----

    /**
     * Asked on every resume until the user rejected the import; a screen that offers the import
     * shows its dialog from here.
     *
     * @return true when the import dialog was shown
     */
    public boolean shouldShowImportDialog(Activity activity) {
        return false;
    }

    public void onImportRejected(Activity activity) {
        AppLog.info("Watchlist import rejected on " + activity);
        m_importRejected = true;
    }

    // ---- paper account disclaimer ----

    /**
     * @return true when the disclaimer has to wait: the screen is not resumed; it is shown at the
     * next resume
     */
    public boolean needsPaperAccountDisclaimer(Activity activity) {
        if (!m_resumed) {
            m_paperDisclaimerPending = true;
            return true;
        }
        return false;
    }

    /**
     * Shows the disclaimer once per session, and only for a paper (simulated trading) login.
     */
    public void showPaperAccountDisclaimer(Activity activity) {
        final AppInstance app = AppInstance.instance();
        if (!s_paperDisclaimerShown && app != null && app.isSimulatedTrading() && !activity.isFinishing()) {
            s_paperDisclaimerShown = true;
            activity.showDialog(PAPER_DISCLAIMER_DIALOG);
        }
    }

    // ---- dialogs ----

    public Dialog createDialog(int id, Bundle args) {
        final BaseActivity<?> activity = m_host.getBaseActivity();
        if (activity == null) {
            return id == PAPER_DISCLAIMER_DIALOG ? alert(activity(), ResourceStrings.getString(R.string.PAPER_ACCOUNT_DISCLAIMER)) : null;
        }
        if (id == activity.privacyModeWarningDialogId() && id != Integer.MAX_VALUE) {
            final int dialogId = id;
            SuppressibleDialog dialog = new SuppressibleDialog(activity, id);
            dialog.markSeen();
            dialog.setMessage(activity.privacyModeWarningText());
            dialog.setPositiveButton(ResourceStrings.getString(R.string.OK), null);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    AppLog.setDialogShown(dialogId, false);
                }
            });
            // a dialog the user chose not to see again is not shown (BaseDialog.show), and so never dismissed
            AppLog.setDialogShown(id, !dialog.isDismissed());
            return dialog;
        }
        switch (id) {
            case PAGE_CONFIG_DIALOG:
                if (activity instanceof ConfigItemsHost) {
                    return new PageConfigDialog(activity, (ConfigItemsHost) activity, false);
                }
                return null;
            case NAV_MENU_DISABLED_DIALOG:
                return alert(activity, ResourceStrings.getString(R.string.NAV_MENU_DISABLED));
            case NAV_MENU_HINT_DIALOG:
                return alert(activity, ResourceStrings.getString(R.string.NAV_MENU_HINT));
            case NOT_LOGGED_IN_DIALOG:
                return alert(activity, ResourceStrings.getString(R.string.NOT_LOGGED_IN));
            case PAPER_DISCLAIMER_DIALOG:
                return alert(activity, ResourceStrings.getString(R.string.PAPER_ACCOUNT_DISCLAIMER));
            case 48: // a sign-on failed: its error
                return atws.shared.sso.SsoAuthenticator.createProgressDialog(activity);
            case 60:
                return FutureRollDialog.createDialog(activity);
            case 122:
                return SnapshotDialog.create(activity, args);
            default:
                return null;
        }
    }

    public void prepareDialog(int id, Dialog dialog, Bundle args) {
        final BaseActivity<?> activity = m_host.getBaseActivity();
        if (id == PAGE_CONFIG_DIALOG && dialog instanceof PageConfigurationDialog && activity instanceof ConfigItemsHost) {
            ((PageConfigurationDialog) dialog).setItems(((ConfigItemsHost) activity).configItemsList());
        }
    }

    private static Dialog alert(Activity activity, String message) {
        return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.OK, null).create();
    }
}
