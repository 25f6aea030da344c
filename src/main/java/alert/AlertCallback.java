package alert;

/**
 * The outcome of an alert request.
 */
public interface AlertCallback {
    void onSuccess();

    void onFailure();
}
