package atws.activity.image;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.app.LoginSubscription;

/**
 * The program's first screen after the launcher: the authenticator's welcome screen, whose Trade
 * button leads on to login.
 */
public class StartupActivity extends IbKeyActivity<WelcomeController> {
    private static final String FROM_TRADING_SESSION = "atws.activity.image.FromTradingSession";

    private static boolean s_started;

    /** True once the startup screen was created in this process. */
    public static boolean isStarted() {
        return s_started;
    }

    /** A new application object starts a new process: its startup screen was not created yet. */
    public static void clear() {
        s_started = false;
    }

    /**
     * Replaces the startup screen with the login screen (the probability lab's screen in its build).
     */
    public static void finishAndStartLoginActivity(IbKeyActivity activity) {
        activity.startActivity(new Intent(activity, LoginSubscription.getLoginActivityClass()));
        activity.finish();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        s_started = true;
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected WelcomeController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        boolean fromTradingSession = getIntent().getBooleanExtra(FROM_TRADING_SESSION, false);
        return new WelcomeController(savedInstanceState, activity, containerId, WelcomeController.createArguments(fromTradingSession));
    }
}
