package atws.activity.booktrader;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.control.Control;
import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.liveorders.OrdersTradesSteps;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderTicketSteps;
import atws.activity.quotes.QuoteSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;
import stubs.brokerage.WatchlistHandler;

/**
 * The book trader: its ladder shows the sizes at the prices around the quote; a tap on a size places
 * a limit order there through the order entry, a tap on the order cancels it, a long tap moves it; its own search (of
 * the six types it trades) finds a stock and a future.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class BookTraderJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** Taps the cell (view id) of the ladder's row of the price. */
    private static void tapCell(BookTraderActivity ladder, String price, int cell) {
        ListView list = ladder.findViewById(R.id.booktrader_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (price.contentEquals(((android.widget.TextView) row.findViewById(R.id.level_price)).getText())) {
                row.findViewById(cell).performClick();
                LoginSteps.idle();
                return;
            }
        }
        fail("no row " + price + " in\n" + OrdersTradesSteps.rows(ladder, R.id.booktrader_list));
    }

    private static void longTapCell(BookTraderActivity ladder, String price, int cell) {
        ListView list = ladder.findViewById(R.id.booktrader_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (price.contentEquals(((android.widget.TextView) row.findViewById(R.id.level_price)).getText())) {
                row.findViewById(cell).performLongClick();
                LoginSteps.idle();
                return;
            }
        }
        fail("no row " + price);
    }

    /** The texts of the ladder's row of the price ("|" between its cells), scrolled into view. */
    private static String row(BookTraderActivity ladder, String price) {
        ListView list = ladder.findViewById(R.id.booktrader_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (price.equals(((atws.shared.activity.booktrader.BookTraderDataSource.Level) list.getAdapter().getItem(i)).priceText)) {
                list.setSelection(Math.max(0, i - 2));
            }
        }
        for (String row : OrdersTradesSteps.rows(ladder, R.id.booktrader_list).split("\n")) {
            if (row.contains("|" + price + "|") || row.endsWith("|" + price) || row.startsWith(price + "|")) {
                return row;
            }
        }
        return "";
    }

    @Test public void ladderPlacesCancelsAndMovesAnOrder() {
        BookTraderActivity ladder = openAlphas();
        assertTrue(LoginSteps.waitFor(() -> OrdersTradesSteps.rows(ladder, R.id.booktrader_list).contains("99.95")));
        // ALPHA is bid 99.95 and offered at 100.05: the sizes grow away from the quote
        assertEquals("200|99.94", row(ladder, "99.94"));
        assertEquals("100.06|200", row(ladder, "100.06"));
        // a tap on the size bid at 99.93: the order entry of a buy limit order there, moved up its price list to 99.94
        tapCell(ladder, "99.93", R.id.bid_size);
        BookTraderOrderEntryActivity entry = LoginSteps.next(ladder, BookTraderOrderEntryActivity.class);
        NavSteps.frames(entry, () -> false);
        OrdersTradesSteps.tapText(entry, "99.94");
        entry.findViewById(R.id.button_trade_limit).performClick();
        LoginSteps.idle();
        // the order is confirmed, then goes
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && SearchSteps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("BUY 100.0 at 99.94")));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        BrokerageState state = server.state();
        assertTrue(LoginSteps.waitFor(() -> !state.orders().isEmpty()));
        BrokerageState.Order order = state.orders().get(0);
        assertEquals('B', order.side);
        assertEquals(99.94, order.price, 0); // the price the row shows, with no rounding tail
        assertEquals("Submitted", order.status);
        entry.finish();
        LoginSteps.back(entry, ladder);
        assertTrue(LoginSteps.waitFor(() -> row(ladder, "99.94").startsWith("100|200|")));

        // a tap on the order cancels it (alice's account asks for the time of the cancel)
        tapCell(ladder, "99.94", R.id.buy_orders);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(LoginSteps.waitFor(() -> "Cancelled".equals(order.status)));
        assertTrue(LoginSteps.waitFor(() -> row(ladder, "99.94").startsWith("200|")));

        // a long tap on an order opens it to be moved: to 99.90
        BrokerageState.Order other = state.addOrder("U1000001", "1001@SMART", 'B', 50, 99.93);
        assertTrue(LoginSteps.waitFor(() -> row(ladder, "99.93").startsWith("50|")));
        longTapCell(ladder, "99.93", R.id.buy_orders);
        BookTraderModifyOrderActivity modify = LoginSteps.next(ladder, BookTraderModifyOrderActivity.class);
        NavSteps.frames(modify, () -> false);
        OrdersTradesSteps.tapText(modify, "99.90");
        modify.findViewById(R.id.button_modify).performClick();
        assertTrue(LoginSteps.waitFor(() -> Math.abs(other.price - 99.90) < 1e-9));
        modify.finish();
        LoginSteps.back(modify, ladder);
        assertTrue(LoginSteps.waitFor(() -> row(ladder, "99.90").startsWith("50|")));
    }

    /** From the program's start: the toolbar search, ALPHA's contract details, its Book Trader button. */
    private static BookTraderActivity openAlphas() {
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        SearchSteps.waitForText(details, R.id.pricePanel, "99.95");
        details.findViewById(R.id.extra_book_trader).performClick();
        return LoginSteps.next(details, BookTraderActivity.class);
    }

    /**
     * The entries of a snapshot-only contract (EUR.USD) and a delayed one (GAMMA): the header shows
     * bid, ask and last; after a price move at the stand-in, Refresh asks for the quote once, and it shows; a limit buy
     * reaches the server; closing the entry (an update of the network posted just before) throws nothing, and no request
     * for the quote follows.
     */
    @Test public void delayedAndSnapshotOnlyEntriesShowAndRefreshTheirQuotes() throws Exception {
        Map<String, AtomicInteger> asked = new ConcurrentHashMap<>();
        BrokerageServer.Handler quotes = server.handler(messages.MessageConstants.SUBSCRIPTION);
        server.setHandler(messages.MessageConstants.SUBSCRIPTION, (s, r) -> {
            asked.computeIfAbsent(messages.fields.FieldKeys.CONID_EX.get(r).split("@")[0], k -> new AtomicInteger()).incrementAndGet();
            quotes.handle(s, r);
        });
        entryOf(SearchSteps.fromToolbar(), "EUR.USD", "1.07", new String[] {"1.08", "1.09", "1.085"}, new String[] {"1.10", "1.11", "1.105"}, asked);
        entryOf(SearchSteps.searchFrom(SearchSteps.home), "GAMMA", "24.98", new String[] {"24.99", "25.01", "25.00"}, new String[] {"25.09", "25.11", "25.10"}, asked);
    }

    /** The symbol's details -> Book Trader -> a tap on the size bid at the price: its entry, checked (bid, ask and last shown, then moved). */
    private void entryOf(QueryContractActivity search, String symbol, String price, String[] shown, String[] moved,
                         Map<String, AtomicInteger> asked) throws Exception {
        SearchSteps.type(search, symbol.substring(0, 3));
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, symbol);
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), symbol);
        Activity details = LoginSteps.waitForActivity(search, ContractDetailsJobTest.screen());
        SearchSteps.waitForText(details, R.id.pricePanel, shown[0]);
        details.findViewById(R.id.extra_book_trader).performClick();
        BookTraderActivity ladder = LoginSteps.next(details, BookTraderActivity.class);
        assertTrue(LoginSteps.waitFor(() -> OrdersTradesSteps.rows(ladder, R.id.booktrader_list).contains(price)));
        tapCell(ladder, price, R.id.bid_size);
        BookTraderOrderEntryActivity entry = LoginSteps.next(ladder, BookTraderOrderEntryActivity.class);
        for (String value : shown) {
            SearchSteps.waitForText(entry, R.id.chart_price_select_header, value);
        }
        // the price moves at the stand-in, unpushed: Refresh asks for the quote once, and shows it
        String conidEx = entry.getIntent().getStringExtra("atws.activity.conidExchange");
        BrokerageState.Contract held = server.state().contract(conidEx);
        held.setPrices(Double.parseDouble(moved[0]), Double.parseDouble(moved[1]), Double.parseDouble(moved[2]), Double.parseDouble(held.values.get(13)));
        AtomicInteger requests = asked.computeIfAbsent(held.values.get(19), k -> new AtomicInteger());
        int before = requests.get();
        SearchSteps.tap(entry.findViewById(R.id.chart_price_select_header), entry.getString(R.string.REFRESH));
        for (String value : moved) {
            SearchSteps.waitForText(entry, R.id.chart_price_select_header, value);
        }
        // a limit buy at the price tapped; the quote was asked for once
        entry.findViewById(R.id.button_trade_limit).performClick();
        LoginSteps.idle();
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && String.join("|", SearchSteps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())).startsWith("BUY ")));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(LoginSteps.waitFor(() -> server.state().orders().stream().anyMatch(o -> o.conidEx.equals(held.conidEx) && o.side == 'B' && o.price == Double.parseDouble(price))));
        assertEquals(before + 1, requests.get());
        // closed, with an update of the network's thread posted just before: nothing throws, nothing asks for the quote after
        Thread update = new Thread(() -> entry.updateFromRecord(Control.getInstance().findContractByConid(conidEx)));
        update.start();
        update.join();
        entry.finish();
        LoginSteps.back(entry, ladder);
        WatchlistHandler.of(server).setQuote(held.conidEx, Double.parseDouble(moved[0]), Double.parseDouble(moved[1]), Double.parseDouble(moved[2]));
        assertTrue(LoginSteps.waitFor(() -> row(ladder, moved[0]).startsWith("100|")));
        assertEquals(before + 1, requests.get());
        ladder.finish();
        LoginSteps.back(ladder, details);
        details.finish();
        LoginSteps.back(details, SearchSteps.home);
    }

    /**
     * GAMMA's ticket, opened and left before a second login in the same process, still refreshes and asks for GAMMA's
     * record by its bare id once the new session's quotes come: GAMMA's book trader entry opened after that
     * shows its delayed snapshot header, with Refresh.
     */
    @Test public void delayedEntryShowsItsSnapshotHeaderAfterAScreenAskedByTheBareId() {
        QuotesActivity main = NavSteps.mainScreen();
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer(main, "GAMMA");
        ticket.finish();
        LoginSteps.back(ticket, main);
        QuotesActivity again = QuoteSteps.loginAgain(main, server);
        // the new session's quotes come, and the left ticket asks by the bare id, before GAMMA's record is made
        assertTrue(QuoteSteps.waitForCell(again, "ALPHA", "99.95"));
        LoginSteps.idle();
        NavSteps.openDrawer(again);
        NavSteps.select(again, "Home");
        BookTraderActivity ladder = ladderOf(SearchSteps.searchFrom((atws.activity.base.BaseActivity<?>) NavSteps.opened(again)), "GA", "GAMMA", "24.99");
        assertTrue(LoginSteps.waitFor(() -> OrdersTradesSteps.rows(ladder, R.id.booktrader_list).contains("24.98")));
        tapCell(ladder, "24.98", R.id.bid_size);
        BookTraderOrderEntryActivity entry = LoginSteps.next(ladder, BookTraderOrderEntryActivity.class);
        SearchSteps.waitForText(entry, R.id.chart_price_select_header, "24.99");
        SearchSteps.waitForText(entry, R.id.chart_price_select_header, entry.getString(R.string.REFRESH));
        // the title and the back arrow take the tabs' (dark) text colour on the light bar
        int tabs = ((com.google.android.material.tabs.TabLayout) entry.findViewById(R.id.tabs)).getTabTextColors().getDefaultColor();
        assertEquals(tabs, entry.getTitleView().getCurrentTextColor());
        assertEquals(new android.graphics.PorterDuffColorFilter(tabs, android.graphics.PorterDuff.Mode.SRC_ATOP),
                ((android.widget.ImageView) entry.getTwsToolbar().getNavigationView()).getColorFilter());
    }

    /** From a search screen: the symbol typed and picked, its contract details (its price shown), its Book Trader. */
    private static BookTraderActivity ladderOf(QueryContractActivity search, String typed, String symbol, String price) {
        SearchSteps.type(search, typed);
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, symbol);
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), symbol);
        Activity details = LoginSteps.waitForActivity(search, ContractDetailsJobTest.screen());
        SearchSteps.waitForText(details, R.id.pricePanel, price);
        details.findViewById(R.id.extra_book_trader).performClick();
        return LoginSteps.next(details, BookTraderActivity.class);
    }

    /** ALPHA's ladder, a tap on the size bid at 99.94: its buy entry. */
    private static BookTraderOrderEntryActivity alphasEntry(BookTraderActivity ladder) {
        assertTrue(LoginSteps.waitFor(() -> OrdersTradesSteps.rows(ladder, R.id.booktrader_list).contains("99.94")));
        tapCell(ladder, "99.94", R.id.bid_size);
        BookTraderOrderEntryActivity entry = LoginSteps.next(ladder, BookTraderOrderEntryActivity.class);
        NavSteps.frames(entry, () -> false);
        return entry;
    }

    /** Buy Limit: true when it asked for a confirmation (of this text), which is given. */
    private static boolean buyLimitAsked(BookTraderOrderEntryActivity entry, String text) {
        entry.findViewById(R.id.button_trade_limit).performClick();
        LoginSteps.idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || !SearchSteps.texts(d.getWindow().getDecorView()).contains(text)) {
            return false;
        }
        d.findViewById(android.R.id.button1).performClick();
        LoginSteps.idle();
        return true;
    }

    /** The entry's dots, tinted as its title, open its page menu; Confirm unticked sends with no question, ticked asks again. */
    @Test public void entrysDotsOpenItsPageMenuWhereConfirmTurnsTheQuestionOff() {
        BookTraderActivity ladder = openAlphas();
        BookTraderOrderEntryActivity entry = alphasEntry(ladder);
        View dots = entry.getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id);
        assertTrue(dots != null && dots.isShown());
        assertEquals(entry.getTitleView().getCurrentTextColor(), ((android.widget.ImageView) dots).getImageTintList().getDefaultColor());
        atws.activity.portfolio.PortfolioSteps.menu(entry, entry.getString(R.string.CONFIRM));
        if (ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        BrokerageState state = server.state();
        assertFalse(buyLimitAsked(entry, "BUY 100.0 at 99.94"));
        assertTrue(LoginSteps.waitFor(() -> state.orders().size() == 1));
        assertEquals(99.94, state.orders().get(0).price, 1e-9);
        atws.activity.portfolio.PortfolioSteps.menu(entry, entry.getString(R.string.CONFIRM));
        if (ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertTrue(LoginSteps.waitFor(() -> buyLimitAsked(entry, "BUY 100.0 at 99.94")));
        assertTrue(LoginSteps.waitFor(() -> state.orders().size() == 2));
    }

    /** An emptied quantity sends nothing (Buy Limit, the Back key) and the entry goes on; a typed one goes out. */
    @Test public void anEmptiedQuantitySendsNothingAndTheEntryGoesOn() {
        BookTraderActivity ladder = openAlphas();
        BookTraderOrderEntryActivity entry = alphasEntry(ladder);
        View quantity = entry.findViewById(R.id.quantityEditor);
        OrderTicketSteps.enter(quantity, "");
        entry.findViewById(R.id.button_trade_limit).performClick();
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && SearchSteps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(entry.getString(R.string.ORDER_QUANTITY_REQUIRED))));
        ShadowDialog.getLatestDialog().dismiss();
        BrokerageState state = server.state();
        OrderTicketSteps.enter(quantity, "40");
        assertTrue(LoginSteps.waitFor(() -> buyLimitAsked(entry, "BUY 40.0 at 99.94")));
        assertTrue(LoginSteps.waitFor(() -> state.orders().size() == 1));
        assertEquals(40, state.orders().get(0).quantity, 1e-9);
        // emptied again, the Back key: the ladder comes back, nothing more went out
        OrderTicketSteps.enter(quantity, "");
        entry.onBackPressed();
        LoginSteps.back(entry, ladder);
        assertTrue(entry.isFinishing());
        assertTrue(LoginSteps.waitFor(() -> row(ladder, "99.94").startsWith("40|200|")));
        assertEquals(1, state.orders().size());
    }

    /** A buy with Bracket at 99.93 (picked a row below 99.94) sends its target as SELL LMT 100.13 and its stop as SELL STP 99.83, exactly. */
    @Test public void aBracketsTargetAndStopReachTheServerInTheirFields() {
        BookTraderOrderEntryActivity entry = alphasEntry(openAlphas());
        OrdersTradesSteps.tapText(entry, "99.93");
        OrdersTradesSteps.tapText(entry, entry.getString(R.string.COMPLEX));
        entry.findViewById(R.id.button_trade_w_bracket).performClick();
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        BrokerageState state = server.state();
        // the attached orders (the stop, then the target): side, type, limit price, stop price
        java.util.function.Supplier<String> sent = () -> state.orders().stream().skip(1)
                .map(o -> o.side + " " + o.type + " " + o.price + " " + o.auxPrice).collect(java.util.stream.Collectors.joining("|"));
        LoginSteps.waitFor(() -> sent.get().equals("S STP 0.0 99.83|S LMT 100.13 0.0"));
        assertEquals("S STP 0.0 99.83|S LMT 100.13 0.0", sent.get());
        OrdersTradesSteps.tapText(entry, entry.getString(R.string.SIMPLE)); // the entry's mode as the other tests find it
    }

    /** A Buy Stop above BETA's ask (49.98 / 50.02), at 50.04, moved on the ladder to 50.06 reaches the server as STP with its stop at 50.06. */
    @Test public void aStopMovedOnTheLadderReachesTheServerWithTheNewStopPrice() {
        BookTraderActivity ladder = ladderOf(SearchSteps.fromToolbar(), "BE", "BETA", "49.98");
        assertTrue(LoginSteps.waitFor(() -> OrdersTradesSteps.rows(ladder, R.id.booktrader_list).contains("49.98")));
        tapCell(ladder, "49.98", R.id.bid_size);
        BookTraderOrderEntryActivity entry = LoginSteps.next(ladder, BookTraderOrderEntryActivity.class);
        NavSteps.frames(entry, () -> false);
        OrdersTradesSteps.tapText(entry, "50.04");
        entry.findViewById(R.id.button_trade_stop).performClick();
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        BrokerageState state = server.state();
        assertTrue(LoginSteps.waitFor(() -> !state.orders().isEmpty()));
        BrokerageState.Order order = state.orders().get(0);
        entry.finish();
        LoginSteps.back(entry, ladder);
        assertTrue(LoginSteps.waitFor(() -> row(ladder, "50.04").startsWith("100|")));
        longTapCell(ladder, "50.04", R.id.buy_orders);
        BookTraderModifyOrderActivity modify = LoginSteps.next(ladder, BookTraderModifyOrderActivity.class);
        NavSteps.frames(modify, () -> false);
        OrdersTradesSteps.tapText(modify, "50.06");
        modify.findViewById(R.id.button_modify).performClick();
        LoginSteps.waitFor(() -> order.auxPrice != 50.04 || order.price != 50.04);
        assertEquals("Submitted STP stop 50.06", order.status + " " + order.type + " stop " + order.auxPrice);
    }

    /** A Buy Trailing Stop Limit from ALPHA's ticket (trail 0.35, trigger 100.10, limit 100.16), moved on the ladder to 100.19, keeps its trail and trigger. */
    @Test public void aTrailingStopLimitMovedOnTheLadderKeepsItsTrailAndTrigger() {
        QuotesActivity main = NavSteps.mainScreen();
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer(main, "ALPHA");
        OrderTicketSteps.orderType(ticket, "Trailing Stop Limit");
        OrderTicketSteps.enter(ticket.findViewById(R.id.TrailingEditor), "0.35");
        OrderTicketSteps.enter(ticket.findViewById(R.id.TriggerPriceEditor), "100.10");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "100.16");
        OrderTicketSteps.transmit(ticket);
        BrokerageState.Order order = server.state().order(OrderTicketSteps.postTradeOrderId(ticket));
        LoginSteps.back(ticket, main);
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Home");
        BookTraderActivity ladder = ladderOf(SearchSteps.searchFrom((atws.activity.base.BaseActivity<?>) NavSteps.opened(main)), "AL", "ALPHA", "99.95");
        assertTrue(LoginSteps.waitFor(() -> row(ladder, "100.16").startsWith("25|")));
        longTapCell(ladder, "100.16", R.id.buy_orders);
        BookTraderModifyOrderActivity modify = LoginSteps.next(ladder, BookTraderModifyOrderActivity.class);
        NavSteps.frames(modify, () -> false);
        OrdersTradesSteps.tapText(modify, "100.19");
        modify.findViewById(R.id.button_modify).performClick();
        java.util.function.Supplier<String> sent = () -> order.type + " limit " + order.price + " stop " + order.auxPrice
                + " trail " + order.trailingAmount + " " + order.trailingUnit;
        LoginSteps.waitFor(() -> sent.get().equals("TRAIL LIMIT limit 100.19 stop 100.1 trail 0.35 amt"));
        assertEquals("TRAIL LIMIT limit 100.19 stop 100.1 trail 0.35 amt", sent.get());
    }

    /** The order's status refused when the modify screen opens: the refusal is told, and Modify asks anew and sends the move. */
    @Test public void aMoveWhoseStatusWasRefusedIsSentByTheNextModify() {
        BookTraderActivity ladder = openAlphas();
        BrokerageState.Order order = server.state().addOrder("U1000001", "1001@SMART", 'B', 9, 99.93);
        assertTrue(LoginSteps.waitFor(() -> row(ladder, "99.93").startsWith("9|")));
        BrokerageServer.Handler status = server.handler("os");
        AtomicInteger refused = new AtomicInteger();
        server.setHandler("os", (s, r) -> {
            if (refused.getAndIncrement() == 0) {
                s.error(r, "Order status not available now");
            } else {
                status.handle(s, r);
            }
        });
        longTapCell(ladder, "99.93", R.id.buy_orders);
        BookTraderModifyOrderActivity modify = LoginSteps.next(ladder, BookTraderModifyOrderActivity.class);
        NavSteps.frames(modify, () -> false);
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && SearchSteps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Order status not available now")));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        OrdersTradesSteps.tapText(modify, "99.90");
        modify.findViewById(R.id.button_modify).performClick();
        assertTrue(LoginSteps.waitFor(() -> order.price == 99.90));
    }

    @Test public void itsSearchFindsAStockAndAFuture() {
        BookTraderActivity ladder = openAlphas();
        QueryContractActivity search = SearchSteps.searchFrom(ladder);
        SearchSteps.type(search, "GA");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "GAMMA");
        SearchSteps.type(search, "ES");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "E-mini S&P 500");
    }
}
