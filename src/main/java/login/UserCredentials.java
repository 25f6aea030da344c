package login;

/**
 * The user a single-sign-on request is made for.
 */
public class UserCredentials {
    private final String loginName;

    public UserCredentials(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginName() {
        return loginName;
    }

    public String userName() {
        return loginName;
    }
}
