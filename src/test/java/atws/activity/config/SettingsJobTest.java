package atws.activity.config;

import static org.junit.Assert.*;

import android.app.Activity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.chart.ChartSteps;
import atws.chart.FullScreenChartActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.persistent.PersistentSettings;
import stubs.brokerage.BrokerageServer;

/** Settings changed from the drawer are applied on the screens and kept after a restart; the login form's saved user; Express Login's entry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class SettingsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    static PreferenceFragmentCompat settingsOf(Activity a) {
        return (PreferenceFragmentCompat) ((ConfigurationActivity) a).getSupportFragmentManager().getFragments().get(0);
    }

    /** The main screen's drawer entry Configuration. */
    static ConfigurationActivity openSettings(BaseActivity<?> main) {
        return (ConfigurationActivity) drawerScreen(main, "Configuration");
    }

    static BaseActivity<?> drawerScreen(BaseActivity<?> from, String entry) {
        NavSteps.openDrawer(from);
        NavSteps.select(from, entry);
        return (BaseActivity<?>) NavSteps.opened(from);
    }

    /** The user taps the list entry and picks the item at the position in its dialog. */
    static void pick(PreferenceFragmentCompat settings, String key, int position) {
        settings.findPreference(key).performClick();
        LoginSteps.idle();
        DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, position, position);
        LoginSteps.idle();
    }

    /** The name of the chosen time zone in the app's language. */
    static String london() {
        return TimeZone.getTimeZone("Europe/London").getDisplayName(Locale.getDefault());
    }

    static int textColor(Activity a) {
        return color(a, R.attr.primary_text);
    }

    /** The colour the screen's theme gives the attribute (R.attr.positive: a rising price's). */
    static int color(Activity a, int attr) {
        TypedValue color = new TypedValue();
        a.getTheme().resolveAttribute(attr, color, true);
        return color.data;
    }

    /** The server allows the user the trade launchpad (its setting). */
    private void allowTradeLaunchpad() {
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(58).toString());
    }

    static boolean tradeButtonShown(Activity a) {
        return a.findViewById(R.id.quick_trade_button).getVisibility() == View.VISIBLE;
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        LoginSteps.idle();
    }

    private TimeZone m_deviceZone;

    @Before public void keepTheDeviceZone() {
        m_deviceZone = TimeZone.getDefault();
    }

    @After public void restoreTheDeviceZone() {
        TimeZone.setDefault(m_deviceZone);
    }

    @Test public void settingsAreAppliedAndKeptAfterARestart() throws Exception {
        allowTradeLaunchpad();
        BaseActivity<?> main = NavSteps.mainScreen();
        assertEquals(0xFF2E7D32, color(main, R.attr.positive));
        BaseActivity<?> portfolio = drawerScreen(main, "Portfolio");
        assertTrue(tradeButtonShown(portfolio));
        ConfigurationActivity settingsScreen = openSettings(portfolio);
        PreferenceFragmentCompat settings = settingsOf(settingsScreen);
        assertEquals(0xDE000000, textColor(settingsScreen));
        settings.findPreference("SHOW_TRADE_LAUNCHPAD").performClick();

        pick(settings, "TICK_COLORS_SCHEMA", 1);
        assertEquals("Up red, down green", settings.findPreference("TICK_COLORS_SCHEMA").getSummary().toString());
        pick(settings, "SHOW_MENU_BACK", 1);
        assertTrue(PersistentSettings.instance.isShowMenuOnBack());
        settings.findPreference("TIMEZONE_SELECT").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        assertTrue(settings.findPreference("TIMEZONE_SELECT").getSummary().toString().startsWith(london() + "\n"));
        settings.findPreference("COMBO_POSITIONS_ENABLED").performClick();
        assertTrue(LoginSteps.waitFor(() -> PersistentSettings.instance.isComboPositionsEnabled()));

        // the dark theme: the settings screen shows it at once, and so do the watchlists
        pick(settings, "THEME", 1);
        settingsScreen = LoginSteps.recreated(settingsScreen);
        assertEquals(0xDEFFFFFF, textColor(settingsScreen));
        NavSteps.openDrawer(settingsScreen);
        NavSteps.select(settingsScreen, "Watchlists");
        main = (BaseActivity<?>) NavSteps.opened(settingsScreen);
        assertEquals(0xDEFFFFFF, textColor(main));
        // the watchlists: the column header dark under its white text, rising prices red; back (Show Sidebar) opens the drawer
        View header = (View) main.findViewById(R.id.fixed_header_container).getParent();
        assertEquals(0xFF263238, ((android.graphics.drawable.ColorDrawable) header.getBackground()).getColor());
        assertEquals(0xFFD32F2F, color(main, R.attr.positive));
        BaseActivity<?> watchlists = main;
        back(watchlists);
        assertTrue(NavSteps.frames(watchlists, () -> watchlists.navigationDrawer().isShown()));

        pick(settingsOf(openSettings(main)), "LANGUAGE", 2); // German: asks for a restart
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        LoginSteps.end(server);
        server = LoginSteps.startServer();
        allowTradeLaunchpad();
        server.state().settings("alice").put("c", "true"); // kept at the server, which the app's restart leaves
        TwsApp.instance().onCreate(); // the app's next start
        BaseActivity<?> next = NavSteps.mainScreen();
        assertEquals(Locale.GERMAN.getLanguage(), next.getResources().getConfiguration().locale.getLanguage());
        assertEquals(0xDEFFFFFF, textColor(next));
        assertEquals(0xFFD32F2F, color(next, R.attr.positive));
        // ALPHA's full-screen chart: its rise (last 100, close 98.50) red on the dark theme's header
        next = drawerScreen(next, next.getString(R.string.HOMEPAGE));
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.searchFrom(next));
        ChartSteps.chart(details).performClick();
        FullScreenChartActivity full = LoginSteps.waitForActivity(details, FullScreenChartActivity.class);
        TextView change = full.findViewById(R.id.change_price);
        assertTrue(LoginSteps.waitFor(() -> change.getText().toString().contains("1.50")));
        assertEquals(0xFFD32F2F, change.getCurrentTextColor());
        assertEquals(0xDEFFFFFF, textColor(full));
        assertEquals(0xFF303030, color(full, android.R.attr.colorBackground));
        settingsScreen = openSettings(next);
        settings = settingsOf(settingsScreen);
        assertEquals("1", ((ListPreference) settings.findPreference("THEME")).getValue());
        assertEquals("Up red, down green", settings.findPreference("TICK_COLORS_SCHEMA").getSummary().toString());
        assertEquals("true", ((ListPreference) settings.findPreference("SHOW_MENU_BACK")).getValue());
        assertTrue(settings.findPreference("TIMEZONE_SELECT").getSummary().toString().startsWith(london() + "\n"));
        assertTrue(((TwoStatePreference) settings.findPreference("COMBO_POSITIONS_ENABLED")).isChecked());
        assertFalse(((TwoStatePreference) settings.findPreference("SHOW_TRADE_LAUNCHPAD")).isChecked());

        // Back Button "Exit Application": back on the main screen leaves the app
        pick(settings, "SHOW_MENU_BACK", 0);
        portfolio = drawerScreen(settingsScreen, "Portfolio");
        assertFalse(tradeButtonShown(portfolio));
        back(portfolio);
        assertTrue(portfolio.isFinishing());
        assertFalse(portfolio.navigationDrawer().isShown());
    }

    /** The time zone chosen in the settings is the one the screens show times in after the app's next start. */
    @Test public void theTimeZoneChosenIsShownAfterARestart() throws Exception {
        ConfigurationActivity settingsScreen = openSettings(NavSteps.mainScreen());
        settingsOf(settingsScreen).findPreference("TIMEZONE_SELECT").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4); // Europe/London

        LoginSteps.end(server);
        server = LoginSteps.startServer();
        TwsApp.instance().onCreate();
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        ChartSteps.chart(details).performClick();
        FullScreenChartActivity full = LoginSteps.waitForActivity(details, FullScreenChartActivity.class);
        assertEquals("GMT", ((TextView) full.findViewById(R.id.time_zone)).getText().toString());
    }

    /** The entries the settings screen shows under the title. */
    static List<Preference> titled(PreferenceGroup group, String title) {
        List<Preference> found = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                found.addAll(titled((PreferenceGroup) p, title));
            } else if (title.contentEquals(p.getTitle())) {
                found.add(p);
            }
        }
        return found;
    }

    /** Express Login is one entry (no Sync Settings beside it); ticking it shows its dialog, whose Retry reads the setting, still off. */
    @Test public void expressLoginIsOneEntryWithItsDialog() {
        PreferenceFragmentCompat settings = settingsOf(openSettings(NavSteps.mainScreen()));
        assertTrue(titled(settings.getPreferenceScreen(), "Sync Settings").isEmpty());
        List<Preference> expressLogin = titled(settings.getPreferenceScreen(), "Express Login");
        assertEquals(1, expressLogin.size());
        TwoStatePreference entry = (TwoStatePreference) expressLogin.get(0);
        assertFalse(entry.isChecked());
        entry.performClick();
        LoginSteps.idle();
        SuppressibleDialog retry = (SuppressibleDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertTrue(retry.getMessageView().getText().toString().endsWith("could not reach the server. Try again?"));
        retry.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        LoginSteps.idle();
        assertFalse(retry.isShowing());
        assertFalse(entry.isChecked());
    }

    /** Save Username (on at first): the login form after a logout shows the user; turned off, the form is empty. Express Login's entry goes where the app hides it. */
    @Test public void saveUsernameFillsTheNextLoginForm() {
        BaseActivity<?> main = NavSteps.mainScreen();
        LoginActivity login = logOut(main);
        assertEquals("alice", ((TextView) login.findViewById(R.id.edit_username)).getText().toString());

        server.login().addFeatures("alice", "HIDE_EXPRESS_LOGIN"); // the app hides express login: its entry goes
        LoginSteps.submit(login, "alice", "alice123");
        main = LoginSteps.next(LoginSteps.waitForActivity(login, NavMenuBlankActivity.class), QuotesActivity.class);
        ConfigurationActivity settingsScreen = openSettings(main);
        for (String title : new String[] {"Express Login", "Sync Settings"}) {
            assertTrue(titled(settingsOf(settingsScreen).getPreferenceScreen(), title).isEmpty());
        }
        settingsOf(settingsScreen).findPreference("SAVE_USERNAME").performClick();
        login = logOut(settingsScreen);
        assertEquals("", ((TextView) login.findViewById(R.id.edit_username)).getText().toString());
    }

    /** A made-up user (password user + "123") holding the ALPHA/BETA spread (6) and ALPHA (20) in his account, his Combo Positions kept at the stand-in. */
    private void spreadHolder(String user, String account, String combo) {
        server.login().addUser(user, user + "123", false);
        server.state().setAccounts(user, java.util.Collections.singletonList(account));
        server.state().setPosition(account, "1001@SMART", 20, 90);
        server.state().setPosition(account, "1001/1;1002/-1@SMART", 6, 48);
        server.state().settings(user).put("c", combo);
    }

    /** From the login form (or the program's start, when null): the user logs in with his password; the main screen. */
    static QuotesActivity logIn(LoginActivity form, String user) {
        if (form == null) {
            NavSteps.blank = LoginSteps.logIn(user, user + "123");
        } else {
            LoginSteps.submit(form, user, user + "123");
            NavSteps.blank = LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        }
        return LoginSteps.next(NavSteps.blank, QuotesActivity.class);
    }

    /** After login: the drawer's Portfolio shows ALPHA and the spread's row as the user's Combo Positions (on or off) tell, and then his Configuration's box; returns it. */
    static ConfigurationActivity comboPositionsShown(QuotesActivity main, boolean on) {
        NavSteps.declineImport(main, false);
        atws.activity.portfolio.PortfolioActivity portfolio = (atws.activity.portfolio.PortfolioActivity) drawerScreen(main, "Portfolio");
        assertTrue(LoginSteps.waitFor(() -> atws.activity.quotes.QuoteSteps.cell(portfolio.getRecyclerView(), "Alpha Industries", on ? "20.00" : "26.00") != null));
        assertEquals(on, atws.activity.quotes.QuoteSteps.cell(portfolio.getRecyclerView(), "+1 Alpha Industries, -1 Beta Foods", "6.00") != null);
        ConfigurationActivity settingsScreen = openSettings(portfolio);
        assertEquals(on, ((TwoStatePreference) settingsOf(settingsScreen).findPreference("COMBO_POSITIONS_ENABLED")).isChecked());
        return settingsScreen;
    }

    /**
     * pavla (Combo Positions kept on) logs in on a fresh device and logs out; radek (kept off) logs in there
     * after a wrong password: his box is unticked, his portfolio folds the spread into its legs (ALPHA 26), his kept copy stays off.
     */
    @Test public void theNextUsersBoxAndPortfolioFollowHisOwnKeptComboPositions() {
        spreadHolder("pavla", "U5300001", "true");
        spreadHolder("radek", "U5400001", "false");
        LoginActivity login = logOut(comboPositionsShown(logIn(null, "pavla"), true));
        LoginSteps.submit(login, "radek", "radek12");
        assertTrue(LoginSteps.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && app.control.LoginError.INVALID_CREDENTIALS.message()
                .equals(String.valueOf(org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        comboPositionsShown(logIn(login, "radek"), false);
        assertEquals("false", server.state().settings("radek").get("c"));
        assertEquals("true", server.state().settings("pavla").get("c"));
    }

    /**
     * xena clears Combo Positions on one device; on her older device, whose settings still say on, her login
     * leaves her kept copy off, and her box and portfolio show it off.
     */
    @Test public void aChangeMadeOnOneDeviceStaysAfterALoginOnAnotherThatStoredTheOldValue() {
        spreadHolder("xena", "U5500001", "true");
        ConfigurationActivity settingsScreen = comboPositionsShown(logIn(null, "xena"), true);
        settingsOf(settingsScreen).findPreference("COMBO_POSITIONS_ENABLED").performClick();
        assertTrue(LoginSteps.waitFor(() -> "false".equals(server.state().settings("xena").get("c"))));
        LoginActivity login = logOut(settingsScreen);
        PersistentSettings.instance.putBoolean("COMBO_POSITIONS", true); // the older device's settings file
        comboPositionsShown(logIn(login, "xena"), false);
        assertEquals("false", server.state().settings("xena").get("c"));
    }

    /**
     * ruth's Combo Positions and Position Values in Base Currency are on at the server (set from another phone) and
     * she logs in on a device that never stored them: her portfolio shows the spread as one row (6; ALPHA 20) and ZETA in USD,
     * and her Configuration both boxes ticked.
     */
    @Test public void theServersComboPositionsAreShownOnADeviceThatNeverStoredThem() {
        server.state().settings("ruth").put("c", "true");
        server.state().settings("ruth").put("ipv", "b");
        atws.activity.portfolio.PortfolioActivity portfolio = atws.activity.portfolio.PortfolioSteps.ruthsPortfolio();
        assertTrue(LoginSteps.waitFor(() -> atws.activity.quotes.QuoteSteps.cell(portfolio.getRecyclerView(), "+1 Alpha Industries, -1 Beta Foods", "6.00") != null
                && atws.activity.quotes.QuoteSteps.cell(portfolio.getRecyclerView(), "Alpha Industries", "20.00") != null
                && atws.activity.quotes.QuoteSteps.cell(portfolio.getRecyclerView(), "Zeta Motors", "6,510.00") != null));
        PreferenceFragmentCompat settings = settingsOf(openSettings(portfolio));
        assertTrue(((TwoStatePreference) settings.findPreference("COMBO_POSITIONS_ENABLED")).isChecked());
        assertTrue(((TwoStatePreference) settings.findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY")).isChecked());
    }

    /**
     * tilde (FX Precision allowed) watches EUR.USD and ALPHA; her box ticked in Configuration, EUR.USD reads with the
     * extra decimal at once and after a new login, ALPHA as before; unticked, the extra decimal goes.
     */
    @Test public void fxPrecisionGivesCurrencyPairsTheExtraDecimal() {
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(11).toString());
        server.login().addUser("tilde", "tilde123", false);
        stubs.brokerage.WatchlistHandler.of(server).create("tilde", "Mixed", java.util.Arrays.asList("2001@IDEALPRO", "1001@SMART"));
        QuotesActivity main = logIn(null, "tilde");
        NavSteps.declineImport(main, false);
        assertTrue("" + atws.activity.quotes.QuoteSteps.rows(main), atws.activity.quotes.QuoteSteps.waitForCell(main, "EUR.USD", "1.0850"));
        QuotesActivity ticked = fxPrecisionClicked(main);
        assertTrue(atws.activity.quotes.QuoteSteps.waitForCell(ticked, "EUR.USD", "1.08500"));
        assertTrue(atws.activity.quotes.QuoteSteps.row(ticked, "ALPHA").contains("100.00"));
        // its 52-week high and low too (1.2 x 1.085, 0.8 x 1.08), in the snapshot its row opens
        atws.activity.quotes.QuoteSteps.tapRow(ticked, "EUR.USD");
        android.view.View snapshot = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(atws.activity.quotes.QuoteSteps.waitFor(() -> atws.activity.quotes.QuoteSteps.find(snapshot, "1.30200") != null
                && atws.activity.quotes.QuoteSteps.find(snapshot, "0.86400") != null));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        QuotesActivity again = atws.activity.quotes.QuoteSteps.loginAgain(ticked, server, "tilde", "tilde123");
        assertTrue(atws.activity.quotes.QuoteSteps.waitForCell(again, "EUR.USD", "1.08500"));
        QuotesActivity unticked = fxPrecisionClicked(again);
        assertTrue(atws.activity.quotes.QuoteSteps.waitForCell(unticked, "EUR.USD", "1.0850"));
        assertTrue(atws.activity.quotes.QuoteSteps.row(unticked, "ALPHA").contains("100.00"));
    }

    /** The user clicks FX Precision in his Configuration and goes back to the watchlists from the drawer. */
    private static QuotesActivity fxPrecisionClicked(QuotesActivity main) {
        ConfigurationActivity settingsScreen = openSettings(main);
        settingsOf(settingsScreen).findPreference("SHOW_FX_PRECISION").performClick();
        return (QuotesActivity) drawerScreen(settingsScreen, "Watchlists");
    }

    /** The drawer's Log Out: the login form opens. */
    static LoginActivity logOut(BaseActivity<?> screen) {
        NavSteps.openDrawer(screen);
        NavSteps.select(screen, screen.getString(R.string.NAV_LOGOUT));
        return LoginSteps.waitForActivity(screen, LoginActivity.class);
    }
}
