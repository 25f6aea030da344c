package atws.activity.config;

import static org.junit.Assert.*;

import android.app.Activity;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.TimeZone;

import atws.activity.base.BaseActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.PersistentSettings;
import stubs.brokerage.BrokerageServer;

/** Job 1: settings changed from the drawer are applied on the screens and kept after a restart. */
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
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Configuration");
        return (ConfigurationActivity) NavSteps.opened(main);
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
        TypedValue color = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.primary_text, color, true);
        return color.data;
    }

    @Test public void settingsAreAppliedAndKeptAfterARestart() throws Exception {
        BaseActivity<?> main = NavSteps.mainScreen();
        ConfigurationActivity settingsScreen = openSettings(main);
        PreferenceFragmentCompat settings = settingsOf(settingsScreen);
        assertEquals(0xDE000000, textColor(settingsScreen));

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

        pick(settingsOf(openSettings(main)), "LANGUAGE", 2); // German: asks for a restart
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        LoginSteps.end(server);
        server = LoginSteps.startServer();
        TwsApp.instance().onCreate(); // the app's next start
        BaseActivity<?> next = NavSteps.mainScreen();
        assertEquals(Locale.GERMAN.getLanguage(), next.getResources().getConfiguration().locale.getLanguage());
        assertEquals(0xDEFFFFFF, textColor(next));
        settingsScreen = openSettings(next);
        settings = settingsOf(settingsScreen);
        assertEquals("1", ((ListPreference) settings.findPreference("THEME")).getValue());
        assertEquals("Up red, down green", settings.findPreference("TICK_COLORS_SCHEMA").getSummary().toString());
        assertEquals("true", ((ListPreference) settings.findPreference("SHOW_MENU_BACK")).getValue());
        assertTrue(settings.findPreference("TIMEZONE_SELECT").getSummary().toString().startsWith(london() + "\n"));
        assertTrue(((TwoStatePreference) settings.findPreference("COMBO_POSITIONS_ENABLED")).isChecked());
    }
}
