/*
 * Drives the logged-in app under Robolectric against a local brokerage server. The test opens
 * ALPHA's contract details from the search toolbar and taps the Fundamentals section, then checks
 * the address its web view loads. It then taps the section's show-more link and checks the address
 * the full-screen activity loads. Both addresses share one base, built from the server's URL and
 * contract 1001, and both must carry USERID and a hex XYZAB parameter.
 */
package atws.activity.webdrv.restapiwebapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.selectcontract.SearchSteps;
import atws.activity.webdrv.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** The fundamentals section of contract details and its full screen open at their address for the contract. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class FundamentalsJobTest {
    /**
     * A new server for each test, started in setUp and ended in tearDown.
     */
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        // The next line sets one more bit in the allowed features, which are kept as a decimal
        // string; setBit keeps the bits already set.
        server = LoginSteps.startServer();
        // the web app sections come with the web news (AllowedFeatures.showWebNews)
        server.state().setAllowedFeatures(new BigInteger(server.state().allowedFeatures()).setBit(73).toString());
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void theSectionAndItsFullScreenOpenForTheContract() {
        // The cast is needed because getSection is used below.
        ContractDetailsActivity2 details = (ContractDetailsActivity2) ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        // Waits until the sections list shows the label, so the tap that follows finds it.
        SearchSteps.waitForText(details, R.id.sections_container, "Fundamentals");
        SearchSteps.tap(details.findViewById(R.id.sections_container), "Fundamentals");

        View section = details.getSection("fundamentals").getView();
        WebView web = section.findViewById(R.id.tws_web_view);
        // Loading is asynchronous, and the last loaded URL stays null until the web view loads
        // one.
        assertTrue(LoginSteps.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
        String base = server.pages().server().url() + "/fundamentals/1001/";
        String url = shadowOf(web).getLastLoadedUrl();
        // The query must start right after the path. USERID=alice must be followed at once by
        // &XYZAB= and lowercase hex digits, so "?USERID=alice&XYZAB=3fa0" passes and "XYZAB=3FA0"
        // fails.
        assertTrue(url, url.startsWith(base + "?") && url.matches(".*[?&]USERID=alice&XYZAB=[0-9a-f]+.*"));

        View more = section.findViewById(R.id.show_more_link);
        // The link may be hidden at first, so the click waits until it shows.
        assertTrue(LoginSteps.waitFor(() -> more.getVisibility() == View.VISIBLE));
        more.performClick();
        FundamentalsWebAppActivity full = LoginSteps.waitForActivity(details, FundamentalsWebAppActivity.class);
        WebView page = full.findViewById(R.id.tws_web_view);
        assertTrue(LoginSteps.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null));
        url = shadowOf(page).getLastLoadedUrl();
        // The full page uses the same base with "full" before the query.
        assertTrue(url, url.startsWith(base + "full?") && url.matches(".*[?&]USERID=alice&XYZAB=[0-9a-f]+.*"));
    }
}
