package atws.activity.orders;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.portfolio.PortfolioSteps;
import atws.activity.quotes.QuoteSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.DerivativesAndFilterJobTest;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/**
 * Buy at a limit: the ticket from the drawer and from contract details, its preview, the order working at the server;
 * the drawer's ticket places a buy, contract details' Sell a sell; the server's warning on a placed order shows on the ticket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class BuyLimitJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The ticket's title (its side) can be read on its toolbar: their brightness far apart. */
    private static void titleReads(OrderEditActivity ticket, String title) {
        android.widget.TextView text = (android.widget.TextView) atws.activity.quotes.QuoteSteps.find(ticket.getTwsToolbar(), title);
        int bg = ((android.graphics.drawable.ColorDrawable) ticket.getTwsToolbar().getBackground()).getColor();
        assertTrue(Math.abs(android.graphics.Color.luminance(bg) - android.graphics.Color.luminance(text.getCurrentTextColor())) > 0.5f);
    }

    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // texts measured as drawn: the panel leaves the form in sight, the ticket opens expanded
    public void theDrawersTicketOpensForThePick() {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("BETA");
        String shown = String.join("|", SearchSteps.texts(ticket.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("BETA Beta Foods") && shown.contains("Buy Order"));
        titleReads(ticket, "Buy Order ");
        // its price panel names the contract once
        android.widget.TextView description = ticket.findViewById(R.id.pricePanel).findViewById(R.id.descriptionS);
        assertTrue(description.getText().toString(), LoginSteps.waitFor(() -> "BETA Beta Foods".equals(description.getText().toString().trim())));
        assertEquals("25", OrderTicketSteps.value(ticket, R.id.oe_quantity_row)); // the user's preset
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "39.50");
        OrderTicketSteps.transmit(ticket);
        assertEquals('B', server.state().order(OrderTicketSteps.postTradeOrderId(ticket)).side);
    }

    /**
     * The drawer's ticket with 40 @ 31.05 typed, rebuilt by a turn, keeps them and stays editable: its fields
     * enabled, the price's - and + back and answering; the quantity and price typed after the turn go out.
     */
    @Test public void aTurnedTicketTakesANewQuantityAndPrice() {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("BETA");
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "40");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "31.05");
        OrderEditActivity turned = OrderTicketSteps.ready(LoginSteps.rotate(ticket));
        assertEquals("40", OrderTicketSteps.value(turned, R.id.oe_quantity_row));
        assertEquals("31.05", OrderTicketSteps.value(turned, R.id.oe_limit_price_row));
        View price = turned.findViewById(R.id.oe_limit_price_row);
        assertTrue(turned.findViewById(R.id.oe_quantity_row).findViewById(R.id.oe_row_value).isEnabled());
        assertTrue(price.findViewById(R.id.oe_row_value).isEnabled());
        assertTrue(price.findViewById(R.id.oe_price_minus).isShown() && price.findViewById(R.id.oe_price_plus).isShown());
        OrderTicketSteps.type(turned, R.id.oe_quantity_row, "45");
        OrderTicketSteps.type(turned, R.id.oe_limit_price_row, "49.50");
        price.findViewById(R.id.oe_price_plus).performClick();
        price.findViewById(R.id.oe_price_plus).performClick();
        price.findViewById(R.id.oe_price_minus).performClick();
        LoginSteps.idle();
        assertEquals("49.51", OrderTicketSteps.value(turned, R.id.oe_limit_price_row));
        OrderTicketSteps.transmit(turned);
        BrokerageState.Order order = server.state().order(OrderTicketSteps.postTradeOrderId(turned));
        assertEquals("1002@SMART", order.conidEx);
        assertEquals('B', order.side);
        assertEquals(45, order.quantity, 0);
        assertEquals(49.51, order.price, 0);
    }

    /** GAMMA's ticket (delayed at the server), turned, shows its snapshot and Refresh again; Refresh brings the server's price. */
    @Test public void aTurnedDelayedTicketShowsItsSnapshotAndRefreshes() throws Exception {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("GAMMA");
        SearchSteps.waitForText(ticket, R.id.pricePanel, "25.01");
        OrderEditActivity turned = OrderTicketSteps.ready(LoginSteps.rotate(ticket));
        SearchSteps.waitForText(turned, R.id.pricePanel, "25.01");
        View refresh = turned.findViewById(R.id.pricePanel).findViewById(R.id.snapshot_refresh_text);
        assertTrue("Refresh not shown", LoginSteps.waitFor(refresh::isShown));
        stubs.brokerage.WatchlistHandler.of(server).setQuote("1003@SMART", 25.10, 25.20, 25.15);
        refresh.performClick();
        SearchSteps.waitForText(turned, R.id.pricePanel, "25.20");
    }

    /** The ticket from a watchlist row's details, and from a position's, names the contract once, as the drawer's. */
    @Test public void aRowsDetailsTicketNamesTheContractOnce() {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "BETA", "49.98"));
        QuoteSteps.tapRow(main, "BETA"); // the first tap expands the row, the second opens its details
        QuoteSteps.tapRow(main, "BETA");
        Activity details = LoginSteps.next(main, ContractDetailsJobTest.screen());
        buyNamesBetaOnce(details);
        details.finish();
        LoginSteps.back(details, main);
        PortfolioActivity portfolio = PortfolioSteps.fromDrawer(main, "Portfolio", PortfolioActivity.class);
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains("Beta Foods")));
        View row = QuoteSteps.cell(portfolio.getRecyclerView(), "Beta Foods", "Beta Foods");
        while (row.getParent() != portfolio.getRecyclerView()) {
            row = (View) row.getParent();
        }
        QuoteSteps.clickable(row).performClick();
        LoginSteps.idle();
        buyNamesBetaOnce(LoginSteps.next(portfolio, ContractDetailsJobTest.screen()));
    }

    private static void buyNamesBetaOnce(Activity details) {
        SearchSteps.waitForText(details, R.id.pricePanel, "49.98");
        int listening = dataListeners();
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = OrderTicketSteps.ready(LoginSteps.next(details, OrderEditActivity.class));
        android.widget.TextView description = ticket.findViewById(R.id.pricePanel).findViewById(R.id.descriptionS);
        assertTrue(description.getText().toString(), LoginSteps.waitFor(() -> "BETA Beta Foods".equals(description.getText().toString().trim())));
        ticket.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(LoginSteps.waitFor(ticket::isFinishing));
        LoginSteps.back(ticket, details);
        assertEquals("the closed ticket still hears market data", listening, dataListeners());
    }

    /** How many listen for market data arrivals (each open ticket's form does). */
    private static int dataListeners() {
        try {
            java.lang.reflect.Field listeners = utils.DataNotifier.class.getDeclaredField("m_listeners");
            listeners.setAccessible(true);
            return ((java.util.List<?>) listeners.get(utils.DataNotifier.getInstance())).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * BETA's ticket shows its performance header: its page's first answer is for the ticket's own quantity untyped, the
     * quantities typed, 37 then 215, reach the server's performance web app, and so does 64, typed after
     * the app was in the background; EUR.USD's ticket from the drawer gets its page's answer.
     */
    @Test public void theTicketsPerformanceHeaderFollowsTheQuantity() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        OrderEditActivity ticket = heldPageTicket(main, "BETA");
        android.webkit.WebView web = performancePage(ticket, "BETA");
        double held = server.state().position("U1000001", "1002@SMART");
        for (int quantity : new int[] {37, 215, 64}) {
            if (quantity == 64) {
                LoginSteps.toBackground();
                LoginSteps.toForeground(ticket);
            }
            OrderTicketSteps.type(ticket, R.id.oe_quantity_row, Integer.toString(quantity));
            org.json.JSONObject performance = atws.activity.webdrv.WebAppSteps.received(web, m -> "performance".equals(m.optString("action"))
                    && m.optJSONObject("data").optInt("quantity") == quantity).getJSONObject("data");
            assertEquals("BETA", performance.getString("symbol"));
            assertEquals(String.format(java.util.Locale.US, "%.2f", quantity * 50.0), performance.getString("value"));
            assertEquals(held + quantity, performance.getDouble("after"), 0);
        }
        ticket.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(LoginSteps.waitFor(ticket::isFinishing));
        LoginSteps.back(ticket, main);
        performancePage(heldPageTicket(main, "EUR.USD"), "EUR.USD");
    }

    /** The drawer's ticket, its page's handshake held until the ticket reads its quantity: it goes out inside that quantity's 500 ms debounce. */
    private static OrderEditActivity heldPageTicket(QuotesActivity main, String symbol) {
        atws.activity.webdrv.WebAppSteps.holdScripts();
        try {
            return OrderTicketSteps.fromDrawer(main, symbol);
        } finally {
            atws.activity.webdrv.WebAppSteps.releaseScripts();
        }
    }

    /** The ticket's performance header, opened: its page's first answer is for the symbol and the ticket's quantity, none typed. */
    private static android.webkit.WebView performancePage(OrderEditActivity ticket, String symbol) throws Exception {
        assertTrue("no performance header", LoginSteps.waitFor(() -> ticket.findViewById(R.id.performance_details_container) != null));
        View header = ticket.findViewById(R.id.performance_details_container);
        if (!header.isShown()) {
            SearchSteps.tap((View) header.getParent(), ticket.getString(R.string.PERFORMANCE_DETAILS));
        }
        assertTrue(header.isShown());
        android.webkit.WebView web = header.findViewById(R.id.tws_web_view);
        double quantity = Double.parseDouble(OrderTicketSteps.value(ticket, R.id.oe_quantity_row).replace(",", ""));
        org.json.JSONObject answer = atws.activity.webdrv.WebAppSteps.received(web, "performance").getJSONObject("data");
        assertEquals(symbol, answer.getString("symbol"));
        assertEquals(quantity, answer.getDouble("quantity"), 0);
        return web;
    }

    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // texts measured as drawn: the panel leaves the form in sight, the ticket opens expanded
    public void sellFromContractDetailsPlacesASell() {
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        SearchSteps.waitForText(details, R.id.pricePanel, "99.95");
        details.findViewById(R.id.btn_sell).performClick();
        OrderEditActivity ticket = OrderTicketSteps.ready(LoginSteps.next(details, OrderEditActivity.class));
        titleReads(ticket, "Sell Order ");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "101.00");
        OrderTicketSteps.transmit(ticket);
        BrokerageState.Order order = server.state().order(OrderTicketSteps.postTradeOrderId(ticket));
        assertEquals('S', order.side);
        assertEquals("Submitted", order.status); // above the bid: working
    }

    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // texts measured as drawn: the panel leaves the form in sight, the ticket opens expanded
    public void theServersWarningOnThePlacedOrderShowsOnTheTicket() {
        atws.shared.persistent.PersistentSettings.instance.setTheme("1"); // the settings' dark theme
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        titleReads(ticket, "Buy Order ");
        // the ticket stays on the order it places: its menu's setting unticked
        ticket.findViewById(R.id.vertical_ellipsis_icon_id).performClick();
        LoginSteps.idle();
        SearchSteps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Show Order Status After Submit");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "85.00");
        OrderTicketSteps.transmit(ticket);
        assertTrue(LoginSteps.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && String.join("|", SearchSteps.texts(d.getWindow().getDecorView()))
                    .contains("The limit price 85.00 is more than 10% away from the last price");
        }));
        assertFalse(ticket.isFinishing());
    }

    /** A future's preview: its amount counts the multiplier (ES's 50), as its fills do. */
    @Test public void aFuturesPreviewedAmountCountsItsMultiplier() {
        Activity future = DerivativesAndFilterJobTest.juneFuture();
        SearchSteps.waitForText(future, R.id.pricePanel, "5060.50");
        future.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = OrderTicketSteps.ready(LoginSteps.next(future, OrderEditActivity.class));
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "2");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "5058.00");
        OrderTicketSteps.preview(ticket);
        String preview = String.join("|", SearchSteps.texts(ticket.findViewById(R.id.preview_panel_full_container)));
        assertTrue(preview, preview.contains("Amount|505,800.00"));
    }

    @Test public void aLimitBuyIsPreviewedAndWorksAtTheServer() {
        OrderEditActivity ticket = OrderTicketSteps.ready(OrderTicketSteps.buyAlpha());
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "10");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "99.50");
        OrderTicketSteps.preview(ticket);
        // the Preview panel (OrderPreviewExpandHeader): its header, its loading dots gone with the answer, the answer
        String preview = String.join("|", SearchSteps.texts(ticket.findViewById(R.id.preview_panel_full_container)));
        assertTrue(preview, preview.startsWith("Preview|") && preview.contains("Amount|995.00") && preview.contains("Commission (estimated)|1.00"));
        // the account's values before, by and after the order: 10 more ALPHA (last 100.00) bought at 99.50
        assertTrue(preview, preview.matches(".*Equity with loan\\|[^|]+\\|4\\.00\\|.*Initial margin\\|[^|]+\\|500\\.00\\|.*Maintenance margin\\|[^|]+\\|250\\.00\\|.*"));
        assertFalse(ticket.findViewById(R.id.loading_container_id).isShown());

        OrderTicketSteps.transmit(ticket);
        long id = OrderTicketSteps.postTradeOrderId(ticket); // the order's status screen takes the ticket's place
        BrokerageState.Order order = server.state().order(id);
        assertEquals("1001@SMART", order.conidEx);
        assertEquals('B', order.side);
        assertEquals(10, order.quantity, 0);
        assertEquals(99.50, order.price, 0);
        assertEquals("Submitted", order.status); // below the ask: working
    }

    /**
     * NAUT's ticket (a bond's) brings its preview with its Preview slider; sliding to send then asks the muni
     * compliance prompt, naming the comparable bond KEEL: No leaves the order unsent, Yes sends it with the compliance data
     * NAUT's rules carried.
     */
    @Test public void aBondsOrderAsksTheCompliancePromptFirst() {
        Activity details = ContractDetailsJobTest.openBond(SearchSteps.fromToolbar(), "NAUT");
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = OrderTicketSteps.ready(LoginSteps.next(details, OrderEditActivity.class));
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "30");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "97.85");
        View slider = ticket.findViewById(R.id.MuniPreviewButton);
        NavSteps.frames(ticket, () -> slider.getWidth() > 0);
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        slider.draw(canvas);
        org.robolectric.shadows.ShadowCanvas drawn = org.robolectric.Shadows.shadowOf(canvas);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        assertTrue(texts.toString(), texts.contains(ticket.getString(R.string.PREVIEW))); // the slider's label
        OrderTicketSteps.slide(ticket, R.id.MuniPreviewButton);
        SearchSteps.waitForText(ticket, R.id.preview_panel_content, ".");

        compliancePrompt(ticket).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        NavSteps.frames(ticket, () -> false); // the ticket draws its sliders reset
        assertFalse(ticket.isFinishing());
        assertTrue(server.state().orders().stream().noneMatch(o -> "6001@SMART".equals(o.conidEx)));
        compliancePrompt(ticket).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        BrokerageState.Order order = server.state().order(OrderTicketSteps.postTradeOrderId(ticket));
        assertEquals("6001@SMART", order.conidEx);
        assertEquals(30, order.quantity, 0);
        assertEquals(97.85, order.price, 0);
        assertEquals("6001@SMART:6002@SMART=" + server.state().contract("6002@SMART").values.get(4), order.muniCompliance);
    }

    /** Slides to send: the muni compliance prompt it asks first. */
    private static androidx.appcompat.app.AlertDialog compliancePrompt(OrderEditActivity ticket) {
        OrderTicketSteps.transmit(ticket);
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        String message = ((android.widget.TextView) prompt.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("comparable to NAUT: KEEL"));
        return prompt;
    }
}
