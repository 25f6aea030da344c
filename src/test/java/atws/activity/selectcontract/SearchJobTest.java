package atws.activity.selectcontract;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.quotes.QuoteSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class SearchJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void aPrefixListsTheMatchingContractsAsOneTypesAndOnEnter() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "B");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "BETA");
        SearchSteps.type(search, "AL");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "Alpha Industries");
        // the typed letters are marked whatever their case, in the row's symbol and company name
        assertEquals("[0-2]", SearchSteps.marks(search.findViewById(R.id.type_ahead_result_list), "ALPHA"));
        assertEquals("[0-2]", SearchSteps.marks(search.findViewById(R.id.type_ahead_result_list), "Alpha Industries"));
        assertFalse(String.join("|", SearchSteps.texts(search.findViewById(R.id.type_ahead_result_list))).contains("BETA"));

        SearchSteps.enter(search); // the full search: the results' pages
        SearchSteps.waitForText(search, R.id.contract_pager, "ALPHA");
        QueryContractActivity shown = LoginSteps.rotate(search); // made again (turned): the results stay
        SearchSteps.waitForText(shown, R.id.contract_pager, "ALPHA");

        // a result's plus: the user chooses a watchlist, which gets the contract
        shown.findViewById(R.id.contract_pager).findViewById(R.id.plus).performClick();
        LoginSteps.idle();
        QuoteSteps.chooseItem("Energy");
        SearchSteps.waitForText(shown, android.R.id.content, "ALPHA added to Energy");
        assertTrue(LoginSteps.waitFor(() -> WatchlistHandler.of(server).list("alice", "Energy").rows.contains("1001@SMART")));

        ShadowToast.reset();
        SearchSteps.type(shown, "ZZZ");
        assertTrue(LoginSteps.waitFor(() -> shown.getString(R.string.QUOTES_MSG_1).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) shown.findViewById(R.id.type_ahead_result_list)).getAdapter().getItemCount());
    }

    /** The search on a contract's details (USD.CHF's, opened from Home's) finds a currency pair by its symbol. */
    @Test public void fromAContractsDetailsAPairIsFoundByItsSymbol() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "US");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "USD.CHF");
        // the pick's exit (the details started) runs on the main thread
        android.os.Looper[] exitOn = {null};
        android.app.Instrumentation.ActivityMonitor monitor = new android.app.Instrumentation.ActivityMonitor() {
            @Override public android.app.Instrumentation.ActivityResult onStartActivity(android.content.Intent intent) {
                exitOn[0] = android.os.Looper.myLooper();
                return null;
            }
        };
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().addMonitor(monitor);
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "USD.CHF");
        android.app.Activity details = LoginSteps.waitForActivity(search, atws.activity.contractdetails2.ContractDetailsJobTest.screen());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().removeMonitor(monitor);
        assertEquals(android.os.Looper.getMainLooper(), exitOn[0]);
        QueryContractActivity inline = SearchSteps.searchFrom((atws.activity.base.BaseActivity<?>) details);
        SearchSteps.type(inline, "GB");
        SearchSteps.waitForText(inline, R.id.type_ahead_result_list, "GBP.USD");
        // its company search's type-ahead lists a company-name match as its contract (no crash)
        SearchSteps.type(inline, "G");
        SearchSteps.waitForText(inline, R.id.type_ahead_result_list, "OMEGA");
        // its letter is marked in the row's company name and, on Enter, in the company tab's row
        assertEquals("[3-4, 6-7]", SearchSteps.marks(inline.findViewById(R.id.type_ahead_result_list), "Omega Growth Fund"));
        SearchSteps.enter(inline);
        SearchSteps.waitForText(inline, R.id.contract_pager, "FUND");
        SearchSteps.tap(inline.findViewById(R.id.contract_pager), "FUND");
        SearchSteps.waitForText(inline, R.id.contract_pager, "Omega Growth Fund");
        assertEquals("[3-4, 6-7]", SearchSteps.marks(inline.findViewById(R.id.contract_pager), "Omega Growth Fund"));
    }
}
