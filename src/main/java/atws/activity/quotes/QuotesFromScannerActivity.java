/*
 * Opens the scanner results screen on instruments a scanner has already returned, under its own
 * subscription key and optionally with rows that take no taps. createStartIntent builds on the
 * parent's intent for found results and points it at this class; viewerOnly and quotesKey then
 * steer the inherited screen.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import atws.activity.scanners.ScannerActivity;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import chart.ChartLegend;
import model.ActivityModel;
import scanners.Scanner;

/**
 * Shows the instruments that a scanner returned, with their quotes, in the scanner's order.
 */
public class QuotesFromScannerActivity extends ScannerActivity {
    /**
     * Intent extra that carries the viewer-only flag from createStartIntent to viewerOnly().
     */
    private static final String VIEWER_ONLY = "atws.quotes.scanner.viewerOnly";

    /**
     * Null when the scanner found nothing.
     */
    public static Intent createStartIntent(Activity activity, Scanner scanner, boolean viewerOnly) {
        List<ActivityModel> models = scanner == null ? null : scanner.getModels();
        // With no scanner or no models there is nothing to show, so callers get null instead of an
        // intent to open.
        if (models == null || models.isEmpty()) {
            return null;
        }
        // createIntent aims at ScannerActivity, so setClass points the intent here; the legend
        // carries the scanner's id and name but null parameters.
        return createIntent(activity, new ChartLegend(scanner.getId(), scanner.getName(), null), models)
                .setClass(activity, QuotesFromScannerActivity.class).putExtra(VIEWER_ONLY, viewerOnly);
    }

    @Override
    protected boolean viewerOnly() {
        // A missing extra reads as false, so rows stay tappable.
        return getIntent().getBooleanExtra(VIEWER_ONLY, false);
    }

    @Override
    protected SubscriptionKey quotesKey() {
        return SubscriptionKeys.QUOTES_FROM_SCANNER;
    }
}
