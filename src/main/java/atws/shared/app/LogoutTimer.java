/*
 * Runs when the logout timeout armed by AutoLogout.scheduleTimer fires. It logs out unless the
 * connection is currently dropped and token or read-only auth is allowed; in that case it sets
 * WAITING_FOR_TOKEN_CONFIRMATION and passes a TokenAuthCallback to settings.authenticate.
 */
package atws.shared.app;

import atws.shared.app.AutoLogout.LogoutState;
import login.params.LoginParameters;
import app.control.DisconnectReason;
import app.control.LoginError;

class LogoutTimer implements Runnable {
  final AutoLogout autoLogout;
  final AppSettings settings;

  LogoutTimer(AutoLogout autoLogout, AppSettings settings) {
    this.autoLogout = autoLogout;
    this.settings = settings;
  }

  @Override
  public void run() {
    if (AutoLogout.state != LogoutState.DROP_CONNECTION || (!AutoLogout.canDropWithToken(settings) && !AutoLogout.canDropWithReadOnly(settings))) {
      logoutByTimer(false);
    } else {
      AutoLogout.state = LogoutState.WAITING_FOR_TOKEN_CONFIRMATION;
      AutoLogout.LOG.log("Allowed to use RO(PST) or TST", true);

      LoginParameters p = settings.getLoginParameters();
      settings.authenticate(new TokenAuthCallback(this, p));
    }
  }

  final void logoutByTimer(boolean byTokenFallback) {
    AutoLogout.LOG.log("By timer", true);

    // byTokenFallback separates a failed token attempt (OTHER_LOGOUT) from a plain timeout
    // (TIMEOUT_LOGOUT).
    AutoLogout.state = byTokenFallback ? LogoutState.OTHER_LOGOUT : LogoutState.TIMEOUT_LOGOUT;
    Disconnector.disconnect(DisconnectReason.AUTO_LOGOUT, false, LoginError.UNKNOWN);
  }
}
