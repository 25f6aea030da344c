/*
 * Builds the intent that starts the app's scanner activity class, carrying the scanner name and
 * its parameter source under the extra keys that ScannerResults.fromIntent reads.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.content.Intent;

import atws.shared.app.AppHolder;

/**
 * Intents that open the scanner editor.
 */
public class ScannerIntents {
    private ScannerIntents() {
    }

    public static Intent createEditIntent(Activity activity, String name, String source) {
        return new Intent(activity, AppHolder.instance().newScannerActivityClass())
                .putExtra(ScannerResults.NAME, name)
                .putExtra(ScannerResults.PARAMS, source);
    }
}
