package atws.activity.portfolio;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import androidx.preference.PreferenceFragmentCompat;

import atws.activity.config.ConfigurationActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.app.R;
import atws.activity.quotes.QuoteSteps;
import atws.shared.ui.table.ColumnsModelRegistry;
import atws.shared.persistent.PersistentSettings;
import stubs.brokerage.BrokerageServer;

/** The portfolio from the drawer lists the positions with market value and P&L; a quote change moves the P&L. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class PortfolioJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
        ColumnsModelRegistry.instance().clear(); // the tables' columns as chosen
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn
    public void positionsShowValueAndPnlThatFollowTheQuote() {
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Portfolio", PortfolioActivity.class);
        // alice holds 100 ALPHA bought at 95 (last 100, close 98.50) and 200 BETA bought at 52 (last 50)
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("10,000.00")));
        List<String> shown = PortfolioSteps.texts(portfolio, portfolio.getRecyclerView());
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Alpha Industries", "100.00", "10,000.00", "500.00", "150.00",
                "Beta Foods", "200.00", "-400.00", "-200.00")));
        // each name shows at the left under its header, each value under its own
        View window = portfolio.getWindow().getDecorView();
        int[] name = QuoteSteps.at(QuoteSteps.cell(portfolio.getRecyclerView(), "Alpha Industries", "Alpha Industries"));
        int[] value = QuoteSteps.at(QuoteSteps.cell(portfolio.getRecyclerView(), "Alpha Industries", "10,000.00"));
        assertTrue(name[0] >= 0 && name[0] < value[0] && value[0] < window.getWidth());
        assertEquals(QuoteSteps.at(QuoteSteps.find(window, "Instrument"))[0], name[0]);
        assertEquals(QuoteSteps.at(QuoteSteps.find(window, "Mkt Value"))[0], value[0]);
        // the value columns side by side in the window's width: the last one's value ends inside it, under its header
        View daily = QuoteSteps.cell(portfolio.getRecyclerView(), "Alpha Industries", "150.00");
        assertTrue(QuoteSteps.at(daily)[0] + daily.getWidth() <= window.getWidth());
        assertEquals(QuoteSteps.at(QuoteSteps.find(window, "Daily P&L"))[0], QuoteSteps.at(daily)[0]);
        // each value whole in its column: the cell fits its text ("10,000.00", not "10,00...")
        TextView mktValue = (TextView) QuoteSteps.cell(portfolio.getRecyclerView(), "Alpha Industries", "10,000.00");
        assertEquals(0, mktValue.getLayout().getEllipsisCount(0));

        server.state().contract("1001@SMART").setPrices(102.95, 103.05, 103, 98.5);
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("800.00")));
        assertTrue(PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("10,300.00"));
    }

    /** The page menu's Manage Columns opens the portfolio's columns in the column chooser; one removed there leaves the table. */
    @Test public void columnRemovedInTheChooserLeavesTheTable() throws Exception {
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Portfolio", PortfolioActivity.class);
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("10,000.00")));
        // Position, Mkt Value, Unrlzd P&L and Daily P&L shown, by their web app ids (columns.json); Mkt Value left out
        PortfolioSteps.chooseColumns(portfolio, "portfolio", "[\"76\",\"77\",\"78\",\"79\"]", "[\"76\",\"78\",\"79\"]");
        // the header and ALPHA's row go without the market value: its size, then its P&Ls
        View window = portfolio.getWindow().getDecorView();
        assertTrue(PortfolioSteps.texts(portfolio, window).toString(), LoginSteps.waitFor(() -> !PortfolioSteps.texts(portfolio, window).contains("Mkt Value")
                && PortfolioSteps.texts(portfolio, window).containsAll(java.util.Arrays.asList("Instrument", "Position", "Unrlzd P&L", "Daily P&L"))));
        List<String> shown = PortfolioSteps.texts(portfolio, portfolio.getRecyclerView());
        assertFalse(shown.toString(), shown.contains("10,000.00"));
        assertTrue(shown.toString(), java.util.Collections.indexOfSubList(shown, java.util.Arrays.asList("Alpha Industries", "100.00", "500.00", "150.00")) >= 0);
        // the choice stays when the screen is built again (a turn)
        PortfolioActivity turned = LoginSteps.rotate(portfolio);
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(turned, turned.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Unrlzd P&L", "500.00"))));
        assertFalse(PortfolioSteps.texts(turned, turned.getWindow().getDecorView()).contains("Mkt Value"));
        assertFalse(PortfolioSteps.texts(turned, turned.getRecyclerView()).contains("10,000.00"));
    }

    /** An option position's row names its underlying, as its contract details do. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn
    public void optionRowsNameTheirUnderlying() {
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Portfolio", PortfolioActivity.class);
        // alice holds 2 ALPHA calls at 100 that expire in 5 days
        String call = "ALPHA " + java.time.format.DateTimeFormatter.ofPattern("MMM dd ''yy", java.util.Locale.US)
                .format(java.time.LocalDate.now().plusDays(5)).toUpperCase(java.util.Locale.US) + " 100 Call";
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains(call)));
        TextView name = (TextView) QuoteSteps.cell(portfolio.getRecyclerView(), call, call);
        assertEquals(QuoteSteps.at(QuoteSteps.find(portfolio.getWindow().getDecorView(), "Instrument"))[0], QuoteSteps.at(name)[0]);
        assertEquals(0, name.getLayout().getEllipsisCount(0));
    }

    /**
     * The page menu's base currency item introduces the setting; its button opens the configuration at it. Ticked there,
     * ruth's 150 ZETA at 40.00 EUR show their value in USD (at EUR.USD's 1.085), their P&L too.
     */
    @Test public void baseCurrencyIntroductionLeadsToItsSetting() {
        PortfolioActivity portfolio = PortfolioSteps.ruthsPortfolio();
        assertTrue(PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).containsAll(Arrays.asList("6,000.00", "300.00")));
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.POSITION_VALUES_IN_BASE_CURRENCY));
        Dialog intro = ShadowDialog.getLatestDialog();
        assertEquals(portfolio.getString(R.string.BASE_CURRENCY_SHEET_MESSAGE), ((TextView) intro.findViewById(R.id.italicized_message)).getText().toString());
        intro.findViewById(R.id.change_configuration).performClick();
        LoginSteps.idle();
        ConfigurationActivity config = LoginSteps.next(portfolio, ConfigurationActivity.class);
        assertEquals("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", config.getIntent().getStringExtra("CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE"));
        assertFalse(intro.isShowing());
        ((PreferenceFragmentCompat) config.getSupportFragmentManager().getFragments().get(0)).findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY").performClick();
        assertTrue(LoginSteps.waitFor(() -> PersistentSettings.instance.isShowPositionValueInBaseCurrency()));
        config.finish();
        LoginSteps.back(config, portfolio);
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).containsAll(Arrays.asList("6,510.00", "325.50"))));
        assertFalse(PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("6,000.00"));
    }

    /** Show Cash Rows shows ruth's cash in each currency as rows of the table, cleared hides them, ticked shows them again. */
    @Test public void showCashRowsShowsAndHidesTheCash() {
        PortfolioActivity portfolio = PortfolioSteps.ruthsPortfolio();
        List<String> cash = Arrays.asList("USD Cash", "6,400.00", "EUR Cash", "900.00", "GBP Cash", "7.25");
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).containsAll(cash)));
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.SHOW_CASH_ROWS));
        List<String> shown = PortfolioSteps.texts(portfolio, portfolio.getRecyclerView());
        assertTrue(shown.toString(), shown.contains("Zeta Motors") && !shown.contains("USD Cash") && !shown.contains("EUR Cash") && !shown.contains("7.25"));
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.SHOW_CASH_ROWS));
        assertTrue(PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).containsAll(cash));
    }

    /**
     * Show Combo Positions cleared hides ruth's ALPHA/BETA spread (6 held, at 50.00), ticked shows it again
     * (the spread a row of its own: Settings' Combo Positions ticked).
     */
    @Test public void showComboPositionsHidesAndShowsTheCombo() {
        PortfolioActivity portfolio = PortfolioSteps.comboPositions(PortfolioSteps.ruthsPortfolio());
        String combo = "+1 Alpha Industries, -1 Beta Foods";
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).containsAll(Arrays.asList(combo, "6.00"))));
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.SHOW_COMBO_POSITIONS));
        List<String> shown = PortfolioSteps.texts(portfolio, portfolio.getRecyclerView());
        assertTrue(shown.toString(), shown.contains("Alpha Industries") && !shown.contains(combo) && !shown.contains("6.00"));
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.SHOW_COMBO_POSITIONS));
        assertTrue(PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).containsAll(Arrays.asList(combo, "6.00")));
    }

    /**
     * FX Portfolio lists ruth's currency positions: per currency its cash and the positions priced in it
     * (EUR: 900 and 150 ZETA at 40.00; USD: 6,400, 20 ALPHA at 100, 40 BETA at 50 and the spread's 6 at 50), valued in USD;
     * cleared, the positions come back.
     */
    @Test public void fxPortfolioListsTheCurrencyPositions() {
        PortfolioActivity portfolio = PortfolioSteps.ruthsPortfolio();
        PortfolioSteps.menu(portfolio, portfolio.getString(R.string.FX_PORTFOLIO));
        List<String> fx = Arrays.asList("EUR", "6900.00", "7,486.50", "USD", "10700.00", "10,700.00", "GBP", "7.25", "9.21");
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).containsAll(fx)));
        assertFalse(PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("Zeta Motors"));
        // the screen built again (its subscription dropped for the changed mode) asks for them again in FX mode
        PortfolioActivity turned = LoginSteps.rotate(portfolio);
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(turned, turned.getRecyclerView()).containsAll(fx)));
        PortfolioSteps.menu(turned, turned.getString(R.string.FX_PORTFOLIO));
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(turned, turned.getRecyclerView()).containsAll(Arrays.asList("Zeta Motors", "6,000.00", "EUR Cash"))));
        assertFalse(PortfolioSteps.texts(turned, turned.getRecyclerView()).contains("7,486.50"));
    }

    /** A tap on ruth's USD Cash row (the base currency's cash, no contract) opens nothing; her EUR Cash row opens EUR.USD's details. */
    @Test public void theBaseCurrencysCashRowOpensNothing() {
        PortfolioActivity portfolio = PortfolioSteps.ruthsPortfolio();
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).containsAll(Arrays.asList("USD Cash", "EUR Cash"))));
        tapRow(portfolio, "USD Cash");
        assertNull(org.robolectric.Shadows.shadowOf(portfolio).getNextStartedActivity());
        tapRow(portfolio, "EUR Cash");
        android.app.Activity details = LoginSteps.next(portfolio, atws.activity.contractdetails2.ContractDetailsJobTest.screen());
        atws.activity.selectcontract.SearchSteps.waitForText(details, R.id.pricePanel, "EUR.USD");
    }

    /**
     * Settings' Combo Positions ticked shows ruth's ALPHA/BETA spread as one row (6 held; ALPHA 20, BETA 40);
     * cleared (as it starts), its legs are counted into ALPHA's and BETA's positions (26 and 34) and no combo row shows.
     */
    @Test public void comboPositionsSettingShowsTheSpreadOrItsLegs() {
        PortfolioActivity portfolio = PortfolioSteps.ruthsPortfolio();
        String combo = "+1 Alpha Industries, -1 Beta Foods";
        assertTrue(LoginSteps.waitFor(() -> QuoteSteps.cell(portfolio.getRecyclerView(), "Alpha Industries", "26.00") != null));
        assertNotNull(QuoteSteps.cell(portfolio.getRecyclerView(), "Beta Foods", "34.00"));
        assertFalse(PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains(combo));
        PortfolioActivity ticked = PortfolioSteps.comboPositions(portfolio);
        assertTrue(LoginSteps.waitFor(() -> QuoteSteps.cell(ticked.getRecyclerView(), combo, "6.00") != null
                && QuoteSteps.cell(ticked.getRecyclerView(), "Alpha Industries", "20.00") != null));
        assertNotNull(QuoteSteps.cell(ticked.getRecyclerView(), "Beta Foods", "40.00"));
        PortfolioActivity cleared = PortfolioSteps.comboPositions(ticked);
        assertTrue(LoginSteps.waitFor(() -> QuoteSteps.cell(cleared.getRecyclerView(), "Alpha Industries", "26.00") != null
                && QuoteSteps.cell(cleared.getRecyclerView(), "Beta Foods", "34.00") != null));
        assertFalse(PortfolioSteps.texts(cleared, cleared.getRecyclerView()).contains(combo));
    }

    /**
     * With Combo Positions off (as it starts) ruth's BETA reads 34 (her 40 less the spread's 6) in the portfolio,
     * and so on the preview of the ticket its details open: the position before and after the order.
     */
    @Test public void aLegsPositionOnItsTicketsPreviewIsThePortfolios() {
        PortfolioActivity portfolio = PortfolioSteps.ruthsPortfolio();
        assertTrue(LoginSteps.waitFor(() -> QuoteSteps.cell(portfolio.getRecyclerView(), "Beta Foods", "34.00") != null));
        tapRow(portfolio, "Beta Foods");
        android.app.Activity details = LoginSteps.next(portfolio, atws.activity.contractdetails2.ContractDetailsJobTest.screen());
        atws.activity.selectcontract.SearchSteps.waitForText(details, R.id.pricePanel, "49.98");
        details.findViewById(R.id.btn_buy).performClick();
        atws.activity.orders.OrderEditActivity ticket = atws.activity.orders.OrderTicketSteps.ready(LoginSteps.next(details, atws.activity.orders.OrderEditActivity.class));
        atws.activity.orders.OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "10");
        atws.activity.orders.OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "49.50");
        atws.activity.orders.OrderTicketSteps.preview(ticket);
        String preview = String.join("|", atws.activity.selectcontract.SearchSteps.texts(ticket.findViewById(R.id.preview_panel_full_container)));
        assertTrue(preview, preview.contains("34|10|44"));
    }

    /**
     * alice holds 200 BETA and (here) 6 of the ALPHA/BETA spread: with Combo Positions off (as it starts) the ticket
     * from her watchlist's BETA row reads 194.00 (200 less the spread's 6), as the portfolio; ticked, the portfolio reads 200 and
     * so does the ticket opened again from the row (the watchlist's quote of BETA, kept live, gets the new position); cleared, 194.
     */
    @Test public void aRowsTicketReadsThePortfoliosPositionAsComboPositionsChanges() {
        server.state().setPosition("U1000001", "1001/1;1002/-1@SMART", 6, 48);
        atws.activity.quotes.QuotesActivity main = NavSteps.mainScreen();
        assertTrue(rowsTicketReads(main, "194.00"));
        for (String position : new String[] {"200.00", "194.00"}) {
            PortfolioActivity portfolio = PortfolioSteps.comboPositions(main);
            assertTrue(LoginSteps.waitFor(() -> QuoteSteps.cell(portfolio.getRecyclerView(), "Beta Foods", position) != null));
            main = PortfolioSteps.fromDrawer(portfolio, "Watchlists", atws.activity.quotes.QuotesActivity.class);
            assertTrue(position, rowsTicketReads(main, position));
        }
    }

    /**
     * alice with two accounts chooses U1000002 (80 BETA) on the portfolio: the ticket from her watchlist's BETA row,
     * whose quote was subscribed before the choice, reads 80.00, not U1000001's 200.00.
     */
    @Test public void aRowsTicketReadsTheChosenAccountsPosition() {
        server.state().setAccounts("alice", Arrays.asList("U1000001", "U1000002"));
        server.state().setPosition("U1000002", "1002@SMART", 80, 48);
        atws.activity.quotes.QuotesActivity main = NavSteps.mainScreen();
        assertTrue(rowsTicketReads(main, "200.00"));
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(main, "Portfolio", PortfolioActivity.class);
        assertTrue(LoginSteps.waitFor(() -> QuoteSteps.cell(portfolio.getRecyclerView(), "Beta Foods", "200.00") != null));
        portfolio.findViewById(R.id.account_choicer).performClick();
        LoginSteps.idle();
        View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        androidx.recyclerview.widget.RecyclerView accounts = (androidx.recyclerview.widget.RecyclerView) ((android.view.ViewGroup) content).getChildAt(0);
        assertTrue(NavSteps.frames(portfolio, () -> accounts.getChildCount() == 2));
        accounts.getChildAt(1).performClick();
        assertTrue(LoginSteps.waitFor(() -> QuoteSteps.cell(portfolio.getRecyclerView(), "Beta Foods", "80.00") != null));
        main = PortfolioSteps.fromDrawer(portfolio, "Watchlists", atws.activity.quotes.QuotesActivity.class);
        assertTrue(rowsTicketReads(main, "80.00"));
    }

    /** alice's alert "BETA >= 45" (BETA at 50) stays Active when she ticks Combo Positions: no price changed. */
    @Test public void tickingComboPositionsLeavesAPriceAlertAsItWas() {
        server.alerts().add("alice", "U1000001", "Beta held", "1002@SMART", ">=", 45);
        atws.activity.quotes.QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "BETA", "49.98"));
        PortfolioActivity portfolio = PortfolioSteps.comboPositions(main);
        atws.activity.alerts.AlertsListActivity alerts = PortfolioSteps.fromDrawer(portfolio, portfolio.getString(R.string.ALERTS),
                atws.activity.alerts.AlertsListActivity.class);
        android.widget.ListView list = alerts.findViewById(R.id.live_orders_list);
        assertTrue(LoginSteps.waitFor(() -> list.getChildCount() == 1));
        assertEquals("BETA >= 45.00 \u00B7 Active", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    /** From the watchlist: BETA's row opens its details, their Buy the ticket; whether its Position row reads the position. */
    private static boolean rowsTicketReads(atws.activity.quotes.QuotesActivity main, String position) {
        assertTrue(QuoteSteps.waitForCell(main, "BETA", "49.98"));
        QuoteSteps.tapRow(main, "BETA");
        if (org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() == null) {
            QuoteSteps.tapRow(main, "BETA"); // the first tap expanded the row
        }
        android.app.Activity details = LoginSteps.next(main, atws.activity.contractdetails2.ContractDetailsJobTest.screen());
        atws.activity.selectcontract.SearchSteps.waitForText(details, R.id.pricePanel, "49.98");
        details.findViewById(R.id.btn_buy).performClick();
        atws.activity.orders.OrderEditActivity ticket = atws.activity.orders.OrderTicketSteps.ready(LoginSteps.next(details, atws.activity.orders.OrderEditActivity.class));
        TextView shown = ticket.findViewById(R.id.position_value_id);
        boolean reads = LoginSteps.waitFor(() -> position.equals(shown.getText().toString()));
        ticket.finish();
        LoginSteps.back(ticket, details);
        details.finish();
        LoginSteps.back(details, main);
        return reads;
    }

    /** The user taps the portfolio's row that shows the text. */
    private static void tapRow(PortfolioActivity portfolio, String text) {
        View row = QuoteSteps.cell(portfolio.getRecyclerView(), text, text);
        while (row.getParent() != portfolio.getRecyclerView()) {
            row = (View) row.getParent();
        }
        QuoteSteps.clickable(row).performClick();
        LoginSteps.idle();
    }
}
