package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.base.BaseActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.webdrv.WebAppSteps;
import atws.app.R;

/** Steps of the portfolio and account jobs: a drawer entry's screen, the texts a screen shows. */
public final class PortfolioSteps {
    private PortfolioSteps() {
    }

    /** From the main screen: the drawer's entry with this title opens its screen. */
    public static <T extends Activity> T fromDrawer(BaseActivity<?> main, String entry, Class<T> screen) {
        NavSteps.openDrawer(main);
        NavSteps.select(main, entry);
        return screen.cast(NavSteps.opened(main));
    }

    /** From the program's start: ruth (cash in USD, EUR and GBP, ZETA priced in EUR, a combo) logs in and opens the portfolio from the drawer. */
    public static PortfolioActivity ruthsPortfolio() {
        NavSteps.blank = LoginSteps.logIn("ruth", "ruth123");
        QuotesActivity main = LoginSteps.next(NavSteps.blank, QuotesActivity.class);
        NavSteps.declineImport(main, false);
        PortfolioActivity portfolio = fromDrawer(main, "Portfolio", PortfolioActivity.class);
        org.junit.Assert.assertTrue(LoginSteps.waitFor(() -> texts(portfolio, portfolio.getRecyclerView()).contains("Zeta Motors")));
        return portfolio;
    }

    /** From a screen's drawer: Configuration, where the user taps Combo Positions, then the drawer's Portfolio again. */
    public static PortfolioActivity comboPositions(BaseActivity<?> from) {
        boolean was = atws.shared.persistent.PersistentSettings.instance.isComboPositionsEnabled();
        atws.activity.config.ConfigurationActivity config = fromDrawer(from, "Configuration", atws.activity.config.ConfigurationActivity.class);
        ((androidx.preference.PreferenceFragmentCompat) config.getSupportFragmentManager().getFragments().get(0)).findPreference("COMBO_POSITIONS_ENABLED").performClick();
        org.junit.Assert.assertTrue(LoginSteps.waitFor(() -> atws.shared.persistent.PersistentSettings.instance.isComboPositionsEnabled() != was));
        return fromDrawer(config, "Portfolio", PortfolioActivity.class);
    }

    /** The user opens the screen's three-dot menu and taps its entry with this title. */
    public static void menu(BaseActivity<?> a, String title) {
        menuRow(a, title).performClick();
        LoginSteps.idle();
    }

    /** The user opens the screen's three-dot menu: its entry with this title. */
    public static View menuRow(BaseActivity<?> a, String title) {
        View dots = a.getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id);
        org.junit.Assert.assertTrue("no three dots in the title", dots != null && dots.isShown());
        dots.performClick();
        LoginSteps.idle();
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<View> found = new ArrayList<>();
        content.findViewsWithText((ArrayList<View>) (List<?>) found, title, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The finishing screen's result reaches the screen that started it, which comes back. */
    public static void backWithResult(Activity child, Activity under) {
        child.finish();
        Shadows.shadowOf(under).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        LoginSteps.back(child, under);
    }

    /**
     * The page menu's Manage Columns: the column chooser opens on the web apps' table with these columns selected (their
     * ids, a JSON array), these are chosen there, and the screen comes back with the result.
     */
    public static void chooseColumns(BaseActivity<?> screen, String table, String selected, String chosen) throws Exception {
        menu(screen, screen.getString(R.string.MANAGE_COLUMNS));
        WebAppColumnsChooserActivity<?> chooser = LoginSteps.next(screen, WebAppColumnsChooserActivity.class);
        WebView web = WebAppSteps.webView(chooser);
        JSONObject columns = WebAppSteps.received(web, "columns").getJSONObject("data");
        assertEquals(table, columns.getString("table"));
        assertEquals(selected, columns.getJSONArray("selected").toString());
        WebAppSteps.send(web, "{\"action\":\"selection\",\"data\":{\"selected_columns\":" + chosen + "}}");
        assertTrue(chooser.isFinishing());
        backWithResult(chooser, screen);
    }

    /** The texts of the shown text views under the view, in layout order (drawn first). */
    public static List<String> texts(Activity a, View root) {
        int[] frames = {0};
        NavSteps.frames(a, () -> frames[0]++ > 1);
        List<String> res = new ArrayList<>();
        collect(root, res);
        return res;
    }

    private static void collect(View v, List<String> res) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            res.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), res);
            }
        }
    }
}
