package atws.activity.account;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.portfolio.PortfolioSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** The account from the drawer shows net liquidation, buying power and excess liquidity; another account shows its own. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AccountJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        // The order matters: both tests pick by position, with U1000001 at index 0 and U1000002 at
        // index 1.
        server.state().setAccounts("alice", Arrays.asList("U1000001", "U1000002"));
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /**
     * True once every given text is somewhere among the pager's collected texts, as judged by
     * LoginSteps.waitFor; position and order are not checked, and a text listed twice needs only
     * one occurrence.
     */
    private static boolean shows(AccountActivity account, String... texts) {
        return LoginSteps.waitFor(() -> PortfolioSteps.texts(account, account.findViewById(R.id.viewPager)).containsAll(Arrays.asList(texts)));
    }

    /**
     * Each assertion's message is the pager's texts read before the wait, so a failure prints what
     * was on screen at that moment.
     */
    @Test public void accountValuesOfTheChosenAccount() {
        AccountActivity account = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Account", AccountActivity.class);
        // one account picker: the user has no allocations, so the sub-allocations' picker hides
        assertTrue(account.findViewById(R.id.account_selector_container).findViewById(R.id.account_choicer).isShown());
        assertFalse(account.findViewById(R.id.subAllocation_selector_container).findViewById(R.id.account_choicer).isShown());
        // U1000001: cash 25,000 USD, 1,000 EUR, 12.50 GBP, 8 CHF at the stand-in's rates (EUR.USD at 1.085); 100 ALPHA at 100, 200 BETA at 50, 2 and 3 ALPHA options at 5 and 2
        assertTrue(PortfolioSteps.texts(account, account.findViewById(R.id.viewPager)).toString(),
                shows(account, "Net Liquidation", "47,709.97", "Excess Liquidity", "42,309.97", "Buying Power", "147,639.86"));

        // After the SWITCH_TO entry, the latest dialog is an androidx AlertDialog; clicking its
        // list position 1 picks U1000002.
        PortfolioSteps.menu(account, account.getString(R.string.SWITCH_TO));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // U1000002: 5,000 USD and 400 GAMMA at 25
        assertTrue(PortfolioSteps.texts(account, account.findViewById(R.id.viewPager)).toString(),
                shows(account, "Net Liquidation", "15,000.00", "Excess Liquidity", "12,500.00", "Buying Power", "40,000.00"));
        // the account chooser names the account shown
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(account, account.findViewById(R.id.account_selector_container)).contains("U1000002")));
    }

    /** The account picked in the portfolio's chooser is the one Account shows, at each opening. */
    @Test public void accountPickedInThePortfolio() {
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Portfolio", PortfolioActivity.class);
        // Each pair is an account and its expected Net Liquidation; U1000002 comes first so that
        // both passes change the account, not just the first.
        for (String[] picked : new String[][]{{"U1000002", "15,000.00"}, {"U1000001", "47,709.97"}}) {
            portfolio.findViewById(R.id.account_choicer).performClick();
            LoginSteps.idle();
            // The chooser dialog's content view has one child that holds a row per account.
            ViewGroup accounts = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            // Both rows must exist before one is clicked by index.
            assertTrue(NavSteps.frames(portfolio, () -> accounts.getChildCount() == 2));
            accounts.getChildAt(picked[0].equals("U1000002") ? 1 : 0).performClick();
            LoginSteps.idle();
            AccountActivity account = PortfolioSteps.fromDrawer(portfolio, "Account", AccountActivity.class);
            assertTrue(PortfolioSteps.texts(account, account.findViewById(R.id.account_selector_container)).contains(picked[0]));
            assertTrue(PortfolioSteps.texts(account, account.findViewById(R.id.viewPager)).toString(), shows(account, "Net Liquidation", picked[1]));
            // The freshly opened Portfolio replaces the old reference, so the next pass works on
            // the current screen.
            portfolio = PortfolioSteps.fromDrawer(account, "Portfolio", PortfolioActivity.class);
        }
    }
}
