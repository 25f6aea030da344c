package atws.activity.ibkey;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.RuntimeEnvironment;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.ibkey.platform.IbKeyPlatformContext;
import stubs.authenticator.AuthenticatorServer;

/** Steps of the authenticator's jobs: its stand-in, the welcome screen, the registration's screens. */
public final class KeySteps {
    private KeySteps() {
    }

    /** Starts the authenticator stand-in on a free port and points the app's server setting at it. */
    public static AuthenticatorServer startServer() throws Exception {
        return startServer(new AuthenticatorServer());
    }

    public static AuthenticatorServer startServer(AuthenticatorServer server) throws Exception {
        new IbKeyPlatformContext(RuntimeEnvironment.getApplication()).putString(IbKeyPlatformContext.SERVER_URL, server.start(0));
        return server;
    }

    /** From the welcome screen: Trade, then the user's login; returns the screen after it (NavMenuBlankActivity). */
    public static LoginActivity trade(StartupActivity welcome, String user, String password) {
        welcome.findViewById(R.id.tradeButton).performClick();
        LoginActivity form = LoginSteps.next(welcome, LoginActivity.class);
        LoginSteps.submit(form, user, password);
        return form;
    }

    /** After the login: the main screen (the watchlists), with the screen under it kept for the drawer's steps. */
    public static QuotesActivity mainScreen(LoginActivity form) {
        NavSteps.blank = LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        return LoginSteps.next(NavSteps.blank, QuotesActivity.class);
    }

    /** From the welcome screen: the user logs in and opens the drawer's Authenticate; returns the challenge screen. */
    public static IbKeyChallengeActivity authenticate(StartupActivity welcome, String user, String password) {
        QuotesActivity main = mainScreen(trade(welcome, user, password));
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Authenticate");
        return (IbKeyChallengeActivity) NavSteps.opened(main);
    }

    /**
     * The challenge screen answers the challenge (null: the one it was given) with the PIN: returns the
     * passcode it shows, without its space, or else the text of the error it shows (then closed).
     */
    public static String generate(FragmentActivity a, String pin, String challenge) {
        View screen = fragment(a, "ChallengeTag");
        TextView passcode = screen.findViewById(R.id.passcodeTextView);
        passcode.setText("");
        type(screen, R.id.pinInputLayout, pin);
        if (challenge != null) {
            type(screen, R.id.challengeInputLayout, challenge);
        }
        click(screen, R.id.generatePasscodeLoginButton);
        assertTrue(LoginSteps.waitFor(() -> passcode.length() > 0 || a.getSupportFragmentManager().findFragmentByTag("alert") != null));
        if (passcode.length() > 0) {
            return passcode.getText().toString().replace(" ", "");
        }
        String text = alert(a);
        click(fragment(a, "alert"), R.id.alertActionButton);
        return text;
    }

    /** The program's start: the launcher, then the welcome screen. */
    public static StartupActivity welcome() {
        LauncherActivity launcher = org.robolectric.Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return LoginSteps.next(launcher, StartupActivity.class);
    }

    /** Waits for the screen's fragment with this tag to be shown; returns its view. */
    public static View fragment(FragmentActivity a, String tag) {
        assertTrue("no " + tag + " on " + a.getClass().getSimpleName(), LoginSteps.waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && f.getView() != null;
        }));
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Waits for the alert the flow shows and returns its text. */
    public static String alert(FragmentActivity a) {
        View alert = fragment(a, "alert");
        return ((TextView) alert.findViewById(R.id.alertTitle)).getText() + " " + ((TextView) alert.findViewById(R.id.alertText)).getText();
    }

    /** Types into the text field inside a TextInputLayout (or a plain field). */
    public static void type(View root, int id, String text) {
        View v = root.findViewById(id);
        assertNotNull(v);
        ((TextView) (v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : v)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        LoginSteps.idle();
    }

    /** The credentials screen of the registration: user and password, then log in. */
    public static void logIn(FragmentActivity a, String user, String password) {
        View form = fragment(a, "streamline");
        type(form, R.id.userNameHolder, user);
        type(form, R.id.passwordHolder, password);
        click(form, R.id.loginButton);
    }

    /** The activation screen: the code (when asked for) and the PIN, twice for a new PIN. */
    public static void activate(FragmentActivity a, String code, String pin) {
        View form = fragment(a, "activation");
        if (code != null) {
            type(form, R.id.activation_code_holder, code);
        }
        type(form, R.id.pin_holder, pin);
        if (form.findViewById(R.id.repeat_pin_holder).getVisibility() == View.VISIBLE) {
            type(form, R.id.repeat_pin_holder, pin);
        }
        click(form, R.id.actionButton);
    }

    /** Registers this device from the welcome screen for a user without a second factor; returns to the welcome screen. */
    public static void register(StartupActivity welcome, AuthenticatorServer server, String user, String password, String pin) {
        welcome.findViewById(R.id.registerButton).performClick();
        FragmentActivity register = LoginSteps.next(welcome, atws.activity.ibkey.enableuser.IbKeyEnableUserActivity.class);
        click(fragment(register, "info"), R.id.continueButton);
        logIn(register, user, password);
        click(fragment(register, "phone"), R.id.sendCodeButton);
        fragment(register, "activation");
        activate(register, server.activationCode(user), pin);
        click(fragment(register, "alert"), R.id.alertActionButton);
        LoginSteps.back(register, welcome);
    }
}
