package data.user;

import login.UserCredentials;

/**
 * The user name of the session together with the credentials it logged in with.
 */
public class UserName {
    private final String m_name;
    private final UserCredentials m_credentials;

    public UserName(String name, UserCredentials credentials) {
        m_name = name;
        m_credentials = credentials;
    }

    public String getName() {
        return m_name;
    }

    public UserCredentials getCredentials() {
        return m_credentials;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
