/*
 * Checks that Help lists the server's about links and that a link opens its page. Setup turns on
 * one more bit in the stub server's allowed-features value. The test then opens Help from the
 * navigation drawer, waits for the three rows and taps the second row. It reuses the tap and page
 * helpers of AccountLinksJobTest.
 */
package atws.activity.links;

import static org.junit.Assert.*;

import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** Help lists the about links; a link opens its page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class HelpLinksJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        // the server allows the about links (AllowedFeatures.allowAboutLinks)
        BigInteger features = new BigInteger(server.state().allowedFeatures()).setBit(9);
        // Written back as "$" followed by Base64 of the big-endian two's-complement bytes; 512
        // becomes the two bytes 0x02 0x00.
        server.state().setAllowedFeatures("$" + Base64.encodeToString(features.toByteArray(), Base64.NO_WRAP));
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /**
     * Joins each row's text with a trailing ';', so three rows give "a;b;c;" and one string
     * comparison checks both order and count.
     */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.row_text)).getText()).append(';');
        }
        return sb.toString();
    }

    private static ListView listOf(LinksListActivity links, int rows) {
        ListView list = links.findViewById(R.id.scanners_list);
        // The rows are filled asynchronously, so the list is polled until it holds exactly the
        // expected count.
        assertTrue(LoginSteps.waitFor(() -> list.getChildCount() == rows));
        return list;
    }

    @Test public void helpListsTheAboutLinksThatOpenTheirPages() {
        String pages = server.pages().server().url();
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Help");
        // Help (AboutLinksLogic): the server's about links (a white-labelled build's Help lists its provider's instead)
        AboutLinksActivity about = (AboutLinksActivity) NavSteps.opened(main);
        assertEquals("Terms of use;Privacy;Client services;", rows(listOf(about, 3)));
        // Row 1 is Privacy, so its page must load at the pages server's /about/privacy path.
        WebViewActivity privacy = AccountLinksJobTest.tap(about, 1);
        assertEquals(pages + "/about/privacy", AccountLinksJobTest.loaded(privacy));
    }
}
