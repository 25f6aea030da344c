package atws.shared.activity.login;

/**
 * State of the login in progress, and its cancel.
 */
public interface LoginStateProvider {
    boolean isLoginInProgress();

    void cancelLogin();
}
