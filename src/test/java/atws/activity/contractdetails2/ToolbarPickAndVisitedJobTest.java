/*
 * Opens GAMMA's details through the toolbar search's type-ahead, checks that the visit was stored
 * in the recent-visited database, then goes back home and opens the search again to find GAMMA
 * listed there; a stub brokerage server is started before the test and ended after it.
 */
package atws.activity.contractdetails2;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import atws.shared.history.recentvisited.RecentVisitedDatabase;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ToolbarPickAndVisitedJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void aToolbarPickOpensItsDetailsWhichTheSearchListsAsVisited() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "GAM");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "GAMMA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "GAMMA");
        // The second argument is the activity class the pick is expected to open, as given by
        // ContractDetailsJobTest.
        Activity details = LoginSteps.waitForActivity(search, ContractDetailsJobTest.screen());
        SearchSteps.waitForText(details, R.id.pricePanel, "24.99"); // GAMMA's bid
        // By the time the bid shows, the first record loadAll returns must carry 1003 as its
        // symbol, so the visit is already stored.
        assertEquals("1003", new RecentVisitedDatabase(details).loadAll().get(0).getSymbol());

        // The details are finished first so that home is in front again when a new search is
        // opened from it.
        details.finish();
        LoginSteps.back(details, SearchSteps.home);
        QueryContractActivity again = SearchSteps.searchFrom(SearchSteps.home);
        // GAMMA with its description must show in the new search's contract types list, which is
        // where the test expects the visited contract.
        SearchSteps.waitForText(again, R.id.ListContractTypes, "GAMMA Gamma Energy");
    }
}
