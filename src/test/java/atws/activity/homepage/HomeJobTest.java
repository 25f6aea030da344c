/*
 * Opens the drawer's Home screen and checks that its web view loads from the server's web apps
 * address. It then answers a get_quote message sent as if by the page with the prices set on the
 * server just before.
 */
package atws.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import atws.activity.webdrv.WebAppSteps;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WebAppHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class HomeJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void homePageOpensAtTheServersAddressAndGetsItsQuotes() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Home");
        HomepageActivity home = (HomepageActivity) NavSteps.opened(main);
        WebView web = WebAppSteps.webView(home);
        // The URL is only set once loading starts, so it is awaited before its prefix is checked.
        assertTrue(LoginSteps.waitFor(() -> web.getUrl() != null));
        assertTrue(web.getUrl(), web.getUrl().startsWith(WebAppHandler.WEB_APPS + "home?"));

        // The third price is the last one, as the quote's last of 51.15 shows; contract 1002@SMART
        // carries the BETA symbol.
        server.state().contract("1002@SMART").setPrices(51.10, 51.20, 51.15, 51.00);
        // The message goes to the app as if the page sent it, and the reply comes back to the page
        // under the same get_quote action.
        WebAppSteps.send(web, "{\"action\":\"get_quote\",\"data\":{\"conidEx\":[\"1002@SMART\"]}}");
        JSONObject quote = WebAppSteps.received(web, "get_quote").getJSONObject("data").getJSONArray("quotes").getJSONObject(0);
        assertEquals("BETA", quote.getString("symbol"));
        assertEquals("51.15", quote.getString("last"));
    }
}
