/*
 * Drives the card screen end to end under Robolectric, against a brokerage stub and an
 * authenticator stub that are started before each test and stopped after it. A registered device
 * opens banking, locks and unlocks the card with the PIN, reads the spendable balance after a
 * wrong PIN and then the right one, and lists the pre-authorization merchants. Each step looks up
 * the "card" fragment anew through KeySteps.fragment instead of holding one view. The server's
 * lock state is checked alongside the screen.
 */
package atws.activity.ibkey.banking;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import AlvoVik.ActivationError;
import atws.activity.ibkey.KeySteps;
import atws.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.app.R;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** The card is locked and unlocked; what it can spend and the merchants are shown. */
@RunWith(RobolectricTestRunner.class)
public class CardLockJobTest {
    private BrokerageServer brokerage;
    private AuthenticatorServer server;

    /**
     * Both stubs are created fresh for each test and tearDown ends both, so no lock state or
     * balance carries over between tests.
     */
    @Before public void setUp() throws Exception {
        brokerage = LoginSteps.startServer();
        server = KeySteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(brokerage);
        server.stop();
    }

    @Test public void lockUnlockBalanceAndMerchants() {
        // Registration uses PIN 2468, so every PIN typed below must match it; 1111 differs on
        // purpose.
        StartupActivity welcome = BankSteps.registered(server, "2468");
        welcome.findViewById(R.id.bankingButton).performClick();
        IbKeyCardPreAuthActivity card = LoginSteps.next(welcome, IbKeyCardPreAuthActivity.class);

        // locking asks for a confirmation, then the PIN
        ((CompoundButton) KeySteps.fragment(card, "card").findViewById(R.id.disableCardSwitch)).setChecked(true);
        // Runs pending main-looper work so the confirmation dialog exists before getLatestDialog
        // reads it.
        LoginSteps.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BankSteps.pin(card, "2468");
        assertTrue(LoginSteps.waitFor(() -> server.cardLocked("alice")));
        // The lock is checked twice: on the server, and by the pre-authorize button becoming
        // disabled.
        assertTrue(LoginSteps.waitFor(() -> !KeySteps.fragment(card, "card").findViewById(R.id.preAuthorizeButton).isEnabled()));

        ((CompoundButton) KeySteps.fragment(card, "card").findViewById(R.id.disableCardSwitch)).setChecked(false);
        // Unlocking opens no confirmation dialog here, only the PIN entry.
        BankSteps.pin(card, "2468");
        assertTrue(LoginSteps.waitFor(() -> KeySteps.fragment(card, "card").findViewById(R.id.preAuthorizeButton).isEnabled()));
        assertFalse(server.cardLocked("alice"));

        // a wrong PIN opens no keys: the balance is not asked
        KeySteps.click(KeySteps.fragment(card, "card"), R.id.balanceButton);
        BankSteps.pin(card, "1111");
        // With the wrong PIN, the balance text shows the read-failure message instead of an
        // amount.
        assertTrue(LoginSteps.waitFor(() -> ActivationError.FAILED_TO_READ_DATA.getMessage().equals(balance(card))));
        KeySteps.click(KeySteps.fragment(card, "card"), R.id.balanceButton);
        BankSteps.pin(card, "2468");
        // The expected text is the format string filled with "1500 USD", alice's balance on the
        // stub.
        assertTrue(LoginSteps.waitFor(() -> card.getString(R.string.IBKEY_DEBITCARD_SPENDABLE, "1500 USD").equals(balance(card))));

        KeySteps.click(KeySteps.fragment(card, "card"), R.id.preAuthorizeButton);
        Spinner merchants = KeySteps.fragment(card, "select_amount").findViewById(R.id.merchantSpinner);
        // The spinner fills later, so the count of 2 is waited for before the items are read by
        // position.
        assertTrue(LoginSteps.waitFor(() -> merchants.getCount() == 2));
        assertEquals("Corner Market", merchants.getItemAtPosition(0).toString());
        assertEquals("City Fuel", merchants.getItemAtPosition(1).toString());
    }

    /**
     * Reads the balance line from the current card fragment, looking it up on each call so that
     * repeated checks see the latest view.
     */
    private static String balance(IbKeyCardPreAuthActivity card) {
        return ((TextView) KeySteps.fragment(card, "card").findViewById(R.id.balanceText)).getText().toString();
    }
}
