/*
 * Robolectric tests that log in against a stub brokerage server and drive the News & Video screen
 * reached from the drawer. Each test opens the screen through openTab on the tab it checks. The
 * portfolio test fills buy orders at the server first, then checks the headlines shown, opens one
 * story and comes back with the toolbar arrow. The media test swaps JSON messages with the tab's
 * web app and checks that the toolbar, the tabs and the screen's closing follow them.
 */
package atws.activity.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.video.VideoFragment;
import atws.activity.webdrv.WebAppSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class NewsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        // JUnit runs @After even when the test fails, so the server is ended after every test.
        LoginSteps.end(server);
    }

    /** News & Video from the drawer, on its tab at index, which shows the title given. */
    private static NewsAndVideoActivity openTab(int index, int title) {
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NEWS_AND_VIDEO));
        // opened returns null when no screen started, so a failed navigation shows up at the next
        // line rather than as a bad cast.
        NewsAndVideoActivity news = (NewsAndVideoActivity) NavSteps.opened(main);
        TabLayout tabs = news.findViewById(R.id.tabs);
        // The tab's label is checked before it is selected, so an index that points at another tab
        // fails here instead of testing the wrong page.
        assertEquals(news.getString(title), tabs.getTabAt(index).getText().toString());
        tabs.getTabAt(index).select();
        return news;
    }

    private static List<String> headlines(ListView list) {
        List<String> titles = new ArrayList<>();
        // getChildCount counts only the rows laid out, so only the visible headlines are read, top
        // to bottom.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    @Test public void portfolioNewsListsTheHeldContractsHeadlinesAndOpensTheStory() {
        // alice's account holds ALPHA and BETA (bought)
        for (String conidEx : new String[]{"1001@SMART", "1002@SMART"}) {
            // Each buy order of 10 at 50 is filled at 50, so both contracts are held before the
            // screen opens and asks for news.
            server.state().fill(server.state().addOrder("U1000001", conidEx, 'B', 10, 50), 50);
        }
        NewsAndVideoActivity news = openTab(1, R.string.PORTFOLIO_NEWS);

        // their headlines, newest first, and none of GAMMA's
        NewsListFragment page = news.newsAndVideoFragment().newsListFragment();
        // The page's view is not there until the selected tab builds it, so frames are drawn until
        // it is.
        assertTrue(NavSteps.frames(news, () -> page.getView() != null));
        ListView list = page.getView().findViewById(R.id.news_list);
        // The three rows are BETA's one story and ALPHA's two.
        assertTrue(LoginSteps.waitFor(() -> list.getChildCount() == 3));
        assertEquals(Arrays.asList("Beta Foods recalls a snack line", "Alpha opens a new plant", "Alpha Industries beats estimates"), headlines(list));
        assertTrue(((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString().startsWith("ALPHA"));

        // a tap opens the story
        list.performItemClick(list.getChildAt(1), 1, 1);
        NewsDetailsActivity story = LoginSteps.next(news, NewsDetailsActivity.class);
        assertTrue(LoginSteps.waitFor(() -> "Alpha opens a new plant".equals(((TextView) story.findViewById(R.id.news_title)).getText().toString())));
        assertTrue(shadowOf((WebView) story.findViewById(R.id.news_web_view)).getLastLoadDataWithBaseURL().data.contains("opened its third plant"));
        assertEquals(View.GONE, story.openInPDFViewerButton().getVisibility());

        // the story's back arrow leaves it, back to the list
        assertTrue(NavSteps.isBackButton(story));
        story.getTwsToolbar().getNavigationView().performClick();
        assertTrue(LoginSteps.waitFor(story::isFinishing));
        // The story is finishing at this point; back brings the list screen up again.
        LoginSteps.back(story, news);
        assertTrue(list.isShown());
    }

    /** The Media tab runs the stand-in's web app, whose full-size and back calls reach the screen. */
    @Test public void theMediaTabRunsItsWebApp() throws Exception {
        NewsAndVideoActivity news = openTab(0, R.string.MEDIA);
        VideoFragment media = news.newsAndVideoFragment().videoFragment();
        // The fragment builds its WebView only after the tab shows, so the test waits for it.
        assertTrue(NavSteps.frames(news, () -> media.webView() != null));
        WebView web = media.webView();
        // The test waits for the page's setAttribs message before sending it anything.
        WebAppSteps.received(web, "setAttribs"); // the page is loaded and its handshake answered
        TextView title = (TextView) news.getTwsToolbar().getTitleView();

        WebAppSteps.send(web, "{\"action\":\"full_screen\",\"data\":{\"full_screen\":true,\"title\":\"Market outlook\"}}");
        assertTrue(LoginSteps.waitFor(() -> "Market outlook".equals(title.getText().toString())));
        assertFalse(news.findViewById(R.id.tabs).isShown());
        // In full size, the back key goes to the page as a "back" message instead of closing the
        // screen; the title and tabs then return.
        news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // back to the page
        WebAppSteps.received(web, "back");
        assertEquals(news.getString(R.string.NEWS_AND_VIDEO), title.getText().toString());
        assertTrue(news.findViewById(R.id.tabs).isShown());

        // With exit true, the page's back message closes the whole screen.
        WebAppSteps.send(web, "{\"action\":\"back\",\"data\":{\"exit\":true}}"); // the page leaves
        assertTrue(LoginSteps.waitFor(news::isFinishing));
    }
}
