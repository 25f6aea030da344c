package AlvoVik;

/**
 * Result of a password request.
 */
public interface PasswordCallback extends ErrorCallback {
    void onSuccess(PasswordData data);
}
