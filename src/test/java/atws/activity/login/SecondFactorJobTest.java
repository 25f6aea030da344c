package atws.activity.login;

import static org.junit.Assert.*;

import android.app.Dialog;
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

import app.control.LoginError;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.shared.activity.login.SelectAuthDialog;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class SecondFactorJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    private String code() {
        return server.login().lastCode("bob");
    }

    @Test public void secondFactorCodeNewCodeAndOtherDevice() {
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "bob", "bob123");
        AuthActivity auth = LoginSteps.waitForActivity(form, AuthActivity.class);

        // a new code: the delivery method dialog, then the stand-in makes another code
        String first = code();
        Object asked = auth.authProcessor();
        auth.findViewById(R.id.button_req_new_security_code).performClick();
        AlertDialog delivery = (AlertDialog) ShadowDialog.getLatestDialog();
        delivery.getListView().performItemClick(null, 0, 0);
        // the app has the new code's challenge before the user goes on (else it could come after the change of device)
        AuthActivity shown = auth;
        assertTrue(LoginSteps.waitFor(() -> !first.equals(code()) && shown.authProcessor() != asked));

        // another device: the device list, pick the second one
        auth.findViewById(R.id.auth_change_device).performClick();
        LoginSteps.back(auth, form);
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelectAuthDialog));
        Dialog devices = ShadowDialog.getLatestDialog();
        ListView list = devices.findViewById(R.id.select_2nd_auth_list);
        assertTrue(list.getAdapter().getCount() >= 2);
        String before = code();
        list.performItemClick(null, 1, 1);
        // the new device's challenge is in before its screen is built (one built while the device is changing closes itself)
        assertTrue(LoginSteps.waitFor(() -> !before.equals(code()) && shown.authProcessor() != null
                && !(shown.authProcessor() instanceof com.connection.auth2.ChangeDeviceProcessor)));
        auth = LoginSteps.waitForActivity(form, AuthActivity.class);

        // a wrong code is refused with its message
        enterWrong(auth, code());

        // the right code logs in
        LoginSteps.back(auth, form);
        LoginSteps.submit(form, "bob", "bob123");
        auth = LoginSteps.waitForActivity(form, AuthActivity.class);
        enter(auth, code());
        LoginSteps.waitForActivity(auth, NavMenuBlankActivity.class);
    }

    @Test public void gridCard() {
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "gina", "gina123");
        AuthActivity auth = LoginSteps.waitForActivity(form, AuthActivity.class);
        // the positions asked come as a picture
        assertNotNull(((ImageView) auth.findViewById(R.id.image_challenge)).getDrawable());

        // a wrong answer is refused
        enterWrong(auth, server.login().lastCode("gina"));

        // the card's values at the positions asked log in
        LoginSteps.back(auth, form);
        LoginSteps.submit(form, "gina", "gina123");
        auth = LoginSteps.waitForActivity(form, AuthActivity.class);
        enter(auth, server.login().lastCode("gina"));
        LoginSteps.waitForActivity(auth, NavMenuBlankActivity.class);
    }

    @Test public void temporaryCode() {
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "kate", "kate123");
        AuthActivity auth = LoginSteps.waitForActivity(form, AuthActivity.class);
        // the temporary code's screen
        assertEquals(android.view.View.VISIBLE, auth.findViewById(R.id.text_temp_sec_code).getVisibility());
        enter(auth, server.login().lastCode("kate"));
        LoginSteps.waitForActivity(auth, NavMenuBlankActivity.class);
    }

    /** Enters a code other than the right one: it is refused with its message. */
    private static void enterWrong(AuthActivity auth, String right) {
        enter(auth, "000000".equals(right) ? "111111" : "000000");
        // the "Connecting..." progress comes first; the refusal follows it
        String refused = LoginError.fromAuthReason(com.connection.auth2.AuthResponse.ErrorReason.INCORRECT_SECURITY_CODE).message();
        LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && refused.equals(String.valueOf(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertEquals(refused, org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    private static void enter(AuthActivity auth, String code) {
        ((TextView) auth.findViewById(R.id.edit_auth_code)).setText(code);
        auth.findViewById(R.id.button_submit).performClick();
        LoginSteps.idle();
    }
}
