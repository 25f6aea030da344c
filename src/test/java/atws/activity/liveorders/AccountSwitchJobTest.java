/*
 * Checks that choosing the second account on Orders & Trades replaces both lists with that
 * account's data. The test gives alice two accounts, each with one working order and one filled
 * order, in the stub server's state. It then checks the first account's orders and trades. It
 * picks the second account from the dialog that the account chooser opens, and checks both tabs
 * again, each time requiring that the first account's rows are gone.
 */
package atws.activity.liveorders;

import static org.junit.Assert.*;

import android.view.ViewGroup;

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
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import com.google.android.material.tabs.TabLayout;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/** Choosing another account on Orders & Trades shows that account's orders and trades. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AccountSwitchJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void anotherAccountReloadsBothLists() {
        BrokerageState state = server.state();
        // Two accounts make the account chooser offer a choice; both are given to alice, the user
        // who logs in.
        state.setAccounts("alice", Arrays.asList("U1000001", "U1000002"));
        state.addOrder("U1000001", "1001@SMART", 'B', 25, 99.00);
        state.addOrder("U1000002", "1002@SMART", 'S', 40, 52.00);
        // fill takes the order returned by addOrder and marks it filled at the given price, so it
        // shows as a trade on the second tab.
        state.fill(state.addOrder("U1000001", "1003@SMART", 'B', 10, 25.01), 25.01);
        state.fill(state.addOrder("U1000002", "2001@IDEALPRO", 'S', 20000, 1.08), 1.08);
        OrdersTradesActivity screen = OrdersTradesSteps.open(0);
        OrdersTradesSteps.waitForRow(screen, R.id.orders_list, "ALPHA");
        // The second account's order must not show while the first account is selected.
        assertFalse(OrdersTradesSteps.rows(screen, R.id.orders_list).contains("BETA"));
        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        OrdersTradesSteps.waitForRow(screen, R.id.trades_list, "GAMMA", "Buy");

        // the account chooser above the pages: U1000002
        screen.findViewById(R.id.account_choicer).performClick();
        LoginSteps.idle();
        // The chooser's dialog holds its list as the first child of the content view, and that
        // list is read straight from it.
        RecyclerView accounts = (RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The rows are laid out over frames, so the test waits until both accounts are shown
        // before searching them.
        assertTrue(NavSteps.frames(screen, () -> accounts.getChildCount() == 2));
        for (int i = 0; i < accounts.getChildCount(); i++) {
            // Only the row whose texts contain U1000002 is clicked.
            if (SearchSteps.texts(accounts.getChildAt(i)).contains("U1000002")) {
                accounts.getChildAt(i).performClick();
            }
        }
        LoginSteps.idle();

        // The trades tab is still selected, so it is checked first; it must show the second
        // account's fill and no longer the first account's.
        OrdersTradesSteps.waitForRow(screen, R.id.trades_list, "EUR.USD", "Sell");
        assertFalse(OrdersTradesSteps.rows(screen, R.id.trades_list).contains("GAMMA"));
        tabs.getTabAt(0).select();
        OrdersTradesSteps.waitForRow(screen, R.id.orders_list, "BETA", "SELL");
        assertFalse(OrdersTradesSteps.rows(screen, R.id.orders_list).contains("ALPHA"));
    }
}
