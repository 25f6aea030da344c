/*
 * Opens the tax optimizer from the drawer and checks its URL: the /taxopt/ path, USERID with a hex
 * XYZAB, and the account. It then fills an order so the account holds ALPHA. The test makes the
 * HTTP request the page would make, through the web view's "native" interface, and waits for the
 * reply to be evaluated back into the page.
 */
package atws.activity.webdrv.restapiwebapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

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
import atws.activity.webdrv.WebAppProcessor;
import atws.activity.webdrv.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** The tax optimizer from the drawer opens its page, after the sign-on, at the server's address with the account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class TaxOptimizerJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer(); // it shows the tax optimizer (AllowedFeatures.showTaxoptWeb)
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void opensItsPageAfterTheSignOn() {
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.TAX_OPTIMIZER));
        // The cast holds only if the drawer item opened this activity.
        TaxOptimizerWebAppActivity tax = (TaxOptimizerWebAppActivity) NavSteps.opened(main);
        WebView page = tax.findViewById(R.id.tws_web_view);
        assertTrue(LoginSteps.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null));
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.pages().server().url() + "/taxopt/?"));
        // The & after the hex digits requires more parameters to follow XYZAB.
        assertTrue(url, url.matches(".*[?&]USERID=alice&XYZAB=[0-9a-f]+&.*"));
        assertTrue(url, url.contains("&account=U1000001"));

        // the page's own request (through the bridge) is answered from the account's positions
        server.state().fill(server.state().addOrder("U1000001", "1001@SMART", 'B', 10, 50), 50);
        // This is the object the web view registered under the name "native".
        WebAppProcessor bridge = (WebAppProcessor) shadowOf(page).getJavascriptInterface("native");
        // The requestID "r1" lets the reply be matched to this request.
        bridge.nativeHttpRequest("{\"url\":\"" + server.pages().server().url() + "/api/positions?account=U1000001\",\"method\":\"GET\",\"timeout\":5000,\"requestID\":\"r1\"}");
        // String.valueOf turns a null into "null", so the wait keeps going until a script has been
        // evaluated.
        assertTrue(LoginSteps.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("javascript:nativeHttpResponse(")));
        String answer = shadowOf(page).getLastEvaluatedJavascript();
        // The reply must echo the requestID and carry status 200 and the position's contract.
        assertTrue(answer, answer.contains("\"requestID\":\"r1\"") && answer.contains("1001@SMART") && answer.contains("\"status\":200"));
    }
}
