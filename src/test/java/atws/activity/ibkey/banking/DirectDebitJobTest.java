package atws.activity.ibkey.banking;

import static org.junit.Assert.*;

import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.ibkey.KeySteps;
import atws.activity.ibkey.directdebit.IbKeyDdActivity;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** A direct debit request is approved, another rejected. */
@RunWith(RobolectricTestRunner.class)
public class DirectDebitJobTest {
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

    @Test public void approveAndReject() {
        server.banking("alice", "DIRECT_DEBIT");
        long power = server.directDebit("alice", 120.5, "Power Company");
        long gym = server.directDebit("alice", 45, "City Gym");
        StartupActivity welcome = BankSteps.registered(server, "2468");
        welcome.findViewById(R.id.bankingButton).performClick();
        IbKeyDdActivity dd = LoginSteps.next(welcome, IbKeyDdActivity.class);
        BankSteps.pin(dd, "2468");

        decide(dd, "Power Company", R.id.authorizeButton);
        assertTrue(KeySteps.alert(dd).startsWith(dd.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_TITLE)));
        assertEquals("AFFIRMED", server.requestState("alice", power));
        KeySteps.click(KeySteps.fragment(dd, "alert"), R.id.alertActionButton);
        // back in the list, the approved request is read again: no longer to review
        assertTrue(LoginSteps.waitFor(() -> review(dd, "Power Company") == null && review(dd, "City Gym") != null));

        decide(dd, "City Gym", R.id.denyButton);
        assertTrue(KeySteps.alert(dd).startsWith(dd.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_DENIED_TITLE)));
        assertEquals("REJECTED", server.requestState("alice", gym));
    }

    /** A request that came without a description is listed with its amount. */
    @Test public void aRequestWithoutDescriptionIsListed() {
        server.banking("alice", "DIRECT_DEBIT");
        server.directDebit("alice", 45, null);
        StartupActivity welcome = BankSteps.registered(server, "2468");
        welcome.findViewById(R.id.bankingButton).performClick();
        IbKeyDdActivity dd = LoginSteps.next(welcome, IbKeyDdActivity.class);
        BankSteps.pin(dd, "2468");
        assertTrue("the request's row is not listed", LoginSteps.waitFor(() -> review(dd, "45.0") != null));
    }

    /** On a direct-debit-only device the drawer's Direct Debit lists the requests after the PIN; a pending one says it may be authorized, and is. */
    @Test public void theDrawersDirectDebitAuthorizesARequest() {
        server.banking("alice", "DIRECT_DEBIT");
        long power = server.directDebit("alice", 120.5, "Power Company");
        StartupActivity welcome = BankSteps.registered(server, "2468");
        QuotesActivity main = KeySteps.mainScreen(KeySteps.trade(welcome, "alice", "alice123"));
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.IBKEY_DIRECTDEBIT_TITLE));
        IbKeyDdActivity dd = (IbKeyDdActivity) NavSteps.opened(main);
        BankSteps.pin(dd, "2468");

        decide(dd, "Power Company", R.id.authorizeButton);
        assertTrue(KeySteps.alert(dd).startsWith(dd.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_TITLE)));
        assertEquals("AFFIRMED", server.requestState("alice", power));
    }

    /** The direct debit screen's toolbar has the welcome screen's colour, its navigation button tinted as there (white on it). */
    @Test public void theDirectDebitToolbarIsTheOthers() {
        server.banking("alice", "DIRECT_DEBIT");
        StartupActivity welcome = BankSteps.registered(server, "2468");
        TwsToolbar other = welcome.findViewById(R.id.twsToolbar0);
        welcome.findViewById(R.id.bankingButton).performClick();
        TwsToolbar toolbar = LoginSteps.next(welcome, IbKeyDdActivity.class).findViewById(R.id.twsToolbar0);
        assertTrue("no background: " + toolbar.getBackground(), toolbar.getBackground() instanceof ColorDrawable);
        assertEquals(((ColorDrawable) other.getBackground()).getColor(), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertTrue(toolbar.getNavigationView().isShown());
        assertNotNull(tint(toolbar));
        assertEquals(tint(other), tint(toolbar));
    }

    /** The colour filter of the toolbar's navigation button (of its hamburger under the badge). */
    private static ColorFilter tint(TwsToolbar toolbar) {
        Drawable icon = ((ImageView) toolbar.getNavigationView()).getDrawable();
        return icon instanceof LayerDrawable ? ((LayerDrawable) icon).findDrawableByLayerId(R.id.hamburger).getColorFilter() : icon.getColorFilter();
    }

    /** In the list, the request's review opens it; the button decides, confirmed by the PIN. */
    private static void decide(IbKeyDdActivity dd, String description, int button) {
        assertTrue(LoginSteps.waitFor(() -> review(dd, description) != null));
        review(dd, description).performClick();
        // the request is read again first: its buttons show once it is
        View authorization = KeySteps.fragment(dd, "authorization");
        assertTrue(LoginSteps.waitFor(() -> authorization.findViewById(button).isShown()));
        // with Authorize shown, the text above the buttons says so
        assertEquals("This request waits for your authorization.", ((TextView) authorization.findViewById(R.id.descriptionTextView)).getText().toString());
        KeySteps.click(authorization, button);
        BankSteps.pin(dd, "2468");
    }

    /** The review button of the request's row in the list, or null. */
    private static View review(IbKeyDdActivity dd, String description) {
        RecyclerView list = KeySteps.fragment(dd, "requests").findViewById(R.id.requestRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView amount = list.getChildAt(i).findViewById(R.id.amountTextView);
            if (amount != null && amount.getText().toString().contains(description)) {
                return list.getChildAt(i).findViewById(R.id.reviewButton);
            }
        }
        return null;
    }
}
