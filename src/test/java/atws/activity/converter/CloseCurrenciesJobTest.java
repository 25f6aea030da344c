/*
 * Drives the close-currency screen from the portfolio menu: balances are picked in its list, a
 * bottom sheet warns, lists them and gives an estimate, and a submit zeroes them on the stub
 * server. Before each test the process-wide flag cache and loader are reset through reflection and
 * the stored flag rows deleted, so the first load must fetch every flag over the network. The
 * helpers wait for rows and flags, since a flag arriving refreshes the list.
 */
package atws.activity.converter;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.fxconversion.CloseCurrencyBottomSheetFragment;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.portfolio.PortfolioSteps;
import atws.app.R;
import atws.shared.cache.BitmapCache;
import image.ImageLoader;
import remotefile.RemoteFileDatabase;
import stubs.brokerage.BrokerageServer;

/**
 * Close small balances from the portfolio menu: the chosen balances become zero. The currency
 * flags in its list: a second load uses the stored flag after an ETag check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class, qualifiers = "h1200dp") // the whole list shows
public class CloseCurrenciesJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        // the flags' cache, loader and stored flags live once a process; earlier tests of this JVM may have made them
        for (Class<?> c : new Class<?>[]{BitmapCache.class, ImageLoader.class}) {
            // The static field named instance is set to null on both classes; getDeclaredField
            // throws if a class has no such field, failing setUp.
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // With no stored flag rows, the first open fetches EUR.png with a 200 answer, which the
        // second test counts as exactly one.
        new RemoteFileDatabase().getWritableDatabase().delete(RemoteFileDatabase.MetaTable.ImageFile.getTableName(), null, null);
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    private static CloseCurrenciesActivity open(PortfolioActivity portfolio) {
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.CLOSE_CURRENCY_BALANCE));
        return LoginSteps.next(portfolio, CloseCurrenciesActivity.class);
    }

    /** The list's row of the currency, once shown. */
    private static View row(CloseCurrenciesActivity close, String currency) {
        ViewGroup list = close.findViewById(R.id.recycler);
        // A one-slot array lets the lambda hand the matching row back, as a lambda cannot assign a
        // local variable.
        View[] found = new View[1];
        // Fails with the currency in the message if no laid-out row shows that name before waitFor
        // gives up.
        assertTrue(currency + " not listed", LoginSteps.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.currency_name);
                if (name != null && currency.equals(name.getText().toString())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /** Each row's flag shows (each flag's arrival refreshes the whole list, which drops a selection made before). */
    private static boolean flagsShown(CloseCurrenciesActivity close) {
        ViewGroup list = close.findViewById(R.id.recycler);
        int flags = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView flag = list.getChildAt(i).findViewById(R.id.flag);
            // Returns false at the first flag view that has no drawable or a drawable without a
            // bitmap.
            if (flag != null && (flag.getDrawable() == null || ((BitmapDrawable) flag.getDrawable()).getBitmap() == null)) {
                return false;
            }
            // Rows without a flag view are skipped and not counted, so true needs exactly four
            // rows with a loaded flag.
            flags += flag != null ? 1 : 0;
        }
        return flags == 4;
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    @Test public void chosenBalancesBecomeZero() {
        // alice holds GBP 12.50 and CHF 8.00 (GBP.USD at 1.27, USD.CHF at 0.88), USD 25,000
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Portfolio", PortfolioActivity.class);
        java.util.concurrent.atomic.AtomicInteger flags = new java.util.concurrent.atomic.AtomicInteger();
        // Counts every flag stored in the cache; five arrive though only four rows show, so
        // waiting for the count keeps a later refresh from undoing the picks.
        BitmapCache.getInstance().addListener((url, fileName) -> flags.incrementAndGet());
        CloseCurrenciesActivity close = open(portfolio);
        // the rows are chosen once the flags of alice's five currencies came (the list shows four), whose refreshes drop a choice
        assertTrue(LoginSteps.waitFor(() -> flags.get() == 5 && flagsShown(close)));
        row(close, "GBP").performClick();
        row(close, "CHF").performClick();
        close.findViewById(R.id.converter_btn).performClick();
        // Lets the main looper run so the bottom sheet is added before it is looked up by its tag.
        LoginSteps.idle();
        CloseCurrencyBottomSheetFragment sheet = (CloseCurrencyBottomSheetFragment) close.fragment().getChildFragmentManager()
                .findFragmentByTag(CloseCurrencyBottomSheetFragment.CLOSE_CURRENCY_BOTTOM_SHEET_TAG);
        assertTrue(LoginSteps.waitFor(() -> shown(sheet.findViewById(R.id.warning_container))));
        String warning = ((TextView) sheet.findViewById(R.id.close_currency_warning)).getText().toString();
        // The warning must name both picked currencies and end with the target, USD.
        assertTrue(warning, warning.contains("GBP") && warning.contains("CHF") && warning.endsWith("USD."));

        sheet.findViewById(R.id.continue_button).performClick();
        assertTrue(LoginSteps.waitFor(() -> shown(sheet.findViewById(R.id.submit_container))));
        assertEquals(2, ((ViewGroup) sheet.findViewById(R.id.currency_rows)).getChildCount());
        // 12.50 × 1.27 = 15.875 and 8.00 / 0.88 ≈ 9.091 give 24.966; less 4 that is 20.966, shown
        // as 20.97.
        assertEquals("20.97", ((TextView) sheet.findViewById(R.id.estimated_total_value)).getText().toString());

        sheet.findViewById(R.id.submit_button).performClick();
        assertTrue(LoginSteps.waitFor(() -> server.state().cash("U1000001").get("GBP") == 0 && server.state().cash("U1000001").get("CHF") == 0));
        // USD rises by the same 20.966, from 25,000 to 25,020.966.
        assertEquals(25000 + 12.5 * 1.27 + 8 / 0.88 - 4, server.state().cash("U1000001").get("USD"), 0.001);
        // EUR was not picked, so its 1,000 stays as it was.
        assertEquals(1000, server.state().cash("U1000001").get("EUR"), 0);
        assertTrue(LoginSteps.waitFor(close::isFinishing));
    }

    @Test public void flagsShowAndASecondLoadUsesTheCacheAfterAnEtagCheck() {
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Portfolio", PortfolioActivity.class);
        CloseCurrenciesActivity close = open(portfolio);
        assertTrue(LoginSteps.waitFor(() -> flagsShown(close)));
        // The first open fetched EUR's flag once, answered 200.
        assertEquals(1, server.pages().server().count("200 /flags/EUR.png"));
        LoginSteps.back(close, portfolio);

        // a day later: the stored flags were last checked more than a day ago
        new RemoteFileDatabase().getWritableDatabase().execSQL("UPDATE " + RemoteFileDatabase.MetaTable.ImageFile.getTableName()
                + " SET etagCheckDate = ?", new Object[]{System.currentTimeMillis() - 2 * 86400000L});
        CloseCurrenciesActivity again = open(portfolio);
        // The aged check makes the second open ask again, and the server answers 304 Not Modified
        // once.
        assertTrue(LoginSteps.waitFor(() -> server.pages().server().count("304 /flags/EUR.png") == 1));
        assertTrue(LoginSteps.waitFor(() -> flagsShown(again)));
        // The 200 count stays at one, so the flags shown the second time came from storage and not
        // from a new download.
        assertEquals(1, server.pages().server().count("200 /flags/EUR.png"));
    }
}
