/*
 * Logs in, opens the settings screen and checks that its time zone dialog lists the zones the
 * server sent. It also checks that the picked zone is stored and that only the one request made by
 * the screen was needed.
 */
package app.control;

import static org.junit.Assert.*;

import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.config.ConfigurationActivity;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ViewUtils;
import messages.MessageConstants;

/** The settings screen's time zone choice lists the server's time zones (TimezoneCache). */
@RunWith(RobolectricTestRunner.class)
public class TimezonesJobTest {
    private StandInSession s;

    @Before public void setUp() throws Exception {
        s = new StandInSession();
    }

    @After public void tearDown() {
        s.stop();
    }

    @Test public void settingsOfferTheServersTimeZones() {
        s.login();
        // Counts SNAPSHOT_COMMAND messages reaching the app. It is registered before the screen
        // opens, so the screen's time zone answer is counted.
        java.util.concurrent.atomic.AtomicInteger answers = s.count(MessageConstants.SNAPSHOT_COMMAND);
        ConfigurationActivity a = s.open(ConfigurationActivity.class).get();
        // Exactly one answer is awaited; a second would mean the screen asked twice.
        StandInSession.waitFor("the time zones", () -> answers.get() == 1);

        // The screen's first fragment is taken to be the preference list.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) a.getSupportFragmentManager().getFragments().get(0);
        settings.findPreference("TIMEZONE_SELECT").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            shown.append(items.getItem(i)).append(';');
        }
        assertEquals("America/Chicago;America/New_York;Asia/Hong_Kong;Asia/Tokyo;Europe/London;Europe/Zurich;", shown.toString());

        // Position 4 in the list above is Europe/London (0 Chicago, 1 New_York, 2 Hong_Kong, 3
        // Tokyo).
        dialog.getListView().performItemClick(null, 4, 4);
        assertEquals("Europe/London", PersistentSettings.instance.getString(ViewUtils.TIMEZONE_KEY, null));
        assertEquals("one request: the dialog took the list from the cache", 1, answers.get());
    }
}
