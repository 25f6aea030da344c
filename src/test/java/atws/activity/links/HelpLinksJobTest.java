package atws.activity.links;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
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
import atws.activity.privatelabel.PrivateLabelInfoActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** Job 5: Help lists the provider's phone and links, About its links; a link opens its page, the phone the dialer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class HelpLinksJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        // the server allows the about links (AllowedFeatures.allowAboutLinks)
        BigInteger features = new BigInteger(server.state().allowedFeatures()).setBit(9);
        server.state().setAllowedFeatures("$" + Base64.encodeToString(features.toByteArray(), Base64.NO_WRAP));
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.row_text)).getText()).append(';');
        }
        return sb.toString();
    }

    private static ListView listOf(LinksListActivity links, int rows) {
        ListView list = links.findViewById(R.id.scanners_list);
        assertTrue(LoginSteps.waitFor(() -> list.getChildCount() == rows));
        return list;
    }

    @Test public void helpAndAboutLinksOpenTheirPages() {
        String pages = server.pages().server().url();
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Help");
        PrivateLabelInfoActivity help = (PrivateLabelInfoActivity) NavSteps.opened(main);
        ListView list = listOf(help, 3);
        assertEquals("Client services (call);Terms of use;Privacy;", rows(list));

        WebViewActivity terms = AccountLinksJobTest.tap(help, 1);
        assertEquals(pages + "/about/terms", AccountLinksJobTest.loaded(terms));
        LoginSteps.back(terms, help);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:%2B15550100"), dial.getData());

        // About (AboutLinksLogic): the server's about links
        AboutLinksActivity about = LoginSteps.open(help, AboutLinksActivity.class, new Intent(help, AboutLinksActivity.class));
        assertEquals("Terms of use;Privacy;Client services;", rows(listOf(about, 3)));
        WebViewActivity privacy = AccountLinksJobTest.tap(about, 1);
        assertEquals(pages + "/about/privacy", AccountLinksJobTest.loaded(privacy));
    }
}
