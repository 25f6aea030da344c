/*
 * Activity base that hosts one web-driven fragment and sends back presses and nav menu clicks
 * either to the platform or, when backPressAction asks for it, to the web app. A back press sent
 * to the web app starts a three-second timer. If the timer fires while the subscription reports no
 * pending back press, the activity is finished, or the nav menu is shown for a navigation root,
 * and an error toast appears. It also builds a search results dialog from conid-exchange strings
 * passed in its arguments bundle.
 */
package atws.activity.webdrv;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import utils.AppLog;

import atws.activity.base.ActivityListener;
import atws.activity.base.BackPressHandler;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavMenuHost;
import atws.activity.base.SearchResultsDialog;
import atws.activity.menu.NavMenuController;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.AdjustableTextView;

import java.util.ArrayList;
import java.util.List;

import model.ActivityModel;
import search.result.SearchResultItem;

/**
 * Base activity class which should contain WebView activity functionality.
 */
public abstract class WebDrivenFragmentActivity <T extends WebDrivenSubscription<?>> extends BaseSingleFragmentActivity<T> implements NavMenuHost, BackPressHandler, PortfolioViewportHost {

    /**
     * Dialog id handled by onCreateDialog and onPrepareDialog below.
     */
    public static final int SEARCH_RESULTS_DIALOG_ID = 127;
    /**
     * Uses the looper of the thread that constructs the activity for the delayed close.
     */
    protected final Handler m_handler = new Handler();
    /**
     * Created on the first back press sent to the web app and reused; later presses only
     * reschedule it.
     */
    protected Runnable m_closeActivityAction;

    protected boolean supportsTheming() {
        return true;
    }

    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        // The default gives platform back handling; subclasses that return a web app back action
        // route back presses to sendBackPressToWebApp.
        return BackPressHandler.BackPressAction.NATIVE_BACK;
    }

    protected BaseSubscription<?> getSubscription() {
        // The hosted fragment's subscription takes priority over the activity's own.
        if (fragment() != null) {
            return fragment().getSubscription();
        }

        return super.getSubscription();
    }

    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected void onConfigurationChangeGuarded(Configuration p_newConfig) {
        TwsToolbar toolbar = getTwsToolbar();

        // Resets the toolbar height and title text size from dimension resources after each
        // configuration change.
        toolbar.getLayoutParams().height = ResourceStrings.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);

        View titleView = toolbar.getTitleView();
        if (titleView instanceof AdjustableTextView) {
            ((AdjustableTextView)titleView).textSize(ResourceStrings.getDimensionPixelSize(R.dimen.window_title_text_size_toolbar));
        }
    }

    public void onNavMenuClick(View p_view) {
        // A navigation root uses the base nav menu handling whatever the web view state.
        if (isNavigationRoot()) {
            super.onNavMenuClick(p_view);
            return;
        }
        ActivityListener listener = fragment();
        if (listener instanceof WebDrivenFragment) {
            if (((WebDrivenFragment<?>)listener).webView() != null) {
                BackPressAction action = backPressAction();
                if (action.isNativeBack()) {
                    super.onNavMenuClick(p_view);
                } else if (action.isWebAppBack()) {
                    sendBackPressToWebApp();
                }
            } else {
                // Calls the superclass back handling directly, skipping this class's onBackPressed
                // and its nav menu branch.
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void onBackPressed() {
        ActivityListener listener = fragment();
        if (listener instanceof WebDrivenFragment) {
            if (((WebDrivenFragment<?>)listener).webView() != null) {
                BackPressAction action = backPressAction();
                if (action.isNativeBack()) {
                    super.onBackPressed();
                } else if (action.isWebAppBack()) {
                    sendBackPressToWebApp();
                }
            } else {
                // Without a web view, a navigation root shows the nav menu instead of leaving.
                if (isNavigationRoot()) {
                    NavMenuController.showNavMenu(this, navigationDrawer());
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    public void sendBackPressToWebApp() {
        WebDrivenSubscription subscription = (WebDrivenSubscription<?>)getSubscription();
        if (subscription != null) {
            // Repeat presses cancel and repost the same runnable, so the window restarts from the
            // latest press. For example, presses at 0 s and 2 s give a check at 5 s. The runnable
            // keeps the subscription from the first press.
            if (m_closeActivityAction != null) {
                m_handler.removeCallbacks(m_closeActivityAction);
            } else {
                // if the web app doesn't respond to the back press in 3 seconds, the activity is closed
                closeActivityAction(subscription, 3L);
            }
            m_handler.postDelayed(m_closeActivityAction, 3000L);
            // The back press goes out after the timer is posted.
            subscription.sendBackPress();
        } else {
            // With no subscription the activity is finished at once.
            finishWebAppActivity();
            AppLog.warn("WebDrivenFragmentActivity.sendBackPressToWebApp: failed no subscription found.");
        }
    }

    /**
     * Stores the runnable in m_closeActivityAction as well as returning it. timeoutSec is used
     * only in the log text; the real delay is the 3000 ms given to postDelayed.
     */
    protected Runnable closeActivityAction(final WebDrivenSubscription subscription, final long timeoutSec) {
        m_closeActivityAction = new Runnable() {
            public void run() {
                // Closes only when the subscription does not report a pending back press.
                if (!subscription.isBackPressPending()) {
                    AppLog.warn(String.format("WebDrivenFragmentActivity.sendBackPressToWebApp: WebApp didn't respond during %s sec, closing", timeoutSec));
                    finishWebAppActivity();
                    Toast.makeText(WebDrivenFragmentActivity.this, ResourceStrings.getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
                }
            }
        };
        return m_closeActivityAction;
    }

    public void finishWebAppActivity() {
        // A navigation root is never finished here, and the nav menu is shown instead. Otherwise
        // the caller receives RESULT_OK with an empty intent.
        if (isNavigationRoot()) {
            NavMenuController.showNavMenu(this, navigationDrawer());
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    protected Dialog onCreateDialog(final int id, Bundle args) {
        if (id == SEARCH_RESULTS_DIALOG_ID) {
            // Shows every message as a long toast, including messages with an action, whose action
            // code is ignored.
            SearchResultsDialog dialog = new SearchResultsDialog(this) {
                @Override
                protected void onMessageWithAction(String title, String message, int action) {
                    showToast(title);
                }

                @Override
                protected void onMessage(String message) {
                    showToast(message);
                }

                private void showToast(String message) {
                    Toast.makeText(WebDrivenFragmentActivity.this, message, Toast.LENGTH_LONG).show();
                }
            };

            return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == SEARCH_RESULTS_DIALOG_ID) {
            List<SearchResultItem> results = new ArrayList<>();
            // Requires a string list under "atws.activity.conidExchange" in args; each string
            // becomes an ActivityModel wrapped as one search result.
            for (String string : args.getStringArrayList("atws.activity.conidExchange")) {
                ActivityModel model = new ActivityModel(string);
                results.add(new SearchResultItem(model));
            }

            ((SearchResultsDialog) dialog).setResults(results);
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    /**
     * Subclasses supply the web-driven fragment this activity hosts.
     */
    @Override
    protected abstract WebDrivenFragment createFragment();
}
