/*
 * Receives the token auth result requested by LogoutTimer: an empty result, or a token the login
 * parameters reject, logs out with OTHER_LOGOUT, while an accepted token restores the dropped
 * connection.
 */
package atws.shared.app;

import com.connection.auth2.AuthCallback;
import com.connection.auth2.AuthHandler;
import com.connection.connect.ConnectionSettings;
import login.params.LoginParameters;

class TokenAuthCallback implements AuthCallback {
  final LoginParameters params;
  final LogoutTimer logoutTimer;

  TokenAuthCallback(LogoutTimer logoutTimer, LoginParameters params) {
    this.logoutTimer = logoutTimer;
    this.params = params;
  }

  @Override
  public void onTokenResult(AuthHandler auth) {
    if (auth.isEmpty()) {
      AutoLogout.LOG.log("User failed to provide token auth! Log out!", true);
      logoutTimer.logoutByTimer(true);
    } else {
      AutoLogout.LOG.log("Switching to token auth " + auth, true);
      if (params.applyToken(auth)) {
        // Set before restoreState so the restored session can consume it through consumeTokenFlag.
        AutoLogout.tokenRequested.set(true);
        logoutTimer.autoLogout.restoreState();
      } else {
        logoutTimer.logoutByTimer(true);
      }
    }
  }

  @Override
  public ConnectionSettings getConnectionSettings() {
    return params.getConnectionSettings();
  }
}
