/*
 * Drives the contract search under Robolectric against a local brokerage server through derivative
 * variants and the search filter. The tests cover a future's expiry list and details screen,
 * reopening the expiry chooser after back, filtering a variant out in the search settings, an
 * options chain for a contract the user does not watch, and the web combo's futures options.
 * juneFuture is public and static so other tests can start from the same details screen. Each step
 * waits for the text or screen it needs before tapping.
 */
package atws.activity.selectcontract;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.webdrv.WebAppSteps;
import atws.app.R;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.extras.ActivityExtras;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class DerivativesAndFilterJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /**
     * Opens the June future's details through juneFuture, then checks its extra buttons and the
     * order ticket it opens.
     */
    @Test public void aFutureListsItsContractsAndAChoiceOpensItsDetails() {
        android.app.Activity future = juneFuture();
        // its Futures Spread button (FutureSpreadJobTest goes on from it); no position: no exit strategy
        assertTrue(LoginSteps.waitFor(() -> future.findViewById(R.id.extra_future_spread).isShown()));
        // The exit strategy button is checked only after the spread button shows, so the screen
        // has finished laying out its extras.
        assertFalse(future.findViewById(R.id.extra_exit_strategy).isShown());
        // its ticket names it once
        future.findViewById(R.id.btn_buy).performClick();
        // The ticket is opened from the Buy button and awaited with OrderTicketSteps.ready before
        // its texts are read.
        android.app.Activity ticket = atws.activity.orders.OrderTicketSteps.ready(LoginSteps.next(future, atws.activity.orders.OrderEditActivity.class));
        String shown = String.join("|", SearchSteps.texts(ticket.getWindow().getDecorView()));
        // The ticket's texts are joined with bars, so the bars on both sides require the label to
        // be one whole text; a longer text that contains it would not match.
        assertTrue(shown, shown.contains("|ES JUN 18 '26 |"));
    }

    /** From the program's start: the search's ES, its Future variant, its expiries, the June one chosen; its contract details. */
    public static android.app.Activity juneFuture() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "ES");
        SearchSteps.enter(search);
        SearchSteps.waitForText(search, R.id.contract_pager, "Future");
        SearchSteps.tap(search.findViewById(R.id.contract_pager), "Future"); // the future variant of ES
        ContractSelectActivity chooser = LoginSteps.waitForActivity(search, ContractSelectActivity.class);
        SearchSteps.waitForText(chooser, R.id.contract_select_list, "JUN 18 '26"); // its expiries
        SearchSteps.waitForText(chooser, R.id.contract_select_list, "SEP 18 '26");
        SearchSteps.tap(chooser.findViewById(R.id.contract_select_list), "JUN 18 '26");
        // The chooser finishes once a row is tapped; its result is then delivered to the search
        // screen.
        assertTrue(LoginSteps.waitFor(chooser::isFinishing));
        SearchSteps.backWithResult(chooser, search);
        // The details screen is only requested through an intent; it is looked up by class name
        // among the activities the search started.
        Intent details = SearchSteps.started(search, atws.shared.app.AppHolder.instance().contractDetailsActivity().getName());
        assertEquals("3002@CME", ActivityExtras.fromIntent(details).getConid()); // the June future's details
        // The details screen is opened with that intent and returned for the caller to go on from.
        return LoginSteps.open(search, atws.shared.app.AppHolder.instance().contractDetailsActivity(), details);
    }

    @Test public void theChooserOpenedAgainAfterBackListsTheContracts() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "ES");
        SearchSteps.enter(search);
        SearchSteps.waitForText(search, R.id.contract_pager, "Future");
        for (int i = 0; i < 2; i++) { // opened, left with back, opened again
            SearchSteps.tap(search.findViewById(R.id.contract_pager), "Future");
            ContractSelectActivity chooser = LoginSteps.waitForActivity(search, ContractSelectActivity.class);
            SearchSteps.waitForText(chooser, R.id.contract_select_list, "JUN 18 '26");
            // Back on the chooser must finish it; the second pass checks that the reopened chooser
            // lists the expiries again.
            chooser.onBackPressed();
            assertTrue(LoginSteps.waitFor(chooser::isFinishing));
            // The search screen is resumed before the next pass taps its Future row.
            LoginSteps.back(chooser, search);
        }
    }

    @Test public void theFilterScreenNarrowsTheResults() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "ES");
        SearchSteps.enter(search);
        SearchSteps.waitForText(search, R.id.contract_pager, "Futures Option");

        // Clearing the search text first leaves the settings entry among the screen's config
        // items.
        SearchSteps.type(search, "");
        // The settings entry is found by its title among the config items and its action is run
        // directly.
        for (ConfigItem<?> item : search.configItemsList()) {
            if (search.getString(R.string.SEARCH_SETTINGS).equals(item.getTitle())) {
                item.getAction().run();
            }
        }
        SearchSettingsActivity settings = LoginSteps.next(search, SearchSettingsActivity.class);
        SearchSteps.waitForText(settings, R.id.list, "Futures Option");
        ListView list = settings.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) { // the Option row's switch: off
            if (SearchSteps.texts(list.getChildAt(i)).contains("Futures Option")) {
                // Only the list's current children are searched, and the toggle is clicked in the
                // row that shows the text.
                list.getChildAt(i).findViewById(R.id.toggle).performClick();
            }
        }
        // The settings screen is finished and the search resumed, so the change applies to the
        // next search.
        settings.finish();
        LoginSteps.back(settings, search);

        SearchSteps.type(search, "ES");
        SearchSteps.enter(search);
        SearchSteps.waitForText(search, R.id.contract_pager, "Future");
        // With the switch off, the search's results no longer show the Futures Option tab.
        assertFalse(SearchSteps.texts(search.findViewById(R.id.contract_pager)).contains("Futures Option"));

        // so changed (the search goes out with company names), typed letters list contracts only, a
        // company-name match (Omega Growth Fund) as its contract; Enter shows the company in its tab (FUND)
        SearchSteps.type(search, "G");
        // Typed letters list contracts only, so the contract match appears in the type-ahead list
        // next to the stock.
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "GAMMA");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "OMEGA");
        SearchSteps.enter(search);
        SearchSteps.waitForText(search, R.id.contract_pager, "FUND");
        // Enter lists the match in its own tab, and tapping that tab shows the company name.
        SearchSteps.tap(search.findViewById(R.id.contract_pager), "FUND");
        SearchSteps.waitForText(search, R.id.contract_pager, "Omega Growth Fund");
    }

    /** A user who watches no ALPHA (so the app holds no record of it) opens ALPHA's options from the search. */
    @Test public void optionsOfAnUnwatchedContractOpenTheirChain() {
        // A new user is added and logged in, and NavSteps.blank is set to the blank screen of this
        // session, which other NavSteps calls use.
        server.login().addUser("nina", "nina123", false);
        NavSteps.blank = LoginSteps.logIn("nina", "nina123");
        atws.activity.quotes.QuotesActivity main = LoginSteps.next(NavSteps.blank, atws.activity.quotes.QuotesActivity.class);
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Home");
        // The search is opened from the Home screen that the drawer opened, not from the toolbar.
        QueryContractActivity search = SearchSteps.searchFrom((atws.activity.base.BaseActivity<?>) NavSteps.opened(main));
        SearchSteps.type(search, "AL");
        SearchSteps.enter(search);
        SearchSteps.waitForText(search, R.id.contract_pager, "Option");
        SearchSteps.tap(search.findViewById(R.id.contract_pager), "Option"); // ALPHA's options: their chain
        OptionChainActivity chain = LoginSteps.waitForActivity(search, OptionChainActivity.class);
        SearchSteps.waitForText(chain, R.id.combo_underlying, "ALPHA");
        SearchSteps.waitForText(chain, R.id.combo_pages, "4.90 / 5.10"); // the 100 call's quote
    }

    /** The web combo's page loads, and its handshake brings the stand-in's futures options of ES. */
    @Test public void withTheWebComboFuturesOptionsOpenTheWebCombo() throws Exception {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "ES");
        SearchSteps.enter(search);
        SearchSteps.waitForText(search, R.id.contract_pager, "Futures Option");
        SearchSteps.tap(search.findViewById(R.id.contract_pager), "Futures Option"); // in the web app combo
        WebAppComboActivity combo = LoginSteps.waitForActivity(search, WebAppComboActivity.class);
        // The combo is started with the security type FOP in its intent extra.
        assertEquals("FOP", combo.getIntent().getStringExtra("atws.activity.secType"));
        SearchSteps.waitForText(combo, R.id.header_label, "ES");
        SearchSteps.waitForText(combo, R.id.header_label, "CME");
        // The web view's message named "chain" carries the chain under "data"; its security type
        // and its single contract are checked.
        org.json.JSONObject chain = WebAppSteps.received(WebAppSteps.webView(combo), "chain").getJSONObject("data");
        assertEquals("FOP", chain.getString("secType"));
        assertEquals("3004@CME", chain.getJSONArray("contracts").getJSONObject(0).getString("conidEx"));
        assertEquals(1, chain.getJSONArray("contracts").length());
    }
}
