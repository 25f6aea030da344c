/*
 * Checks the assistant screen against the brokerage server in two ways. Opened from ALPHA's
 * contract details, it is given the contract, and the server's first message gives that contract's
 * price. Opened from the drawer, a typed question naming a symbol is answered with that symbol's
 * prices.
 */
package atws.activity.ibbot;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.activity.webdrv.WebAppSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AssistantJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** Contract details' Ask IBot section opens the assistant about the contract: the server's first answer is its price. */
    @Test public void askIbotFromContractDetailsOpensTheAssistantForTheContract() throws Exception {
        android.app.Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        // The section's label is the assistant's name followed by a space; it is awaited before
        // the tap because the sections fill after the details load.
        SearchSteps.waitForText(details, R.id.sections_container, details.getString(R.string.IBOT) + " ");
        SearchSteps.tap(details.findViewById(R.id.sections_container), details.getString(R.string.IBOT) + " ");
        IBBotActivity<?> bot = LoginSteps.waitForActivity(details, IBBotActivity.class);
        // The contract reaches the assistant as the bot_conidex intent extra, ALPHA's 1001@SMART.
        assertEquals("1001@SMART", bot.getIntent().getStringExtra("bot_conidex"));
        assertEquals("ALPHA last 100.00, bid 99.95, ask 100.05", WebAppSteps.received(WebAppSteps.webView(bot), "message").getJSONObject("data").getString("text"));
    }

    @Test public void typedMessageReachesTheServerAndItsAnswerThePage() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.IBOT));
        IBBotActivity<?> bot = (IBBotActivity<?>) NavSteps.opened(main);
        WebView web = WebAppSteps.webView(bot);
        // the server's page is loaded, and the handshake answered
        WebAppSteps.received(web, "setAttribs");

        // The first three prices are bid, ask and last, as the answer below shows them: bid 26.40,
        // ask 26.60, last 26.50.
        server.state().contract("1003@SMART").setPrices(26.40, 26.60, 26.50, 25.00);
        // The question names gamma, and the reply carries GAMMA's prices as set just before.
        WebAppSteps.send(web, "{\"action\":\"userInput\",\"data\":{\"text\":\"what is gamma at?\"}}");
        assertEquals("GAMMA last 26.50, bid 26.40, ask 26.60", WebAppSteps.received(web, "message").getJSONObject("data").getString("text"));
    }
}
