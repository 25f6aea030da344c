package atws.shared.activity.scanners;

/**
 * A screen that shows a scanner's results: where its table finds their controller.
 */
public interface ScannerQuotesHost {
    ScannerQuotesSource getQuotesSource();
}
