package atws.shared.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.account.AccountActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class TwsLinkJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void linksOpenTheirToolsWhoseBackArrowsGoBack() {
        QuotesActivity main = NavSteps.mainScreen();
        // a link on the main screen opens the account tool above it
        assertTrue(ViewUtils.openUrl(main, "tws://acn"));
        AccountActivity account = LoginSteps.next(main, AccountActivity.class);
        assertEquals("acn", account.getIntent().getStringExtra("atws.tws.link.tool"));
        assertFalse(account.fromNavMenu());

        // a link there opens the trades tab of the orders tool, with the link's query
        assertTrue(ViewUtils.openUrl(account, "tws://tds?symbol=ALPHA"));
        OrdersTradesActivity trades = LoginSteps.next(account, OrdersTradesActivity.class);
        assertEquals(1, ((TabLayout) trades.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals("symbol=ALPHA", trades.getIntent().getStringExtra("atws.uri.query"));

        // a tool opened by a link shows the back arrow, which goes back
        assertTrue(NavSteps.isBackButton(trades));
        trades.getTwsToolbar().getNavigationView().performClick();
        assertTrue(trades.isFinishing());
        LoginSteps.back(trades, account);

        // the account tool, opened by a link too, goes back to the main screen with its back arrow, starting nothing
        assertTrue(NavSteps.isBackButton(account));
        account.getTwsToolbar().getNavigationView().performClick();
        assertTrue(account.isFinishing());
        LoginSteps.back(account, main);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(NavSteps.blank).getNextStartedActivity());
    }

    @Test public void linksThatOpenNothing() {
        // the server allows its users the bot and news: this one neither, but research
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).clearBit(38).clearBit(6).setBit(16).toString());
        QuotesActivity main = NavSteps.mainScreen();
        // tool ids are matched without case
        assertTrue(TwsLinkUtil.openTwsLink(main, Uri.parse("TWS://PRT")));
        assertEquals(PortfolioActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // an unknown tool, another scheme, tools the user may not use (the bot, the videos), no tool: nothing opens
        for (String link : new String[] {"tws://nosuchtool", "http://example.com/prt", "tws://fyi/item1", "tws://video", "tws:acn"}) {
            assertFalse(link, TwsLinkUtil.openTwsLink(main, Uri.parse(link)));
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
