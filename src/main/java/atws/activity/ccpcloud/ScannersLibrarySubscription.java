/*
 * Scanner-library variant of the watchlist library subscription. It asks the web app for the
 * scanners list, runs a scanner only when the read-only state reports isMcScan, and opens the
 * scanner results screen for a chosen scanner. The dontResubscribe flag is set by
 * ScannersWebAppActivity around pauses and results from child screens, and that activity reads it
 * on resume to decide whether to reload the page. clearState resets the flag together with
 * rootMenu.
 */
package atws.activity.ccpcloud;

import scanners.Scanner;

import android.content.Intent;
import android.view.WindowManager;

import app.control.Control;

import utils.AppLog;

import webapp.WebAppHandshakePayload;

import atws.activity.quotes.QuotesFromScannerActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.StringResultCallback;

public class ScannersLibrarySubscription extends WatchlistLibraryWebAppSubscription {

    // When true, resuming the screen does not re-subscribe the menu.
    private boolean dontResubscribe;

    protected boolean isDontResubscribe() {
        return dontResubscribe;
    }

    ScannersLibrarySubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    protected void setDontResubscribe(final boolean flag) {
        dontResubscribe = flag;
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        // The tab comes from the inherited scanner field; because the list type is SCANNERS rather
        // than DUAL, the payload carries an SC entry.
        return new ScannersWatchlistRequest(scanner, ScannerListType.SCANNERS);
    }

    @Override
    void runScanner(final String scannerName, final String typeName, final boolean isFilted, final String tab) {
        // When isMcScan is false the call does nothing; typeName is not used on this path.
        if (Control.getInstance().getReadOnlyState().isMcScan()) {
            loadScannerConfig(scannerName, isFilted, tab);
        }
    }

    @Override
    public BaseSubscription.DisconnectPolicy disconnectPolicy() {
        return BaseSubscription.DisconnectPolicy.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    protected void clearState() {
        // Returns the menu to root and allows resubscription before the base class clears its own
        // state.
        rootMenu = true;
        dontResubscribe = false;
        super.clearState();
    }

    @Override
    protected StringResultCallback newScannerCallback( final String scannerName ) {
        return new StringResultCallback() {
            @Override
            public void onResult(final Object result) {
                // Both outcomes reset state first, so the screen is back at the root menu before
                // the result or error message is shown.
                clearState();
                showScannerAdded(scannerName);
            }

            @Override
            public void onFailure(final String error) {
                clearState();
                AppLog.error( "ScannersLibraryWebAppSubscription: Create new scanner failed. Error occurred: " + error );
                showMessage(error, false);
            }
        };
    }

    @Override
    protected ActivityBase<WatchlistLibraryWebAppActivity>.UiTask createScannerTask(final Scanner task) {

        return new ActivityBase<WatchlistLibraryWebAppActivity>.UiTask() {
            @Override
            protected void perform() {
                final Intent intent = QuotesFromScannerActivity.createStartIntent(ScannersLibrarySubscription.this.activity(), task, true);
                // createStartIntent may return null; in that case an empty-result message is shown
                // instead of opening the results screen.
                if (intent != null) {
                    // The window ignores touches while the results screen starts;
                    // ScannersWebAppActivity.onResumeGuardedInt clears FLAG_NOT_TOUCHABLE when
                    // this screen resumes.
                    ScannersLibrarySubscription.this.activity().
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    ScannersLibrarySubscription.this.activity().startActivityForResult(intent, ActivityRequestCodes.QUOTES_FROM_SCANNER);
                } else {
                    ScannersLibrarySubscription.this.showMessage ( ResourceStrings.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
                }
                // Called on both branches, so the UI task always finishes whether or not an intent
                // was built.
                complete();
            }
        };
    }
}
