/*
 * Checks the privacy warning that shows when a tool is opened with privacy mode on: its text, its
 * "don't show again" box, the stored dismissal that hides it on later visits, and the
 * configuration preference that brings it back. Each visit in the test depends on what the visit
 * before it stored, so the steps must run in the order written, all starting from the watchlists
 * screen.
 */
package atws.shared.dialog;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.util.Base64;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import atws.activity.base.BaseActivity;
import atws.activity.config.ConfigurationActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.webdrv.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import atws.shared.persistent.PersistentSettings;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class SuppressibleDialogJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        // the server shows the user the tax optimizer (feature bit 76, sent in the encoded form)
        BigInteger features = new BigInteger(server.state().allowedFeatures()).setBit(76);
        // toByteArray gives the big-endian two's-complement bytes, and NO_WRAP keeps the base64
        // text on one line after the dollar sign.
        server.state().setAllowedFeatures("$" + Base64.encodeToString(features.toByteArray(), Base64.NO_WRAP));
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** Opens the tax optimizer from the drawer, closes it again; returns its privacy warning when one showed. */
    private static SuppressibleDialog visitTaxOptimizer(BaseActivity<?> main, boolean keepDontShowAgain) {
        // Without this, getLatestDialog could return an earlier visit's dismissed warning.
        ShadowDialog.reset();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.TAX_OPTIMIZER));
        TaxOptimizerWebAppActivity tax = (TaxOptimizerWebAppActivity) NavSteps.opened(main);
        // Any dialog found here is assumed to be a SuppressibleDialog; the cast fails otherwise.
        SuppressibleDialog warning = (SuppressibleDialog) ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing()) {
            ((CheckBox) warning.findViewById(R.id.dialog_check_box)).setChecked(keepDontShowAgain);
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            LoginSteps.idle();
            assertFalse(warning.isShowing());
        } else {
            // A dialog that exists but is not showing counts as no warning.
            warning = null;
        }
        tax.finish();
        // Returning to the same main screen lets the next visit start from the drawer again.
        LoginSteps.back(tax, main);
        return warning;
    }

    @Test public void dontShowAgainIsStoredAndHonoured() {
        // Privacy mode must be on before the first visit, since the warning checked below is the
        // privacy-mode warning.
        PersistentSettings.instance.setPrivacyMode(true);
        BaseActivity<?> main = NavSteps.mainScreen();
        // first visit: the warning, with "don't show again" ticked; the user unticks it
        SuppressibleDialog warning = visitTaxOptimizer(main, false);
        assertNotNull(warning);
        assertEquals(main.getString(R.string.PRIVACY_MODE_GENERAL_WARNING, main.getString(R.string.TAX_OPTIMIZER)),
                warning.getMessageView().getText().toString());
        // so it shows again, now unticked; this time the user keeps it ticked
        assertNotNull(visitTaxOptimizer(main, true));
        // Only the substring is checked, so other dismissed entries in the same string do not
        // matter.
        assertTrue(PersistentSettings.instance.getString("DISMISSED_MESSAGES", "").contains("176"));
        assertNull(visitTaxOptimizer(main, true));

        // Reset Suppressed Messages in the settings: it shows again
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Configuration");
        ConfigurationActivity settings = (ConfigurationActivity) NavSteps.opened(main);
        // The click goes to the preference in each preference fragment present.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) {
                ((PreferenceFragmentCompat) f).findPreference("SUPPRESSED_MESSAGES").performClick();
            }
        }
        NavSteps.openDrawer(settings);
        NavSteps.select(settings, "Watchlists");
        // A fresh watchlists screen replaces the old one as the start of the last visit.
        main = (BaseActivity<?>) NavSteps.opened(settings);
        assertNotNull(visitTaxOptimizer(main, true));
    }
}
