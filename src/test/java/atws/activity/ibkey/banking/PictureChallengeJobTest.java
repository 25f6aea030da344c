/*
 * Registers dave, whose login the stub answers with a picture challenge. The secondFactor screen
 * must show the info message and an image whose size matches the stub's width and height. The card
 * response, taken from the stub, must pass and lead to the phone step.
 */
package atws.activity.ibkey.banking;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.ibkey.KeySteps;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.app.R;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** The picture challenge of a registration shows the server's image; its answer passes. */
@RunWith(RobolectricTestRunner.class)
public class PictureChallengeJobTest {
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

    @Test public void pictureChallengeShowsServerImage() {
        StartupActivity welcome = KeySteps.welcome();
        welcome.findViewById(R.id.registerButton).performClick();
        IbKeyEnableUserActivity register = LoginSteps.next(welcome, IbKeyEnableUserActivity.class);
        // The info page's Continue leads to the login that brings up the challenge.
        KeySteps.click(KeySteps.fragment(register, "info"), R.id.continueButton);
        KeySteps.logIn(register, "dave", "dave123");

        View challenge = KeySteps.fragment(register, "secondFactor");
        assertEquals(register.getString(R.string.BINGO_LOGIN_INFO_MESSAGE), ((TextView) challenge.findViewById(R.id.challengeTextView)).getText().toString());
        ImageView image = challenge.findViewById(R.id.challengeImageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The bitmap is compared by size against the stub's own constants.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(AuthenticatorServer.BINGO_WIDTH, shown.getWidth());
        assertEquals(AuthenticatorServer.BINGO_HEIGHT, shown.getHeight());

        // The answer is taken from the stub instead of being written into the test.
        KeySteps.type(challenge, R.id.responseHolder, server.cardResponse("dave"));
        KeySteps.click(challenge, R.id.submitButton);
        View phone = KeySteps.fragment(register, "phone");
        // The phone option tagged 0 must contain the number the stub holds for dave, which shows
        // that the challenge passed.
        assertTrue(((TextView) phone.findViewById(R.id.phoneGroup).findViewWithTag(0)).getText().toString().contains("5554445555"));
    }
}
