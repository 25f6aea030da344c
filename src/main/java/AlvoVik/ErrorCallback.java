package AlvoVik;

/**
 * Generic callback interface with only error handling.
 */
public interface ErrorCallback {
    public void onError(ActivationError e);
}
