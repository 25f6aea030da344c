package atws.activity.portfolio;

import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** The account chooser lists the user's accounts by group; the account chosen there is the one the portfolio and its account data row show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AccountChooserJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        server.state().setAccounts("alice", Arrays.asList("U1000001", "U1000002"));
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the account row drawn
    public void chosenAccountsPositions() {
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Portfolio", PortfolioActivity.class);
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("Alpha Industries")));
        // the account row above the table can be read: its background is not its text's colour
        View row = portfolio.findViewById(R.id.account_chooser_top_container);
        assertTrue(LoginSteps.waitFor(() -> row.isShown() && row.getHeight() > 0));
        android.graphics.Bitmap bg = android.graphics.Bitmap.createBitmap(row.getWidth(), row.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        row.getBackground().draw(new android.graphics.Canvas(bg));
        int text = ((android.widget.TextView) atws.activity.quotes.QuoteSteps.find(row, "U1000001")).getCurrentTextColor();
        assertTrue(Math.abs(android.graphics.Color.luminance(bg.getPixel(1, 1)) - android.graphics.Color.luminance(text)) > 0.5f);

        // Account Data (on by default): the row under the chooser names the account (its own chooser)
        View data = portfolio.findViewById(R.id.account_data_container);
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, data).contains("U1000001")));
        // SPX Portfolio Greeks on: the row shows the account's delta and theta too: 100 ALPHA at 100 and 200 BETA at 50
        // their values; 2 ALPHA 100 calls of 5 days and 3 95 puts of 45 days their model deltas (0.507, -0.295) of 100 ALPHA each,
        // their time values (5 and 2, all their prices) over their days left; turned on in the page menu the title's three dots open
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.SPX_PORTFOLIO_GREEKS));
        assertTrue(PortfolioSteps.texts(portfolio, data).toString(), LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, data).contains(
                "Net Liquidation 47,709.97   Excess Liquidity 42,309.97   Buying Power 147,639.86   Delta 21,298.11   Theta -213.33")));

        portfolio.findViewById(R.id.account_choicer).performClick();
        LoginSteps.idle();
        View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        RecyclerView accounts = (RecyclerView) ((android.view.ViewGroup) content).getChildAt(0);
        assertTrue(NavSteps.frames(portfolio, () -> accounts.getChildCount() == 2));
        // one group, the accounts: shown by its accounts alone
        assertEquals(Arrays.asList("U1000001", "U1000002"), PortfolioSteps.texts(portfolio, accounts).stream()
                .filter(t -> !t.isEmpty()).collect(java.util.stream.Collectors.toList()));
        accounts.getChildAt(1).performClick();

        // U1000002 holds 400 GAMMA
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("Gamma Energy")));
        assertFalse(PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("Alpha Industries"));
        // and the row follows: U1000002 and its values of the row's fields (5,000 USD and 400 GAMMA at 25.00)
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, data).equals(Arrays.asList("U1000002",
                "Net Liquidation 15,000.00   Excess Liquidity 12,500.00   Buying Power 40,000.00   Delta 10,000.00   Theta 0.00"))));
        // turned off, they go
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.SPX_PORTFOLIO_GREEKS));
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, data).equals(Arrays.asList("U1000002",
                "Net Liquidation 15,000.00   Excess Liquidity 12,500.00   Buying Power 40,000.00"))));

        // a screen of the same title without a page menu (the settings) shows no three dots
        NavSteps.openDrawer(portfolio);
        NavSteps.select(portfolio, "Configuration");
        View dots = ((atws.activity.base.BaseActivity<?>) NavSteps.opened(portfolio)).getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id);
        assertFalse(dots.isShown());
    }
}
