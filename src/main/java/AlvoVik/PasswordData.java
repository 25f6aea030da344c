package AlvoVik;

/**
 * A message delivered by the authenticator server for another session: its type and two named
 * values, the second of which is the new password.
 */
public class PasswordData {
    public final String password;

    PasswordData(String msgType, String name1, String name2, String value1, String value2) {
        this.password = value2;
    }
}
