/*
 * Drives the login screen through Robolectric against a stub brokerage server that is started
 * before each test and ended after it. One test takes the e-mail login mode into a demo session.
 * On the way, the remember box writes its state to the persistent settings, and the mail dialog
 * will not close until a consent answer is chosen. The following login form then hides its
 * password confirmation only for the e-mail the demo already knows. The other test picks a
 * language from the header's popup menu and confirms the restart dialog, then checks that the
 * stored language code sets the locale of a login form opened after the app is created again.
 */
package atws.activity.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.control.Control;
import atws.activity.menu.NavSteps;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.AppInstance;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.login.DemoMailDialog;
import atws.shared.persistent.PersistentSettings;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class DemoAndLanguageJobTest {
    /**
     * Set in setUp and handed to LoginSteps.end in tearDown, so each test starts from a fresh
     * server state.
     */
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void demoAccountMail() {
        PersistentSettings.instance.putInt("LOGIN_MODE", 1); // the login screen asks for an e-mail
        LoginActivity form = LoginSteps.openLoginForm();
        // with an e-mail, the remember box stores the password choice that it shows
        ((TextView) form.findViewById(R.id.edit_username)).setText("dora@example.com");
        CheckBox remember = form.findViewById(R.id.remeber_me_check_box);
        // Toggling twice checks both directions, so the test holds whatever state the box starts
        // in.
        remember.setChecked(!remember.isChecked());
        assertEquals(remember.isChecked(), PersistentSettings.instance.isRememberPassword());
        remember.setChecked(!remember.isChecked());
        assertEquals(remember.isChecked(), PersistentSettings.instance.isRememberPassword());
        // The password is left empty; in this mode the submit leads to the mail dialog rather than
        // a password check.
        LoginSteps.submit(form, "dora@example.com", "");
        Dialog mail = ShadowDialog.getLatestDialog();
        assertTrue(mail instanceof DemoMailDialog && mail.isShowing());
        assertEquals("dora@example.com", ((TextView) mail.findViewById(R.id.mail)).getText().toString());

        // the mail consent must be answered before the demo starts
        ((AlertDialog) mail).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button with no radio choice only shows this toast and leaves the
        // dialog open.
        assertEquals(form.getString(R.string.PLEASE_SELECT_YES_OR_NO), ShadowToast.getTextOfLatestToast());
        assertTrue(mail.isShowing());

        ((RadioGroup) mail.findViewById(R.id.gdpr_email_buttons)).check(R.id.gdpr_email_allow);
        ((AlertDialog) mail).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(mail.isShowing());
        // The login passes through the navigation menu's blank screen before the quotes screen
        // opens.
        QuotesActivity main = LoginSteps.next(LoginSteps.waitForActivity(form, NavMenuBlankActivity.class), QuotesActivity.class);
        assertTrue(Control.isDemoMode());
        assertEquals("demo", AppInstance.instance().getUsername());

        // the demo login's answer told that dora's e-mail has a demo account: the next login form asks her
        // no password confirmation, a new e-mail one
        NavSteps.menu(main).performIdentifierAction(R.id.footer_group, 0);
        LoginActivity next = LoginSteps.waitForActivity(main, LoginActivity.class);
        TextView user = next.findViewById(R.id.edit_username);
        user.setText("dora@example.com");
        // The confirmation field changes visibility as the typed name changes, with no submit in
        // between.
        assertEquals(View.GONE, next.findViewById(R.id.confirm_password).getVisibility());
        user.setText("someone@example.com");
        assertEquals(View.VISIBLE, next.findViewById(R.id.confirm_password).getVisibility());
    }

    @Test public void languageChoiceIsStoredAndAppliedAtTheNextStart() {
        LoginActivity form = LoginSteps.openLoginForm();
        View dots = form.findViewById(R.id.vertical_ellipsis_icon_id); // the header's menu: no menu key needed
        assertTrue(dots.isShown());
        dots.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        // The language entry is expected first in the popup, and the title check guards that
        // position.
        MenuItem language = menu.getMenu().getItem(0);
        assertEquals(form.getString(R.string.LANGUAGE), language.getTitle().toString());
        // The shadow's listener is called directly instead of clicking through the popup's views.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(language);
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view is enough for the list's item click. Choosing an item opens a second dialog,
        // the restart prompt, which must be a different dialog from the list.
        languages.getListView().performItemClick(null, 2, 2); // German
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(languages, restart);
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginSteps.idle();
        // Once the main looper has run, confirming the restart leaves neither dialog showing.
        assertFalse(restart.isShowing() || languages.isShowing());
        assertEquals("de", PersistentSettings.instance.getUserLanguage());

        // Only the stored code carries over into this call, so the form opened afterwards is
        // checked for German resources.
        TwsApp.instance().onCreate(); // the app's next start
        LoginActivity next = LoginSteps.openLoginForm();
        assertEquals(Locale.GERMAN.getLanguage(), next.getResources().getConfiguration().locale.getLanguage());
    }
}
