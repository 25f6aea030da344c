/*
 * Scanners screen built on the watchlist library activity. It hosts a
 * ScannersLibraryWebAppFragment and switches the toolbar between a hamburger and a back arrow as
 * the web app enters or leaves its root. On resume it reloads the page only when the
 * subscription's dontResubscribe flag is false. onPause and results from child screens set that
 * flag. After the reload decision, any pending message is replayed as a native_header action.
 */
package atws.activity.ccpcloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import utils.AppLog;

import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ActivityRequestCodes;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannersWebAppActivity extends WatchlistLibraryWebAppActivity {

    @Override
    protected WebDrivenFragment createFragment() {

        final ScannersLibraryWebAppFragment fragment = new ScannersLibraryWebAppFragment();
        // The intent extras, tab and mode, go to the fragment, which reads them in
        // locateOrCreateSubscription.
        final Bundle extras = getIntent().getExtras();

        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * Indicates if current screen is locating in navigation tree root.
     */
    @Override
    public boolean isNavigationRoot() {

        BaseSubscription iSubscription = getSubscription();
        if (iSubscription instanceof ScannersLibrarySubscription) {
            return ((ScannersLibrarySubscription) iSubscription).isRootMenu();
        }

        // With no scanner subscription in place, the screen counts as the navigation root.
        return true;
    }

    /**
     * See documentation in base class.
     */
    @Override
    public void onNavMenuClick(View view) {
        BaseSubscription iSubscription = getSubscription();
        if (iSubscription instanceof ScannersLibrarySubscription) {
            // At the root menu the nav button toggles the drawer; inside a submenu it behaves like
            // Back, which the base activity forwards to the web app.
            if (((ScannersLibrarySubscription) iSubscription).isRootMenu()) {
                if (navigationDrawer() != null) {
                    navigationDrawer().toggle();
                }
            } else {
                onBackPressed();
            }
        } else {
            if (navigationDrawer() != null) {
                navigationDrawer().toggle();
            }
        }
    }

    @Override
    public void resetHeaderTitle() {
        super.resetHeaderTitle();
    }

    @Override
    protected void onWebAppRootChange(final boolean isRoot) {
        // Posted with runOnUiThread so the toolbar is changed on the UI thread whichever thread
        // reports the root change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTwsToolbar().setNavigationType(isRoot ? TwsToolbar.NavigationType.HAMBURGER : TwsToolbar.NavigationType.BACK);
            }
        });
    }

    @Override
    protected void onResumeGuardedInt() {

        // Undoes the FLAG_NOT_TOUCHABLE set in createScannerTask before the results screen was
        // started.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        applyConfigIconVisibility(); // no page menu: the title's three dots stay hidden
        final BaseSubscription baseSubscription = getSubscription();
        if (baseSubscription instanceof ScannersLibrarySubscription) {
            final ScannersLibrarySubscription subscription = (ScannersLibrarySubscription) baseSubscription;
            // Reload the page unless re-subscription is suppressed
            if (!subscription.isDontResubscribe()) {
                subscription.resubscribe();
            }
            // Taken after the reload decision; a malformed message is logged and dropped instead
            // of being rethrown.
            final JSONObject message = subscription.takePendingMessage();
            if (message != null) {
                try {
                    subscription.extractAction(message, "native_header");
                } catch (JSONException e) {
                    AppLog.error("ScannersWebAppActivity.onResumeGuarded JSON error: " + e.getMessage());
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause; onActivityResultGuarded runs before the next resume and may
        // overwrite the value.
        setDontResubscribe(true);
        super.onPause();
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityRequestCodes.QUOTES_FROM_SCANNER) {
            // Example: returning from scanner quotes with RESULT_OK keeps reloads suppressed,
            // while a cancel sets false and the page reloads on resume. For contract search, any
            // result other than RESULT_CANCELED suppresses the reload.
            setDontResubscribe(resultCode == RESULT_OK);
        } else if (requestCode == ActivityRequestCodes.QUERY_CONTRACT) {
            setDontResubscribe(resultCode != RESULT_CANCELED);
        }

        // The base class then handles the EDIT_WATCHLIST and EXECUTE_TASK results.
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ScannersWebAppActivity.this, QueryContractActivity.class);
                startActivityForResult(intent, ActivityRequestCodes.QUERY_CONTRACT);
            }
        };
    }

    /**
     * Does nothing when the subscription is missing or is not a ScannersLibrarySubscription.
     */
    private void setDontResubscribe(boolean value) {
        final BaseSubscription baseSubscription = getSubscription();
        if (baseSubscription instanceof ScannersLibrarySubscription) {
            ((ScannersLibrarySubscription) baseSubscription).setDontResubscribe(value);
        }
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_3dot;
    }

    @Override
    protected boolean isTransparent () {
        return true;
    }
}
