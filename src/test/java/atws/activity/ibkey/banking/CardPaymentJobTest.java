/*
 * Covers card payments on a registered device. It tests a typed pre-authorization against the
 * stub's 1500 balance, and payments pushed by the server that open the pre-authorization screen
 * with no click. It also covers the two navigation buttons of banking's toolbar: the drawer after
 * login and the back arrow before it. Each test registers alice with PIN 2468 and reads balances
 * and lock state straight from the authenticator stub to confirm what the screens report.
 */
package atws.activity.ibkey.banking;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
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
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** A card payment is pre-authorized within the card's balance; above it, it is refused. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentJobTest {
    private BrokerageServer brokerage;
    private AuthenticatorServer server;

    /**
     * Fresh stubs for each test, so the balance always starts at 1500.
     */
    @Before public void setUp() throws Exception {
        brokerage = LoginSteps.startServer();
        server = KeySteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(brokerage);
        server.stop();
    }

    @Test public void preAuthorizeWithinBalance() {
        StartupActivity welcome = BankSteps.registered(server, "2468");
        welcome.findViewById(R.id.bankingButton).performClick();
        IbKeyCardPreAuthActivity card = LoginSteps.next(welcome, IbKeyCardPreAuthActivity.class);
        KeySteps.click(KeySteps.fragment(card, "card"), R.id.preAuthorizeButton);
        View amount = KeySteps.fragment(card, "select_amount");
        Spinner merchants = amount.findViewById(R.id.merchantSpinner);
        assertTrue(LoginSteps.waitFor(() -> merchants.getCount() == 2));

        // the card can spend 1500: 2000 is refused
        KeySteps.type(amount, R.id.amountHolder, "2000");
        KeySteps.click(amount, R.id.authorizeButton);
        BankSteps.pin(card, "2468");
        // The refusal shows in the alert text, and the server balance stays at 1500, so nothing
        // was reserved.
        assertTrue(KeySteps.alert(card).contains(ActivationError.DC_01_INSUFFCIENT_FUNDS.getMessage()));
        assertEquals(1500, server.balance("alice"), 0);
        // Dismissing the alert goes back to the amount form, which is looked up again before the
        // next amount is typed.
        KeySteps.click(KeySteps.fragment(card, "alert"), R.id.alertActionButton);

        amount = KeySteps.fragment(card, "select_amount");
        KeySteps.type(amount, R.id.amountHolder, "400");
        KeySteps.click(amount, R.id.authorizeButton);
        BankSteps.pin(card, "2468");
        assertTrue(KeySteps.alert(card).startsWith(card.getString(R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_RECEIVED)));
        // 400 is accepted: 1500 - 400 leaves 1100 on the server.
        assertEquals(1100, server.balance("alice"), 0);
    }

    /** A payment pushed to the device opens its pre-authorisation: approved with the PIN; the next refused by disabling the card. */
    @Test public void pushedPaymentApprovedThenRefused() {
        // (the registration's report, whose banking services show the banking button, gave the server the push endpoint)
        StartupActivity welcome = BankSteps.registered(server, "2468");
        server.pushPayment("alice", "Corner Market", "42.50");
        // The push alone, with no click, must start the pre-authorization activity, which is
        // awaited as started from the welcome screen.
        IbKeyCardPreAuthActivity card = LoginSteps.waitForActivity(welcome, IbKeyCardPreAuthActivity.class);
        View payment = KeySteps.fragment(card, "PushPreauthTag");
        assertEquals("Corner Market", ((TextView) payment.findViewById(R.id.merchantTextView)).getText().toString());
        assertEquals("42.50", ((TextView) payment.findViewById(R.id.amountTextView)).getText().toString());
        KeySteps.click(payment, R.id.authorizeButton);
        BankSteps.pin(card, "2468");
        assertTrue(KeySteps.alert(card).startsWith(card.getString(R.string.IBKEY_DEBITCARD_AUTHORIZATION_SUCCESSFUL)));
        // Approving 42.50 leaves 1500 - 42.50 = 1457.5.
        assertEquals(1457.5, server.balance("alice"), 0);
        KeySteps.click(KeySteps.fragment(card, "alert"), R.id.alertActionButton);
        // Closing the success alert finishes the activity, and going back to the welcome screen
        // lets the next push open a new instance.
        assertTrue(card.isFinishing());
        LoginSteps.back(card, welcome);

        server.pushPayment("alice", "City Fuel", "60");
        IbKeyCardPreAuthActivity refused = LoginSteps.waitForActivity(welcome, IbKeyCardPreAuthActivity.class);
        // The second push is answered with Disable card. After the confirmation and PIN the card
        // is locked, and the 60 is not taken, so the balance stays at 1457.5.
        KeySteps.click(KeySteps.fragment(refused, "PushPreauthTag"), R.id.disableCardButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BankSteps.pin(refused, "2468");
        assertTrue(KeySteps.alert(refused).startsWith(refused.getString(R.string.IBKEY_DEBITCARD_DISABLE_SUCCESS)));
        assertTrue(server.cardLocked("alice"));
        assertEquals(1457.5, server.balance("alice"), 0);
    }

    /** The drawer's Banking shows the drawer's button, which opens the drawer. */
    @Test public void bankingsNavigationButtonOpensTheDrawer() {
        StartupActivity welcome = BankSteps.registered(server, "2468");
        // Logging in to trade reaches the main screen, whose drawer lists Banking.
        QuotesActivity main = KeySteps.mainScreen(KeySteps.trade(welcome, "alice", "alice123"));
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Banking");
        // Opening the drawer from the banking screen itself shows that its navigation button is
        // the drawer's.
        NavSteps.openDrawer((IbKeyCardPreAuthActivity) NavSteps.opened(main));
    }

    /** Banking from the welcome screen, with no drawer before login, shows a back arrow that goes back to the welcome screen. */
    @Test public void bankingsBackArrowGoesBackToTheWelcomeScreen() {
        StartupActivity welcome = BankSteps.registered(server, "2468");
        welcome.findViewById(R.id.bankingButton).performClick();
        IbKeyCardPreAuthActivity card = LoginSteps.next(welcome, IbKeyCardPreAuthActivity.class);
        // Before login there is no drawer, so the navigation button is a back arrow. Clicking it
        // finishes banking, while the welcome screen stays open.
        assertTrue(NavSteps.isBackButton(card));
        card.getTwsToolbar().getNavigationView().performClick();
        assertTrue(LoginSteps.waitFor(card::isFinishing));
        LoginSteps.back(card, welcome);
        assertFalse(welcome.isFinishing());
    }
}
