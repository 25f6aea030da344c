package orders;

/**
 * Receives the text describing an account for an order (its id and type) for a request key.
 */
public interface AccountInfoListener {
    void onInfo(String info, String requestKey);

    void onError(String requestKey);
}
