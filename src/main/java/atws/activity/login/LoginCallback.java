/*
 * The contract between the login and connection code and the app, implemented by
 * atws.app.LoginSubscription. The getters supply what a login needs: connection parameters,
 * session state, bulletins and the login state provider. The on- methods report each step,
 * challenge and outcome of a login and of the session after it. The is- methods answer the login's
 * questions about the current mode.
 */
package atws.activity.login;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthState;
import com.connection.auth2.GridChallengeRequest;
import com.connection.auth2.LoginTransport;
import com.connection.auth2.PermanentTokenRequest;
import com.connection.auth2.SecondFactorChallenge;
import com.connection.auth2.SecondFactorSelectionRequest;
import com.connection.auth2.TokenChallengeRequest;
import com.connection.auth2.TokenType;
import com.connection.errors.ConnectionError;

import atws.shared.activity.login.LoginStateProvider;
import atws.shared.app.DemoEmailState;
import atws.shared.app.SessionStateHolder;
import atws.shared.bulletins.BulletinsHandler;
import credentials.LoginCredentials;
import login.LoginResponse;

/**
 * What the login and the connection tell the app (atws.app.LoginSubscription implements it): the
 * steps of the login, its result, and the session's end.
 */
public interface LoginCallback {
    LoginCredentials getConnectionParams();

    SessionStateHolder getStateHolder();

    BulletinsHandler getBulletinsHandler();

    LoginStateProvider getLoginStateProvider();

    /**
     * These report progress and the outcome of one login attempt: its start, progress value,
     * success with its response, or a connection or authentication error.
     */
    void onAuthStarted();

    void onProgress(int progress);

    void onLogin(LoginResponse response, LoginTransport transport);

    void onLoginError(ConnectionError error, LoginTransport transport);

    void onAuthError(String user, LoginTransport transport);

    /**
     * These report how a running session ends or changes: lost connection, competing session,
     * redirect, end, reset, or password expiry.
     */
    void onConnectionLost();

    void onCompetition(String message);

    void onRedirect(String url);

    void onSessionEnd();

    void onSessionReset();

    void onPasswordExpiry(long passwordExpiration);

    /**
     * Each challenge passes the request or processor that the user's answer must go back through.
     */
    void onSecondFactorChallenge(AuthProcessor requestor, SecondFactorChallenge.Options params);

    void onTokenChallenge(TokenChallengeRequest requestor);

    void onAuthentication(AuthProcessor requestor);

    void onGridChallenge(GridChallengeRequest requestor);

    void onSecondFactorSelection(SecondFactorSelectionRequest requestor);

    void onPermanentTokenRequest(PermanentTokenRequest requestor);

    void onB2fRo();

    void onContactUsPin();

    void onDemoEmailState(DemoEmailState response);

    DemoEmailState.Status getDemoEmailStatus(String demoEmail);

    /**
     * These expose and set the authentication handlers and listener for the current login.
     */
    AuthHandler getAuthProcessors();

    void setAuthListener(AuthState.Listener listener);

    boolean isLoginInProgress();

    boolean isFromEnrollActivity();

    boolean isSimulatedTrading();

    boolean isIbKeyOnly();

    boolean isIbKeyEnabled();

    boolean isTokenLogin();

    boolean isSecureLoginEnabled();

    boolean isChallengeEnabled();

    TokenType getTokenType();

    boolean isConsentSatisfied();

    boolean isIbKeyAuthRequired();

    void runOnUi(Runnable runnable);

    void resetWatchlists();
}
