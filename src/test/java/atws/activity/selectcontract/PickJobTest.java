/*
 * Runs the watchlist's add-instrument path against a stub brokerage server started before each
 * test and ended after it. The config item titled with the ADD_INSTRUMENT text opens the contract
 * search. Tapping the GAMMA row there finishes the search, its result goes back to the main
 * screen, and the watchlist's current page must then list GAMMA.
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
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.watchlist.QuotesPageTracker;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class PickJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void fromAddInstrumentThePickGoesBackToTheWatchlist() {
        QuotesActivity main = NavSteps.mainScreen();
        // Every item whose title equals the ADD_INSTRUMENT string has its action run, and the loop
        // goes on past the first match.
        for (Object o : main.configItemsList()) {
            ConfigItem<?> item = (ConfigItem<?>) o;
            if (main.getString(R.string.ADD_INSTRUMENT).equals(item.getTitle())) {
                item.getAction().run();
            }
        }
        QueryContractActivity search = LoginSteps.next(main, QueryContractActivity.class);
        SearchSteps.type(search, "GAM");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "GAMMA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "GAMMA");
        assertTrue(LoginSteps.waitFor(search::isFinishing));
        // Finishing alone delivers nothing, so the search's result code and intent are handed to
        // the main screen, which then comes back on top.
        SearchSteps.backWithResult(search, main);
        // the watchlist's current page holds the pick
        java.util.List<String> symbols = new java.util.ArrayList<>();
        for (search.result.SearchResultItem row : new QuotesPageTracker().getCurrentPage().getRows()) {
            symbols.add(row.getSymbol());
        }
        // The symbol list is the failure message, so a miss shows what the page held.
        assertTrue("" + symbols, symbols.contains("GAMMA"));
    }
}
