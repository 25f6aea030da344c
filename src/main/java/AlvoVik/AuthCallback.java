package AlvoVik;

/**
 * Answer to a debit card payment authorization: whether the server approved it and the approval's
 * end (EXPIRATION, epoch ms) as the server sent it.
 */
public interface AuthCallback extends ErrorCallback {
    void onAuthResult(boolean approved, String expires);
}
