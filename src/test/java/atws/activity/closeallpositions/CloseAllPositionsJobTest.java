/*
 * Runs close-all-positions from start to finish against a stub brokerage server that is started
 * fresh for each test. The close-all feature is allowed on the server before the portfolio menu
 * opens the close screen. Choosing a limit with no price is refused by a toast. Choosing market
 * leads to a preview dialog, and its positive button sends the orders. The test then polls the
 * server until both held positions are zero, waits for the close screen to finish, and checks that
 * the closed holding has left the portfolio list.
 */
package atws.activity.closeallpositions;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.portfolio.PortfolioSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** Close all positions from the portfolio: preview, confirm, the positions become zero; no limit price is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class CloseAllPositionsJobTest {
    /**
     * Assigned in setUp and ended in tearDown for each test, so server state from one test is not
     * carried into the next.
     */
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        // the user may close all positions (bit 34, ALLOW_CLOSEALL)
        server.state().setAllowedFeatures(new BigInteger(server.state().allowedFeatures()).setBit(34).toString());
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void previewConfirmAndThePositionsAreClosed() {
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Portfolio", PortfolioActivity.class);
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.CLOSE_ALL_POSITIONS));
        CloseAllPositionsActivity close = LoginSteps.next(portfolio, CloseAllPositionsActivity.class);

        // Limit is picked but no price is typed, so confirming must stop at the toast, before any
        // preview dialog.
        close.findViewById(R.id.cap_limit).performClick();
        close.findViewById(R.id.cap_confirm).performClick();
        assertEquals(close.getString(R.string.CAP_SELECT_VALID_LIMIT_PRICE), ShadowToast.getTextOfLatestToast());

        close.findViewById(R.id.cap_market).performClick();
        close.findViewById(R.id.cap_confirm).performClick();
        // The preview appears asynchronously, so the test polls until the latest dialog is a
        // showing AlertDialog before casting it.
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        String orders = ((TextView) preview.findViewById(android.R.id.message)).getText().toString();
        // The dialog text doubles as the failure message, so a mismatch shows the listed orders;
        // each held contract must appear with its own sell quantity.
        assertTrue(orders, orders.contains("SELL 100") && orders.contains("1001@SMART") && orders.contains("SELL 200") && orders.contains("1002@SMART"));
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The failure text carries the server's orders and the latest dialog; success needs both
        // positions of account U1000001 to read exactly zero.
        assertTrue(server.state().orders() + " " + ShadowDialog.getLatestDialog(), LoginSteps.waitFor(() -> server.state().position("U1000001", "1001@SMART") == 0 && server.state().position("U1000001", "1002@SMART") == 0));
        assertTrue(LoginSteps.waitFor(close::isFinishing));
        LoginSteps.back(close, portfolio);
        // Polled because the portfolio list refreshes only after the closing orders change the
        // positions.
        assertTrue(PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).toString(), LoginSteps.waitFor(() -> !PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("Alpha Industries")));
    }
}
