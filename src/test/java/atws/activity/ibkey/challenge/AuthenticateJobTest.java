/*
 * Exercises the authentication screen after alice registers with PIN 1357: its name plate and PIN
 * help text, response generation, and the theme switch from its page menu. The challenge is typed
 * as "123 456" but checked on the server as "123456" against the device's identifier.
 * ManagedDialogsShadow is installed for the whole class.
 */
package atws.activity.ibkey.challenge;

import static org.junit.Assert.*;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import AlvoVik.ActivationError;
import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.portfolio.PortfolioSteps;
import atws.app.R;
import atws.shared.util.ViewUtils;
import com.ib.ibkey.model.IbKeyInfo;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/**
 * The drawer's Authenticate answers a challenge with the PIN; the server accepts the response, a wrong PIN is
 * refused. The screen shows the authenticator's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AuthenticateJobTest {
    private BrokerageServer brokerage;
    private AuthenticatorServer server;

    @Before public void setUp() throws Exception {
        brokerage = LoginSteps.startServer();
        server = KeySteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(brokerage);
        server.stop();
    }

    @Test public void challengeAndPinGiveAcceptedResponse() {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        IbKeyChallengeActivity challenge = KeySteps.authenticate(welcome, "alice", "alice123");
        // the screen names the authenticator (its templates resolved)
        View screen = KeySteps.fragment(challenge, "ChallengeTag");
        // Both texts are compared in full, so any template left unresolved would fail the test.
        assertEquals("Authenticator", ((TextView) screen.findViewById(R.id.namePlate)).getText().toString());
        assertEquals("Remember your PIN: Authenticator asks for it every time you log in.",
                ((TextView) screen.findViewById(R.id.pinHelpTextView)).getText().toString());
        // a wrong PIN cannot unlock the keys
        assertTrue(KeySteps.generate(challenge, "9999", "123 456").contains(ActivationError.FAILED_TO_READ_DATA.getMessage()));
        // The right PIN yields a response that the server accepts for this device's identifier and
        // the challenge without its space.
        assertTrue(server.accepts(IbKeyInfo.getIdentifier(), "123456", KeySteps.generate(challenge, "1357", "123 456")));
    }

    /** The authentication screen's back arrow takes the text's colour; its dots open its page menu, whose Theme switches to the dark theme. */
    @Test public void itsDotsOpenThePageMenuWhoseThemeSwitchesTheTheme() {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        IbKeyChallengeActivity challenge = KeySteps.authenticate(welcome, "alice", "alice123");
        // The back arrow's filter must equal a SRC_ATOP tint of the theme's primary text colour.
        assertEquals(textColour(challenge), ((ImageView) challenge.getTwsToolbar().getNavigationView()).getColorFilter());
        PortfolioSteps.menuRow(challenge, "Theme").performClick();
        LoginSteps.idle();
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the theme list is chosen; the isDarkTheme check below confirms it is the dark
        // theme. performItemClick needs a view, so the adapter builds one.
        themes.performItemClick(themes.getAdapter().getView(1, null, themes), 1, 1);
        LoginSteps.idle();
        // The theme change recreates the activity, so the new instance is fetched and must differ
        // from the old one.
        IbKeyChallengeActivity dark = LoginSteps.recreated(challenge);
        assertNotSame(challenge, dark);
        assertTrue(ViewUtils.isDarkTheme());
        // The text colours of the two instances must differ, and the dark instance's arrow must
        // follow its own theme.
        assertNotEquals(textColour(challenge), textColour(dark));
        assertEquals(textColour(dark), ((ImageView) dark.getTwsToolbar().getNavigationView()).getColorFilter());
    }

    /** The screen's theme's text colour, as a tint. */
    private static PorterDuffColorFilter textColour(IbKeyChallengeActivity a) {
        // Reads textColorPrimary from the activity's theme, falling back to 0 if it is unset. The
        // array is recycled in finally, even if reading throws.
        android.content.res.TypedArray colours = a.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return new PorterDuffColorFilter(colours.getColor(0, 0), PorterDuff.Mode.SRC_ATOP);
        } finally {
            colours.recycle();
        }
    }
}
