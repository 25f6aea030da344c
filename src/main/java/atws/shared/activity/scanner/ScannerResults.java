package atws.shared.activity.scanner;

import android.content.Intent;

import scanner.ScannerSaveRequest;

/**
 * Reads the scanner that the scanner editor returned.
 */
public class ScannerResults {
    public static final String NAME = "atws.scanner.name";
    public static final String PARAMS = "atws.scanner.params";

    private ScannerResults() {
    }

    /**
     * Null when the result names no scanner.
     */
    public static ScannerSaveRequest fromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(NAME);
        return name == null ? null : new ScannerSaveRequest(name, data.getStringExtra(PARAMS));
    }
}
