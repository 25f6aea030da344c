package AlvoVik;

/**
 * Generic callback interface with both error handling and result from a completed call.
 */
public interface ResultCallback extends ErrorCallback {
    public void onResult(String response, boolean isDeferred);
}
