package AlvoVik;

/**
 * A one-time password delivered by the authenticator server.
 */
public class PasswordData {
    public final String password;

    public PasswordData(String password) {
        this.password = password;
    }
}
