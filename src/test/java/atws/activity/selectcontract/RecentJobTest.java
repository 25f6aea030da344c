/*
 * Checks that a contract picked in the toolbar search is offered as a recent search the next time
 * the search opens, against a stub server started and ended around each test.
 */
package atws.activity.selectcontract;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class RecentJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void aPickedSymbolIsListedUnderRecentSearchesNextTime() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        // Before any pick the header shows the no-recent-searches text, so the later recent list
        // can only come from this pick.
        SearchSteps.waitForText(search, R.id.secondaryHeader, search.getString(R.string.NO_RECENTLY_SEARCHED_INSTRUMENTS));
        SearchSteps.type(search, "GAM");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "GAMMA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "GAMMA");
        assertTrue(LoginSteps.waitFor(search::isFinishing));

        // A fresh search screen, started by an explicit intent from the finished one, must show
        // the recent-instruments header and GAMMA's row with its company name.
        QueryContractActivity again = LoginSteps.open(search, QueryContractActivity.class, new android.content.Intent(search, QueryContractActivity.class));
        SearchSteps.waitForText(again, R.id.secondaryHeader, again.getString(R.string.RECENT_INSTRUMENTS));
        SearchSteps.waitForText(again, R.id.ListContractTypes, "GAMMA Gamma Energy");
    }
}
