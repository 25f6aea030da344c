/*
 * Opens the scanner results screen for a scanner that has just been loaded, as a UI task run for
 * the watchlist library subscription. It acts only when the owning subscription is in
 * FROM_CONFIGURATION mode. In the other modes it does nothing except complete.
 */
package atws.activity.ccpcloud;

import scanners.Scanner;

import android.content.Intent;
import android.view.WindowManager;

import atws.activity.quotes.QuotesFromScannerActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityBase;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ActivityRequestCodes;

class QuotesFromScannerTask extends ActivityBase<WatchlistLibraryWebAppActivity>.UiTask {

    final WatchlistLibraryWebAppSubscription owner;
    final Scanner scanner;

    QuotesFromScannerTask(WatchlistLibraryWebAppSubscription owner, Scanner scanner) {
        owner.super();
        this.owner = owner;
        this.scanner = scanner;
    }

    @Override
    protected void perform() {
        if (owner.mode == WatchlistLibraryWebAppSubscription.OpenMode.FROM_CONFIGURATION) {
            Intent intent = QuotesFromScannerActivity.createStartIntent(owner.getActivity(), scanner, true);
            if (intent != null) {
                // Window touches are blocked before the results activity is launched, so the
                // library page takes no further taps while that activity starts.
                owner.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                owner.getActivity().startActivityForResult(intent, ActivityRequestCodes.SCANNER_RESULTS_REQUEST);
            } else {
                owner.showMessage(ResourceStrings.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
            }
        }
        // complete() runs on every path, including the other modes and the empty-result case.
        complete();
    }
}
