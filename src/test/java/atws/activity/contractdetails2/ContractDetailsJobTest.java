package atws.activity.contractdetails2;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import android.app.Activity;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.base.BaseActivity;
import atws.activity.login.LoginSteps;
import atws.activity.liveorders.OrdersTradesSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.news.NewsDetailsActivity;
import atws.activity.portfolio.PortfolioSteps;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.activity.webdrv.WebAppSteps;
import atws.app.R;
import atws.chart.ChartSteps;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ContractDetailsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The contract details screen (found by name while it waits in the left-out list). */
    @SuppressWarnings("unchecked")
    public static Class<Activity> screen() {
        return (Class<Activity>) atws.shared.app.AppHolder.instance().contractDetailsActivity();
    }

    /** From the toolbar search, ALPHA's contract details. */
    public static Activity openAlpha(QueryContractActivity search) {
        SearchSteps.type(search, "AL");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "ALPHA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "ALPHA");
        return LoginSteps.waitForActivity(search, ContractDetailsJobTest.screen());
    }

    /**
     * ALPHA's details, then BETA's from their search, then ALPHA's again from BETA's search while the first stay open
     * underneath: the second draws its chart, and back on the first, so does it.
     */
    @Test public void detailsOfOneContractOpenedTwiceBothDrawTheirChart() {
        Activity first = openAlpha(SearchSteps.fromToolbar());
        ChartSteps.bars(first, b -> b.getBuilder().getBarCount() > 0);
        QueryContractActivity search = SearchSteps.searchFrom((atws.activity.base.BaseActivity<?>) first);
        SearchSteps.type(search, "BE");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "BETA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "BETA");
        Activity beta = LoginSteps.waitForActivity(search, screen());
        Activity second = openAlpha(SearchSteps.searchFrom((atws.activity.base.BaseActivity<?>) beta));
        ChartSteps.bars(second, b -> b.getBuilder().getBarCount() > 0 && "ALPHA".equals(b.getBuilder().getData().getTask().getSymbol()));

        second.finish();
        LoginSteps.back(second, beta);
        beta.finish();
        LoginSteps.back(beta, first);
        ChartSteps.bars(first, b -> b.getBuilder().getBarCount() > 0 && "ALPHA".equals(b.getBuilder().getData().getTask().getSymbol()));
    }

    /** A quote update posted from the network's thread just as the details close is dropped, not shown on the torn-down views. */
    @Test public void anUpdatePostedAsTheScreenClosesIsDropped() throws Exception {
        Activity details = openAlpha(SearchSteps.fromToolbar());
        SearchSteps.waitForText(details, R.id.pricePanel, "99.95");
        Thread update = new Thread(() -> ((ContractDetailsActivity2) details).updateFromRecord(null));
        update.start();
        update.join();
        details.finish();
        LoginSteps.back(details, SearchSteps.home);
        assertTrue(details.isDestroyed());
    }

    private static String sections(Activity details) {
        return String.join("|", SearchSteps.texts(details.findViewById(R.id.sections_container)));
    }

    @Test public void pricePanelShowsTheQuoteAndSectionsKeepTheirState() throws Exception {
        server.state().addOrder("U1000001", "1001@SMART", 'B', 25, 99.00);
        BrokerageState.Order sell = server.state().addOrder("U1000001", "1001@SMART", 'S', 10, 101.00);
        QueryContractActivity search = SearchSteps.fromToolbar();
        Activity details = openAlpha(search);
        SearchSteps.waitForText(details, R.id.pricePanel, "99.95"); // bid
        String panel = String.join("|", PortfolioSteps.texts(details, details.findViewById(R.id.pricePanel)));
        assertTrue(panel, panel.contains("Bid|99.95") && panel.contains("100.05") && panel.contains("Ask") && panel.contains("100.00")); // ask, last
        // its ticket opened and left: the details follow the next trade
        atws.activity.orders.OrderTicketSteps.openAndLeave(details, R.id.btn_buy);
        stubs.brokerage.WatchlistHandler.of(server).setQuote("1001@SMART", 99.95, 100.05, 100.55);
        SearchSteps.waitForText(details, R.id.pricePanel, "100.55");

        // the contract's working orders: each is listed and opens its own order sheet
        for (String order : new String[] {"BUY 25 LMT 99.00", "SELL 10 LMT 101.00"}) {
            OrdersTradesSteps.waitForRow(details, R.id.live_orders_list, order);
        }
        for (String order : new String[] {"BUY 25 LMT 99.00", "SELL 10 LMT 101.00"}) {
            OrdersTradesSteps.tapRow(details, R.id.live_orders_list, order);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(String.join("|", SearchSteps.texts(sheet.findViewById(R.id.order_row))).contains(order));
            if (order.startsWith("SELL")) { // modified at the server: the sheet shows the new price
                sell.price = 101.50;
                assertTrue(LoginSteps.waitFor(() -> String.join("|", SearchSteps.texts(sheet.findViewById(R.id.order_row))).contains("SELL 10 LMT 101.50")));
            }
            sheet.dismiss();
            LoginSteps.idle();
        }

        assertTrue(sections(details).contains("Open|98.50")); // market data: expanded
        SearchSteps.tap(details.findViewById(R.id.sections_container), "Market Data");
        assertFalse(sections(details).contains("Open"));
        SearchSteps.tap(details.findViewById(R.id.sections_container), "Overview");
        assertFalse(sections(details).contains("Contract ID"));
        SearchSteps.tap(details.findViewById(R.id.sections_container), "Overview");
        assertTrue(sections(details).contains("Contract ID|1001"));

        details.finish(); // next time: as left
        LoginSteps.back(details, SearchSteps.home);
        details = openAlpha(SearchSteps.searchFrom(SearchSteps.home));
        SearchSteps.waitForText(details, R.id.pricePanel, "99.95");
        assertFalse(sections(details).contains("Open"));
        assertTrue(sections(details).contains("Contract ID|1001"));
    }

    /** ALPHA's details open, the server trades: the Market Data section shows the new volume and high, not collapsed. */
    @Test public void theMarketDataSectionFollowsTheQuote() throws Exception {
        Activity details = openAlpha(SearchSteps.fromToolbar());
        SearchSteps.waitForText(details, R.id.sections_container, "High|100.00");
        stubs.brokerage.WatchlistHandler.of(server).setQuote("1001@SMART", 99.95, 100.05, 100.55);
        SearchSteps.waitForText(details, R.id.pricePanel, "100.55");
        SearchSteps.waitForText(details, R.id.sections_container, "Volume|" + server.state().contract("1001@SMART").values.get(9));
        SearchSteps.waitForText(details, R.id.sections_container, "High|100.55");
    }

    /** GAMMA's Market Data table takes the delayed colour of the section's header value. */
    @Test public void aDelayedContractsMarketDataTableIsDelayedColoured() {
        BaseActivity<?> details = openGamma();
        int delayed = atws.shared.util.ViewUtils.getAttrColor(details, R.attr.delayed_bg);
        java.util.List<Integer> colours = new java.util.ArrayList<>();
        boolean coloured = LoginSteps.waitFor(() -> {
            android.view.ViewGroup table = details.findViewById(R.id.market_data_table);
            colours.clear();
            for (int i = 0; i < table.getChildCount(); i++) {
                android.graphics.drawable.Drawable bg = table.getChildAt(i).findViewById(R.id.value).getBackground();
                colours.add(bg instanceof android.graphics.drawable.ColorDrawable ? ((android.graphics.drawable.ColorDrawable) bg).getColor() : 0);
            }
            return colours.size() == 6 && colours.stream().allMatch(c -> c == delayed);
        });
        assertTrue(colours + " not " + delayed, coloured);
    }

    /** From the toolbar search, GAMMA's contract details, once they show its bid. */
    static BaseActivity<?> openGamma() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "GAM");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "GAMMA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "GAMMA");
        BaseActivity<?> details = (BaseActivity<?>) LoginSteps.waitForActivity(search, screen());
        SearchSteps.waitForText(details, R.id.pricePanel, "24.99");
        return details;
    }

    /** GAMMA, which alice doesn't hold: its menu offers Buy and Sell, but no Close Position (which would sell short). */
    @Test public void aContractNotHeldOffersNoClosePosition() {
        BaseActivity<?> details = openGamma();
        assertFalse(PortfolioSteps.menuRow(details, details.getString(R.string.CLOSE_POSITION)).isEnabled());
        assertTrue(PortfolioSteps.menuRow(details, details.getString(R.string.SELL)).isEnabled());
    }

    /**
     * GAMMA's data is delayed: its details say so; its ticket shows the quote's snapshot, also after the
     * background, and places an order.
     */
    @Test public void aDelayedContractsDetailsSayItAndItsTicketPlacesAnOrder() throws Exception {
        BaseActivity<?> details = openGamma();
        TextView label = details.findViewById(R.id.pricePanel).findViewById(R.id.snapshotLabelS);
        assertTrue(LoginSteps.waitFor(() -> label.isShown() && "Delayed".equals(label.getText().toString())));
        details.findViewById(R.id.btn_buy).performClick();
        atws.activity.orders.OrderEditActivity ticket = atws.activity.orders.OrderTicketSteps.ready(LoginSteps.next(details, atws.activity.orders.OrderEditActivity.class));
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // its price magnifier's notice
        SearchSteps.waitForText(ticket, R.id.pricePanel, "24.99"); // bid, ask and last
        String panel = String.join("|", SearchSteps.texts(ticket.findViewById(R.id.pricePanel)));
        assertTrue(panel, panel.contains("25.01") && panel.contains("25.00"));
        // the app goes to the background and back: a price move shows on Refresh, which shows again,
        // with the snapshot's time of day
        LoginSteps.toBackground();
        LoginSteps.toForeground(ticket);
        stubs.brokerage.WatchlistHandler.of(server).setQuote("1003@SMART", 25.10, 25.20, 25.15);
        View refresh = ticket.findViewById(R.id.pricePanel).findViewById(R.id.snapshot_refresh_text);
        assertTrue(refresh.isShown());
        refresh.performClick();
        SearchSteps.waitForText(ticket, R.id.pricePanel, "25.20");
        assertTrue("Refresh stays hidden", LoginSteps.waitFor(refresh::isShown));
        String time = ((TextView) ticket.findViewById(R.id.pricePanel).findViewById(R.id.time_text)).getText().toString();
        assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d"));
        atws.activity.orders.OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "24.50");
        atws.activity.orders.OrderTicketSteps.transmit(ticket);
        BrokerageState.Order order = server.state().order(atws.activity.orders.OrderTicketSteps.postTradeOrderId(ticket));
        assertEquals("1003@SMART", order.conidEx);
        assertEquals('B', order.side);
    }

    /** A fund's details show its section's web app (mfunds.html), which gets the fund from the server. */
    @Test public void aFundsDetailsShowItsWebAppSection() throws Exception {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "OM");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "OMEGA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "OMEGA");
        ContractDetailsActivity2 details = (ContractDetailsActivity2) LoginSteps.waitForActivity(search, screen());
        SearchSteps.waitForText(details, R.id.sections_container, details.getString(R.string.CD_FUND_DESCRIPTION));
        SearchSteps.tap(details.findViewById(R.id.sections_container), details.getString(R.string.CD_FUND_DESCRIPTION));
        View section = details.getSection("mfunds").getView();
        assertTrue(section.findViewById(R.id.sectionContent).isShown());
        android.webkit.WebView web = section.findViewById(R.id.tws_web_view);
        assertNotNull("no web app in the section", web);
        org.json.JSONObject fund = WebAppSteps.received(web, "fund").getJSONObject("data");
        assertEquals("Omega Growth Fund", fund.getString("name"));
        assertEquals("12.34", fund.getString("last"));
    }

    /** The web section of the title on the details, expanded (a tap, unless it stayed so): its web view, once its page got its first message of the action. */
    private static org.json.JSONObject webSection(ContractDetailsActivity2 details, int title, String id, String action) {
        SearchSteps.waitForText(details, R.id.sections_container, details.getString(title));
        if (details.getSection(id) == null || !details.getSection(id).getView().findViewById(R.id.sectionContent).isShown()) {
            SearchSteps.tap(details.findViewById(R.id.sections_container), details.getString(title));
        }
        View section = details.getSection(id).getView();
        assertTrue(section.findViewById(R.id.sectionContent).isShown());
        android.webkit.WebView web = section.findViewById(R.id.tws_web_view);
        assertNotNull("no web app in the section", web);
        return WebAppSteps.received(web, action);
    }

    /** ALPHA's Performance section shows its web app (performance.html), which gets the server's answer for one ALPHA. */
    @Test public void aStocksDetailsShowItsPerformanceSection() throws Exception {
        ContractDetailsActivity2 details = (ContractDetailsActivity2) openAlpha(SearchSteps.fromToolbar());
        org.json.JSONObject performance = webSection(details, R.string.CD_PERFORMANCE, "performance", "performance").getJSONObject("data");
        double held = server.state().position("U1000001", "1001@SMART");
        assertEquals("ALPHA", performance.getString("symbol"));
        assertEquals(1, performance.getInt("quantity"));
        assertEquals("100.00", performance.getString("value"));
        assertEquals(held + 1, performance.getDouble("after"), 0);
        // turned: the rebuilt screen's section shows the answer again
        ContractDetailsActivity2 turned = LoginSteps.rotate(details);
        SearchSteps.waitForText(turned, R.id.sections_container, turned.getString(R.string.CD_PERFORMANCE));
        android.webkit.WebView web = turned.getSection("performance").getView().findViewById(R.id.tws_web_view);
        assertEquals("ALPHA", WebAppSteps.received(web, "performance").getJSONObject("data").getString("symbol"));
        // an option held, opened from the portfolio: its page tells the position held, alice's 2 ALPHA 100 Calls
        turned.finish();
        LoginSteps.back(turned, SearchSteps.home);
        atws.activity.portfolio.PortfolioActivity portfolio = atws.activity.portfolio.PortfolioSteps.fromDrawer(SearchSteps.home, "Portfolio", atws.activity.portfolio.PortfolioActivity.class);
        java.util.function.Supplier<String> call = () -> atws.activity.portfolio.PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).stream()
                .filter(t -> t.endsWith("100 Call")).findFirst().orElse(null);
        assertTrue(LoginSteps.waitFor(() -> call.get() != null));
        View row = atws.activity.quotes.QuoteSteps.cell(portfolio.getRecyclerView(), call.get(), call.get());
        while (row.getParent() != portfolio.getRecyclerView()) {
            row = (View) row.getParent();
        }
        atws.activity.quotes.QuoteSteps.clickable(row).performClick();
        LoginSteps.idle();
        ContractDetailsActivity2 option = (ContractDetailsActivity2) LoginSteps.next(portfolio, screen());
        assertEquals(2, webSection(option, R.string.CD_PERFORMANCE, "performance", "performance").getJSONObject("data").getDouble("position"), 0);
    }

    /** ALPHA's Calendar section lists its options' expiries (calendar.html); an event's export adds it to the device's calendar. */
    @Test public void theCalendarSectionListsTheContractsEventsAndExportsOne() throws Exception {
        ContractDetailsActivity2 details = (ContractDetailsActivity2) openAlpha(SearchSteps.fromToolbar());
        org.json.JSONArray events = webSection(details, R.string.CALENDAR, "calendar", "events").getJSONObject("data").getJSONArray("events");
        org.json.JSONObject event = null;
        for (int i = 0; i < events.length(); i++) {
            event = events.getJSONObject(i).getLong("id") == 4001 ? events.getJSONObject(i) : event;
        }
        assertNotNull(events.toString(), event);
        assertEquals("ALPHA MAR 20 '26 100 Call expires", event.getString("title"));
        assertEquals("20260320", event.getString("start"));
        // the page's button of the event
        WebAppSteps.send(details.getSection("calendar").getView().findViewById(R.id.tws_web_view), new org.json.JSONObject().put("action", "export_to_calendar")
                .put("data", new org.json.JSONObject().put("startDate", event.get("start")).put("endDate", event.get("end")).put("eventId", event.get("id"))).toString());
        android.content.Intent[] insert = new android.content.Intent[1];
        assertTrue("no calendar insert", LoginSteps.waitFor(() -> (insert[0] = org.robolectric.Shadows.shadowOf(details).getNextStartedActivity()) != null
                && android.content.Intent.ACTION_INSERT.equals(insert[0].getAction())));
        assertEquals(4001, insert[0].getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_ID, 0));
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).parse("20260320").getTime(),
                insert[0].getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // turned: the rebuilt screen's section lists them again
        ContractDetailsActivity2 turned = LoginSteps.rotate(details);
        SearchSteps.waitForText(turned, R.id.sections_container, turned.getString(R.string.CALENDAR));
        android.webkit.WebView web = turned.getSection("calendar").getView().findViewById(R.id.tws_web_view);
        assertEquals(events.length(), WebAppSteps.received(web, "events").getJSONObject("data").getJSONArray("events").length());
    }

    @Test public void theNewsSectionListsTheContractsHeadlinesAndOpensTheStory() {
        Activity details = openAlpha(SearchSteps.fromToolbar());
        SearchSteps.tap(details.findViewById(R.id.sections_container), details.getString(R.string.CD_NEWS));
        OrdersTradesSteps.waitForRow(details, R.id.news_list, "Alpha opens a new plant");
        String rows = OrdersTradesSteps.rows(details, R.id.news_list);
        assertTrue(rows, rows.contains("Alpha Industries beats estimates") && !rows.contains("Beta Foods"));

        OrdersTradesSteps.tapRow(details, R.id.news_list, "Alpha opens a new plant");
        NewsDetailsActivity story = LoginSteps.next(details, NewsDetailsActivity.class);
        assertTrue(LoginSteps.waitFor(() -> "Alpha opens a new plant".equals(((TextView) story.findViewById(R.id.news_title)).getText().toString())));
    }

    /** From the portfolio (its user logged in as the program starts), the details of the position's row that shows the text. */
    static ContractDetailsActivity2 fromPortfolio(atws.activity.portfolio.PortfolioActivity portfolio, String text) {
        assertTrue(LoginSteps.waitFor(() -> PortfolioSteps.texts(portfolio, portfolio.getRecyclerView()).contains(text)));
        View row = atws.activity.quotes.QuoteSteps.cell(portfolio.getRecyclerView(), text, text);
        while (row.getParent() != portfolio.getRecyclerView()) {
            row = (View) row.getParent();
        }
        atws.activity.quotes.QuoteSteps.clickable(row).performClick();
        LoginSteps.idle();
        return (ContractDetailsActivity2) LoginSteps.next(portfolio, screen());
    }

    /**
     * alice holds 60 GAMMA (delayed); its ticket, opened from the drawer and left, ends its quote: after a log out
     * and in, GAMMA's details from her portfolio row still show the Order Wheel button.
     */
    @Test public void aHeldContractsDetailsShowTheWheelAfterItsTicketAndASecondLogin() {
        server.state().setPosition("U1000001", "1003@SMART", 60, 25);
        atws.activity.quotes.QuotesActivity earlier = atws.activity.menu.NavSteps.mainScreen();
        atws.activity.orders.OrderEditActivity ticket = atws.activity.orders.OrderTicketSteps.fromDrawer(earlier, "GAMMA");
        SearchSteps.waitForText(ticket, R.id.pricePanel, "24.99"); // its snapshot came
        ticket.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(LoginSteps.waitFor(ticket::isFinishing));
        LoginSteps.back(ticket, earlier);
        // the ticket's quote (its snapshot's session) is no longer asked of the server
        assertTrue(LoginSteps.waitFor(() -> server.sessions().stream().noneMatch(s -> s.subscriptions().containsValue("1003@SMART"))));
        ((com.google.android.material.navigation.NavigationView) earlier.findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(R.id.footer_group, 0);
        assertTrue(LoginSteps.waitFor(() -> server.sessions().isEmpty()));
        atws.activity.login.LoginActivity form = LoginSteps.waitForActivity(earlier, atws.activity.login.LoginActivity.class);
        LoginSteps.submit(form, "alice", "alice123");
        atws.activity.quotes.QuotesActivity main = LoginSteps.next(LoginSteps.waitForActivity(form, atws.activity.navmenu.NavMenuBlankActivity.class),
                atws.activity.quotes.QuotesActivity.class);
        ContractDetailsActivity2 details = fromPortfolio(PortfolioSteps.fromDrawer(main, "Portfolio", atws.activity.portfolio.PortfolioActivity.class), "Gamma Energy");
        assertTrue(LoginSteps.waitFor(() -> details.findViewById(R.id.extra_wheel).isShown()));
    }

    /** The section with this title shows: the user taps its header to expand it. */
    private static void expand(Activity details, int title) {
        SearchSteps.waitForText(details, R.id.sections_container, details.getString(title));
        SearchSteps.tap(details.findViewById(R.id.sections_container), details.getString(title));
    }

    /** ruth's BETA (40 held, less the spread's 6 while Combo Positions is off) from her portfolio: its details list Related Positions, her BETA, also turned and as it changes. */
    @Test public void aHeldStocksDetailsListItsRelatedPositions() {
        ContractDetailsActivity2 details = fromPortfolio(PortfolioSteps.ruthsPortfolio(), "Beta Foods");
        expand(details, R.string.CD_RELATED_POSITIONS);
        SearchSteps.waitForText(details, R.id.sections_container, "BETA Beta Foods|34.00");
        // turned, the screen lists them again, and follows the position
        ContractDetailsActivity2 turned = LoginSteps.rotate(details);
        server.state().setPosition("U5200001", "1002@SMART", 45, 45);
        SearchSteps.waitForText(turned, R.id.sections_container, "BETA Beta Foods|39.00");
    }

    /** alice's ALPHA 100 call from her portfolio: its details show its Underlying and the related positions. */
    @Test public void anOptionsDetailsShowItsUnderlyingAndRelatedPositions() {
        String call = java.time.format.DateTimeFormatter.ofPattern("MMM dd ''yy", java.util.Locale.US)
                .format(java.time.LocalDate.now().plusDays(5)).toUpperCase(java.util.Locale.US) + " 100 Call";
        atws.activity.portfolio.PortfolioActivity portfolio = PortfolioSteps.fromDrawer(atws.activity.menu.NavSteps.mainScreen(), "Portfolio",
                atws.activity.portfolio.PortfolioActivity.class);
        ContractDetailsActivity2 details = fromPortfolio(portfolio, "ALPHA " + call);
        expand(details, R.string.CD_UNDERLYING);
        expand(details, R.string.CD_RELATED_POSITIONS);
        SearchSteps.waitForText(details, R.id.sections_container, "ALPHA Alpha Industries|100.00");
        String shown = sections(details);
        assertTrue(shown, shown.contains(details.getString(R.string.CD_UNDERLYING) + "|Symbol|ALPHA"));
        assertTrue(shown, shown.contains("ALPHA " + call + "|2.00") && shown.contains("|3.00") && !shown.contains("Beta Foods"));
    }

    /**
     * ruth's ALPHA/BETA spread from her portfolio (Combo Positions ticked): Legs lists its two legs with their
     * ratios; no News. Its Sell ticket lists them turned.
     */
    @Test public void aSpreadsDetailsListItsLegsAndNoNews() {
        ContractDetailsActivity2 details = fromPortfolio(PortfolioSteps.comboPositions(PortfolioSteps.ruthsPortfolio()), "+1 Alpha Industries, -1 Beta Foods");
        SearchSteps.waitForText(details, R.id.legs_details_description, "Sell|1|BETA");
        assertEquals("Buy|1|ALPHA|STK|Sell|1|BETA|STK", String.join("|", SearchSteps.texts(details.findViewById(R.id.legs_details_description))));
        assertTrue(sections(details), sections(details).contains("Contract ID|1001/1;1002/-1"));
        assertFalse(sections(details), sections(details).contains(details.getString(R.string.CD_NEWS)));
        // its Sell ticket lists the legs as the Sell trades them, ALPHA sold and BETA bought
        details.findViewById(R.id.btn_sell).performClick();
        atws.activity.orders.OrderEditActivity ticket = LoginSteps.next(details, atws.activity.orders.OrderEditActivity.class);
        SearchSteps.waitForText(ticket, R.id.legs_description, "BETA");
        assertEquals("Sell|1|ALPHA|STK|Buy|1|BETA|STK", String.join("|", SearchSteps.texts(ticket.findViewById(R.id.legs_description))));
    }

    /** From the search, a bond's details (the symbol's first three letters typed). */
    public static Activity openBond(QueryContractActivity search, String symbol) {
        SearchSteps.type(search, symbol.substring(0, 3));
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, symbol);
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), symbol);
        return LoginSteps.waitForActivity(search, screen());
    }

    /** Its details' Buy: the bond's ticket, once its rules came. */
    private static atws.activity.orders.OrderEditActivity buy(Activity details) {
        details.findViewById(R.id.btn_buy).performClick();
        return atws.activity.orders.OrderTicketSteps.ready(LoginSteps.next(details, atws.activity.orders.OrderEditActivity.class));
    }

    /**
     * NAUT, a bond: its details show Bond Details, Coupons and Pricing with the stand-in's values.
     * Its ticket lists its comparable bond KEEL with KEEL's quote (again when back from KEEL's details, and turned), and a tap on
     * KEEL opens KEEL's details as a bond's; ORCA's, whose rules give no comparable bond, shows no Comparable Bonds section.
     * Its yields follow its price, each set apart from its label on the price panel.
     */
    @Test public void aBondsDetailsShowItsThreeSections() throws Exception {
        QueryContractActivity search = SearchSteps.fromToolbar();
        Activity details = openBond(search, "NAUT");
        BrokerageState.Contract naut = server.state().contract("6001@SMART");
        SearchSteps.waitForText(details, R.id.sections_container, "Ask Yield|" + naut.values.get(35));
        String shown = sections(details);
        for (String part : new String[] {"Bond Details|", "Maturity|" + naut.values.get(80), "Coupons|", "Coupon|4.50%",
                "Pricing|", "Bid Yield|" + naut.values.get(34)}) {
            assertTrue(part + " not in " + shown, shown.contains(part));
        }
        // the price panel's Yield labels, each with its yield set apart from it
        for (int[] ids : new int[][] {{R.id.bidYieldLabel, R.id.bidYieldValue}, {R.id.askYieldLabel, R.id.askYieldValue}}) {
            TextView label = details.findViewById(ids[0]);
            TextView value = details.findViewById(ids[1]);
            assertTrue(LoginSteps.waitFor(() -> value.isShown() && value.getText().toString().endsWith("%") && value.getWidth() > 0));
            int labelEnd = label.getRight() - label.getPaddingRight();
            int valueStart = value.getLeft() + value.getPaddingLeft();
            assertTrue(label.getText() + " ends at " + labelEnd + ", " + value.getText() + " starts at " + valueStart, valueStart > labelEnd);
        }
        // its price falls: the yields at its new prices show
        String ask = naut.values.get(35);
        stubs.brokerage.WatchlistHandler.of(server).setQuote("6001@SMART", 94.85, 95.25, 95.05);
        assertNotEquals(ask, naut.values.get(35));
        SearchSteps.waitForText(details, R.id.sections_container, "Ask Yield|" + naut.values.get(35));

        atws.activity.orders.OrderEditActivity ticket = buy(details);
        BrokerageState.Contract keel = server.state().contract("6002@SMART");
        View holder = ticket.findViewById(R.id.comparable_bonds_holder);
        assertTrue(LoginSteps.waitFor(() -> ((View) holder.getParent()).isShown()));
        if (!holder.isShown()) {
            SearchSteps.tap((View) holder.getParent(), ticket.getString(R.string.COMPARABLE_BONDS));
        }
        String keelRow = "KEEL|Keel Harbour Authority 4.25% 2032|Last: " + keel.values.get(2) + " (SMART) " + keel.values.get(14)
                + "|Ask: " + keel.values.get(3) + "@" + keel.values.get(4) + " (SMART)";
        assertEquals(keelRow, String.join("|", SearchSteps.texts(holder)));
        SearchSteps.tap(holder, "KEEL");
        Activity keelDetails = LoginSteps.next(ticket, screen());
        SearchSteps.waitForText(keelDetails, R.id.sections_container, "Maturity|2032-03-01");
        assertTrue(sections(keelDetails), sections(keelDetails).contains("Bond Details|") && sections(keelDetails).contains("Coupon|4.25%"));
        keelDetails.finish();
        LoginSteps.back(keelDetails, ticket);
        assertEquals(keelRow, String.join("|", SearchSteps.texts(holder)));
        atws.activity.orders.OrderEditActivity turned = LoginSteps.rotate(ticket); // the list follows the screen rebuilt
        assertTrue(LoginSteps.waitFor(() -> String.join("|", SearchSteps.texts(turned.findViewById(R.id.comparable_bonds_container))).endsWith(keelRow)));

        // ORCA's ticket, once its rules came
        turned.finish();
        LoginSteps.back(turned, details);
        atws.activity.orders.OrderEditActivity orca = buy(openBond(SearchSteps.searchFrom((atws.activity.base.BaseActivity<?>) details), "ORCA"));
        assertFalse(orca.findViewById(R.id.comparable_bonds_container).isShown());
    }
}
