/*
 * Logs in with Remember Me ticked against the brokerage server that setUp starts and tearDown
 * ends, then logs out twice to check that the login screen logs back in from the stored token. The
 * first time the fingerprint dialog reads a finger. The second time, with no finger enrolled, the
 * device credential confirmation is answered OK instead.
 */
package atws.activity.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CheckBox;

import com.connection.auth2.TokenStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.AppInstance;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/**
 * With this shadow, Activity's own managed-dialog calls run, so the dialogs the app builds in
 * onCreateDialog(int, Bundle) really appear.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class RememberMeJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void storedTokenUnlockedByFingerprintOrPin() {
        Context app = RuntimeEnvironment.getApplication();
        // The device is made fingerprint-capable and secured before the form opens: permission
        // granted, hardware detected, one finger enrolled, the feature declared and the keyguard
        // secure.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        LoginActivity form = LoginSteps.openLoginForm();
        ((CheckBox) form.findViewById(R.id.remeber_me_check_box)).setChecked(true);
        LoginSteps.submit(form, "alice", "alice123");
        NavMenuBlankActivity blank = LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        // TokenStore must name the user whose token was kept.
        assertEquals("alice", TokenStore.getInstance().rememberedUser());
        // The token sits in the "auth_tokens" preferences under "remembered.token", and
        // Crypto.decrypt must turn that stored string into a non-null value.
        assertNotNull("kept encrypted", atws.security.Crypto.decrypt(app.getSharedPreferences("auth_tokens", 0).getString("remembered.token", null)));

        // logged out, the login screen logs in with the stored token once the finger is read, also when the
        // user left the screen for a moment just as the prompt opened
        AppInstance.instance().getSession().logout();
        LoginActivity again = LoginSteps.waitForActivity(blank, LoginActivity.class);
        // The fingerprint prompt is a fragment tagged "fingerprint", added asynchronously after
        // the login screen opens, hence the wait.
        assertTrue(LoginSteps.waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("fingerprint") != null));
        LoginSteps.pauseAndResume(again);
        // authenticationSucceeds throws IllegalStateException while no authentication is
        // listening, so the supplier retries until the resumed dialog listens again.
        assertTrue(LoginSteps.waitFor(() -> {
            try {
                fingerprint.authenticationSucceeds(); // the finger lies on the sensor until the dialog reads it
                return true;
            } catch (IllegalStateException notListening) {
                return false;
            }
        }));
        blank = LoginSteps.waitForActivity(again, NavMenuBlankActivity.class);
        // isTokenLogin tells this login came from the stored token, not from a typed password.
        assertTrue(AppInstance.instance().isTokenLogin());

        // no finger enrolled: the device's PIN confirms instead
        fingerprint.setDefaultFingerprints(0);
        AppInstance.instance().getSession().logout();
        LoginActivity third = LoginSteps.waitForActivity(blank, LoginActivity.class);
        // Robolectric lists every started screen there and gives the newest: wait until that is the lock screen's
        assertTrue(LoginSteps.waitFor(() -> shadowOf(third).peekNextStartedActivityForResult() != null
                && KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(shadowOf(third).peekNextStartedActivityForResult().intent.getAction())));
        // Unlike peek, getNextStartedActivityForResult takes the intent off the started list;
        // receiveResult then delivers RESULT_OK as if the user confirmed the PIN.
        Intent confirm = shadowOf(third).getNextStartedActivityForResult().intent;
        shadowOf(third).receiveResult(confirm, Activity.RESULT_OK, null);
        LoginSteps.waitForActivity(third, NavMenuBlankActivity.class);
        // Only isLoggedIn is checked here, not isTokenLogin.
        assertTrue(AppInstance.instance().isLoggedIn());
    }
}
