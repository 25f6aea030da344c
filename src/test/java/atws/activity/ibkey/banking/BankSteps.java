package atws.activity.ibkey.banking;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.app.R;
import stubs.authenticator.AuthenticatorServer;

/** Steps of the banking jobs: the registered device's banking button, the PIN entry. */
final class BankSteps {
    private BankSteps() {
    }

    /** From the program's start: alice registers this device with the PIN; returns the welcome screen once its banking button shows. */
    static StartupActivity registered(AuthenticatorServer server, String pin) {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", pin);
        View banking = welcome.findViewById(R.id.bankingButton);
        assertTrue(LoginSteps.waitFor(() -> banking.getVisibility() == View.VISIBLE));
        return welcome;
    }

    /** Types the PIN into the PIN entry the screen asks with and submits it. */
    static void pin(FragmentActivity a, String pin) {
        View entry = KeySteps.fragment(a, "pin");
        KeySteps.type(entry, R.id.alertPinHolder, pin);
        KeySteps.click(entry, R.id.alertActionButton);
    }
}
