package atws.shared.sso;

import com.connection.auth2.SessionToken;

import java.util.Properties;

/**
 * Receives the result of a single-sign-on request: the properties the SSO server returned (URL,
 * or ERROR), with the session token they were made with when there is one.
 */
public interface SsoCallback {
    void onSsoResult(SsoRequest request, Properties result);

    default void onSsoResultWithToken(SsoRequest request, Properties result, SessionToken token) {
        onSsoResult(request, result);
    }

    default void onCancel() {
    }

    default void onFullAuthRequired() {
    }
}
