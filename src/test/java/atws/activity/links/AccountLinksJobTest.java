package atws.activity.links;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.shared.dialog.SuppressibleDialog;
import stubs.brokerage.BrokerageServer;

/** Account management's links; a page opens in WebViewActivity, a sign-on link after the sign-on, a refused one not. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AccountLinksJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** Taps the row and returns the page it opened (after the sign-on). */
    static WebViewActivity tap(LinksListActivity links, int row) {
        ListView list = links.findViewById(R.id.scanners_list);
        list.performItemClick(list.getChildAt(row), row, row);
        return LoginSteps.waitForActivity(links, WebViewActivity.class);
    }

    static String loaded(WebViewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.tws_web_view)).getLastLoadedUrl();
    }

    @Test public void linksOpenTheirPagesSignOnLinksAfterTheSignOn() {
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Account Management");
        AccountLinksActivity links = (AccountLinksActivity) NavSteps.opened(main);
        ListView list = links.findViewById(R.id.scanners_list);
        // the account's links, then the tax optimizer's (the server shows it)
        assertTrue(LoginSteps.waitFor(() -> list.getChildCount() == 3));
        assertEquals("Statements", ((TextView) list.getChildAt(1).findViewById(R.id.row_text)).getText().toString());
        assertEquals("Tax Optimizer", ((TextView) list.getChildAt(2).findViewById(R.id.row_text)).getText().toString());
        String pages = server.pages().server().url();

        WebViewActivity statements = tap(links, 1);
        assertEquals(pages + "/account/statements", loaded(statements));
        LoginSteps.back(statements, links);

        // the sign-on link: the page at the address the sign-on gave, for the user's account
        WebViewActivity portal = tap(links, 0);
        assertTrue(loaded(portal), loaded(portal).startsWith(pages + "/portal/AM.LOGIN?acct=U1000001&code="));
        LoginSteps.back(portal, links);

        // the session is no longer known to the sign-on: its error, no page
        server.login().logout("alice");
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("refused in one step and in two", 2, server.pages().server().count("ERROR unknown session"));
        assertNull(shadowOf(links).getNextStartedActivity());
        SuppressibleDialog error = (SuppressibleDialog) ShadowDialog.getLatestDialog();
        assertEquals(links.getString(R.string.ACCOUNT_MANAGEMENT_ACCESS_FAILED), error.getMessageView().getText().toString());
    }
}
