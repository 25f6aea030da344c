/*
 * Checks that a trading preset saved on the web-driven trading settings screen is kept by the stub
 * server and shown again on reopening. Each test's server has bit 56 of its allowed features set.
 * The screen is reached through the Configuration page's TRADING_SETTINGS preference, and
 * WebAppSteps plays the page's side.
 */
package atws.activity.trades;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;

import atws.activity.config.ConfigurationActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.webdrv.WebAppSteps;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class TradingSettingsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        // The features are kept as decimal text, which is parsed, has bit 56 set with the other
        // bits kept, and is written back, so "5" becomes 72057594037927941 (5 + 2^56).
        server.state().setAllowedFeatures(new BigInteger(server.state().allowedFeatures()).setBit(56).toString());
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void changedPresetIsKeptByTheServerAndShownAgain() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Configuration");
        ConfigurationActivity config = (ConfigurationActivity) NavSteps.opened(main);

        TradingSettingsActivity<?> settings = open(config);
        WebView web = WebAppSteps.webView(settings);
        assertEquals("25", WebAppSteps.received(web, "presets").getJSONObject("data").getString("QTY"));
        WebAppSteps.send(web, "{\"action\":\"user_input\",\"data\":{\"action\":\"save_preset\",\"data\":{\"QTY\":\"250\"}}}");
        // This waits by predicate because the page's received list still holds the first presets
        // message with QTY 25, which a lookup by action alone would return.
        WebAppSteps.received(web, m -> "presets".equals(m.optString("action")) && "250".equals(m.optJSONObject("data").optString("QTY")));
        settings.finish();
        // Finishing and going back leaves the configuration page on top, so open can click its
        // preference again.
        LoginSteps.back(settings, config);

        web = WebAppSteps.webView(open(config));
        assertEquals("250", WebAppSteps.received(web, "presets").getJSONObject("data").getString("QTY"));
        // The save sent only QTY, yet the preset the server stores for alice still carries a TIF
        // of GTC.
        assertEquals("GTC", new org.json.JSONObject(server.state().preset("alice")).getString("TIF"));
    }

    /**
     * The configuration page's first fragment must be a PreferenceFragmentCompat holding a
     * TRADING_SETTINGS preference, or the cast or the click fails.
     */
    private static TradingSettingsActivity<?> open(Activity config) {
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) ((FragmentActivity) config).getSupportFragmentManager().getFragments().get(0);
        prefs.findPreference("TRADING_SETTINGS").performClick();
        return LoginSteps.next(config, TradingSettingsActivity.class);
    }
}
