/*
 * Opens Home from the drawer and waits for its web view to load. It then sends an open_news
 * message into that web view, and checks the news activity that opens: its URL holds the contract
 * and the encoded article id followed by the user parameters, and its toolbar shows the message's
 * title.
 */
package atws.activity.webdrv.restapiwebapp;

import static org.junit.Assert.*;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.homepage.HomepageActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.webdrv.WebAppSteps;
import atws.activity.webdrv.restapiwebapp.news.RestWebAppNewsDetailsActivity;
import stubs.brokerage.BrokerageServer;

/** A news article that a web page opens shows in the news page, at its address for the contract and the article. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class NewsPageJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void anArticleOpensInTheNewsPageWithItsContractAndId() {
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Home");
        HomepageActivity home = (HomepageActivity) NavSteps.opened(main);
        WebView web = WebAppSteps.webView(home);
        // The message is sent only once the page has a URL.
        assertTrue(LoginSteps.waitFor(() -> web.getUrl() != null));

        // The news id holds a space and a slash, so the URL check below covers its encoding.
        WebAppSteps.send(web, "{\"action\":\"open_news\",\"data\":{\"newsId\":\"N 7/2\",\"conidEx\":\"1001@SMART\",\"title\":\"Alpha opens a new plant\"}}");
        RestWebAppNewsDetailsActivity news = LoginSteps.waitForActivity(home, RestWebAppNewsDetailsActivity.class);
        WebView page = WebAppSteps.webView(news);
        assertTrue(LoginSteps.waitFor(() -> page.getUrl() != null));
        String url = page.getUrl();
        // "N 7/2" is expected as "N+7%2F2", with the space as + and the slash as %2F. The conid is
        // the part of conidEx before "@".
        assertTrue(url, url.startsWith(server.pages().server().url() + "/news/?conid=1001&id=N+7%2F2&"));
        // An & must come before USERID, so the user parameters follow the id.
        assertTrue(url, url.matches(".*&USERID=alice&XYZAB=[0-9a-f]+.*"));
        // The toolbar title comes from the message's title field.
        assertEquals("Alpha opens a new plant", ((TextView) news.getTwsToolbar().getTitleView()).getText().toString());
    }
}
