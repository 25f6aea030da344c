package atws.shared.auth.token;

import androidx.fragment.app.FragmentManager;

import credentials.LoginCredentials;

/**
 * Callback of a login screen for the credentials the user entered; dialogs it needs are shown with
 * the given fragment manager.
 */
public abstract class CredentialsCallback extends TokenCallback {
    private final FragmentManager fragmentManager;

    public CredentialsCallback(TokenCallback listener, FragmentManager fragmentManager) {
        super(listener);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void deliver(LoginCredentials credentials) {
        onCredentials(credentials);
    }

    public abstract void onCredentials(LoginCredentials credentials);
}
