package AlvoVik;

/**
 * Answer to the request for a sent check's scan: still pending, the accepted check, or the issues
 * the scan found, one per field.
 */
public interface CheckScanDetailsCallback extends ErrorCallback {
    void onPending();

    void onDetails(CheckScanDetails check);

    void onErrors(CheckScanError[] errors);
}
