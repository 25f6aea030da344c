package atws.activity.swiftorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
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
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.activity.webdrv.WebAppSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/** The drawer's order wheel: the contract search's pick opens the wheel, and the page's order is placed with the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class OrderWheelJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** On the main screen: the drawer's Order Wheel, the search's pick (symbol); the main screen back on top. */
    private static QuotesActivity pick(QuotesActivity main, String symbol) {
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Order Wheel");
        QueryContractActivity search = (QueryContractActivity) NavSteps.opened(main);
        SearchSteps.type(search, symbol.substring(0, 3));
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, symbol);
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), symbol);
        // the pick collapses the screens to the main one, which opens the wheel when it is back on top
        assertTrue(LoginSteps.waitFor(search::isFinishing));
        LoginSteps.back(search, main);
        return main;
    }

    /** A contract the server marks as not on the wheel is refused, also when an earlier session saw it on the wheel. */
    @Test public void aContractOffTheWheelIsRefusedAfterAnEarlierSession() throws Exception {
        QuotesActivity earlier = NavSteps.mainScreen(); // alice's Tech list shows DELTA, on the wheel then
        assertTrue(atws.activity.quotes.QuoteSteps.waitForCell(earlier, "DELTA", "10.00"));
        String refused = earlier.getString(R.string.WHEEL_NOT_SUPPORTED);
        atws.activity.quotes.QuoteSteps.openTab(earlier, "Energy"); // the page the next login shows: no DELTA
        // the drawer's log out; the server then takes DELTA off the wheel, and alice logs in again
        ((com.google.android.material.navigation.NavigationView) earlier.findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(R.id.footer_group, 0);
        assertTrue(LoginSteps.waitFor(() -> server.sessions().isEmpty()));
        server.state().contract("1004@SMART").values.put(24, "1004:0");
        atws.activity.login.LoginActivity form = LoginSteps.waitForActivity(earlier, atws.activity.login.LoginActivity.class);
        LoginSteps.submit(form, "alice", "alice123");
        QuotesActivity main = LoginSteps.next(LoginSteps.waitForActivity(form, atws.activity.navmenu.NavMenuBlankActivity.class), QuotesActivity.class);
        pick(main, "DELTA");
        assertTrue(LoginSteps.waitFor(() -> refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    /** GAMMA picked opens the wheel; the server then takes it off the wheel, and the same session's next pick is refused. */
    @Test public void aContractTakenOffTheWheelMidSessionIsRefused() throws Exception {
        QuotesActivity main = pick(NavSteps.mainScreen(), "GAMMA");
        SearchSteps.started(main, SwiftOrderActivity.class.getName());
        server.state().contract("1003@SMART").values.put(24, "1003:0");
        // its quote now comes 300 ms after it is asked for, as over a phone's network
        BrokerageServer.Handler marketData = server.handler(messages.MessageConstants.SUBSCRIPTION);
        server.setHandler(messages.MessageConstants.SUBSCRIPTION, (s, r) -> java.util.concurrent.CompletableFuture.delayedExecutor(300, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
            try {
                marketData.handle(s, r);
            } catch (java.io.IOException e) {
                // the session closed meanwhile (the test's end): the answer is lost, as over a network; thrown, it would crash the app of the next test
            }
        }));
        pick(main, "GAMMA");
        String refused = main.getString(R.string.WHEEL_NOT_SUPPORTED);
        assertTrue(LoginSteps.waitFor(() -> refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    @Test public void thePickOpensTheWheelAndItsOrderIsPlaced() throws Exception {
        QuotesActivity main = pick(NavSteps.mainScreen(), "GAMMA");
        Intent intent = SearchSteps.started(main, SwiftOrderActivity.class.getName());
        assertEquals("force_landscape", intent.getStringExtra("atws.contractdetails.misc"));
        SwiftOrderActivity<?> wheel = LoginSteps.open(main, SwiftOrderActivity.class, intent);

        WebView web = WebAppSteps.webView(wheel);
        JSONObject contract = WebAppSteps.received(web, "contract").getJSONObject("data");
        assertEquals("GAMMA", contract.getString("symbol"));
        WebAppSteps.send(web, "{\"action\":\"user_msg_input\",\"data\":{\"action\":\"place_order\",\"data\":{\"side\":\"B\",\"orderType\":\"LMT\",\"quantity\":"
                + contract.getJSONObject("preset").get("QTY") + ",\"price\":24.5}}}");
        assertEquals("Submitted", WebAppSteps.received(web, "order_result").getJSONObject("data").getString("status"));
        BrokerageState.Order order = server.state().orders().get(server.state().orders().size() - 1);
        assertEquals("1003@SMART", order.conidEx);
        assertEquals('B', order.side);
        assertEquals(24.5, order.price, 0);
    }

    /** Opening the wheel leaves the user's settings as they were: the tooltips dismissed before stay dismissed. */
    @Test public void theWheelKeepsTheTooltipsDismissed() throws Exception {
        QuotesActivity main = pick(NavSteps.mainScreen(), "GAMMA");
        atws.shared.persistent.PersistentSettings2 settings = atws.shared.persistent.UserPersistentStorage.instance();
        String before = settings.getDismissedTooltips();
        settings.setDismissedTooltips("watchlist_library"); // dismissed on an earlier screen
        try {
            LoginSteps.open(main, SwiftOrderActivity.class, SearchSteps.started(main, SwiftOrderActivity.class.getName()));
            assertEquals("watchlist_library", settings.getDismissedTooltips());
        } finally {
            settings.setDismissedTooltips(before);
        }
    }

    /**
     * alice with two accounts chooses the second, U1000002, on her portfolio; ALPHA's details (the home page's search)
     * open the wheel, whose Orders button counts U1000002's working ALPHA orders (none, where U1000001 has one; then 1), and whose
     * order lands in U1000002.
     */
    @Test public void theWheelsOrderLandsInTheChosenAccount() throws Exception {
        server.state().setAccounts("alice", java.util.Arrays.asList("U1000001", "U1000002"));
        server.state().addOrder("U1000001", "1001@SMART", 'B', 10, 90.00);
        atws.activity.portfolio.PortfolioActivity portfolio = atws.activity.portfolio.PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Portfolio",
                atws.activity.portfolio.PortfolioActivity.class);
        assertTrue(LoginSteps.waitFor(() -> portfolio.findViewById(R.id.account_choicer).isShown()));
        portfolio.findViewById(R.id.account_choicer).performClick();
        LoginSteps.idle();
        android.view.ViewGroup content = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        androidx.recyclerview.widget.RecyclerView accounts = (androidx.recyclerview.widget.RecyclerView) content.getChildAt(0);
        assertTrue(NavSteps.frames(portfolio, () -> accounts.getChildCount() == 2));
        accounts.getChildAt(1).performClick();
        assertTrue(LoginSteps.waitFor(() -> atws.activity.portfolio.PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("Gamma Energy")));

        atws.activity.base.BaseActivity<?> home = atws.activity.portfolio.PortfolioSteps.fromDrawer(portfolio, "Home", atws.activity.base.BaseActivity.class);
        android.app.Activity details = atws.activity.contractdetails2.ContractDetailsJobTest.openAlpha(SearchSteps.searchFrom(home));
        assertTrue(LoginSteps.waitFor(() -> details.findViewById(R.id.extra_wheel).isShown()));
        details.findViewById(R.id.extra_wheel).performClick();
        LoginSteps.idle();
        SwiftOrderActivity<?> wheel = LoginSteps.open(details, SwiftOrderActivity.class, SearchSteps.started(details, SwiftOrderActivity.class.getName()));
        WebView web = WebAppSteps.webView(wheel);
        // the count's message came once the page got its empty answer
        WebAppSteps.received(web, m -> m.length() == 0);
        android.widget.TextView orders = wheel.findViewById(R.id.orders_btn_text);
        String label = wheel.getString(R.string.OPEN_ORDERS);
        assertEquals(label, orders.getText().toString());
        WebAppSteps.send(web, "{\"action\":\"user_msg_input\",\"data\":{\"action\":\"place_order\",\"data\":{\"side\":\"B\",\"orderType\":\"LMT\",\"quantity\":5,\"price\":99}}}");
        assertEquals("Submitted", WebAppSteps.received(web, "order_result").getJSONObject("data").getString("status"));
        BrokerageState.Order order = server.state().orders().get(server.state().orders().size() - 1);
        assertEquals("1001@SMART", order.conidEx);
        assertEquals("U1000002", order.account);
        assertTrue(orders.getText().toString(), LoginSteps.waitFor(() -> (label + " (1)").equals(orders.getText().toString())));
    }
}
