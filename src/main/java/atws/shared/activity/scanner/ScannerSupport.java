package atws.shared.activity.scanner;

/**
 * Which scanners the app can edit: those whose definition (source) it has.
 */
public class ScannerSupport {
    private ScannerSupport() {
    }

    public static boolean isSupported(String source) {
        return source != null && !source.trim().isEmpty();
    }
}
