package atws.activity.alerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.mta.MtaActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderTicketSteps;
import atws.activity.orders.PostTradeExperienceActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.persistent.ColumnDataStore;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AlertsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /**
     * Rows count from the first child currently laid out; an index past the laid-out rows gives a
     * null child and a NullPointerException.
     */
    private static String line(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Opens the row's menu and picks the entry. */
    private static void menu(Activity a, ListView list, int row, String entry) {
        // The context menu shows as the latest platform AlertDialog, whose list holds the entries.
        a.openContextMenu(list.getChildAt(row));
        LoginSteps.idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by their toString; the first match is clicked, and if none matches
        // the test fails.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, i);
                LoginSteps.idle();
                return;
            }
        }
        fail("no menu entry " + entry);
    }

    @Test public void priceAlertIsCreatedListedSwitchedTriggeredAndDeleted() {
        // the phone's launcher shows badges (BadgeUtils knows it)
        ResolveInfo home = new ResolveInfo();
        // A home activity in this package is registered for the MAIN/HOME intent; the
        // BADGE_COUNT_UPDATE broadcast checked near the end is expected with it.
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.lge.launcher";
        home.activityInfo.name = "Launcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.ALERTS));
        AlertsListActivity alerts = (AlertsListActivity) NavSteps.opened(main);
        ListView list = alerts.findViewById(R.id.live_orders_list);

        // the editor's back arrow leaves it with no alert made
        alerts.findViewById(R.id.create_alert).performClick();
        AlertActivity left = LoginSteps.next(alerts, AlertActivity.class);
        type(left, R.id.alert_name, "Alpha up");
        assertTrue(NavSteps.isBackButton(left));
        left.getTwsToolbar().getNavigationView().performClick();
        assertTrue(LoginSteps.waitFor(left::isFinishing));
        LoginSteps.back(left, alerts);
        assertNull(server.alerts().alertId("alice", "Alpha up"));

        // a new price alert: the email check refuses a wrong address with its message
        alerts.findViewById(R.id.create_alert).performClick();
        AlertActivity editor = LoginSteps.next(alerts, AlertActivity.class);
        type(editor, R.id.alert_name, "Alpha up");
        type(editor, R.id.alert_symbol, "alpha");
        type(editor, R.id.alert_price, "101");
        type(editor, R.id.alert_email, "alice@");
        editor.findViewById(R.id.alert_save).performClick();
        // With "alice@", Save leaves the editor open and shows the invalid-email text in
        // alert_error.
        assertEquals(editor.getString(R.string.ALERT_EMAIL_INVALID), ((TextView) editor.findViewById(R.id.alert_error)).getText().toString());
        type(editor, R.id.alert_email, "alice@example.com");
        editor.findViewById(R.id.alert_save).performClick();
        assertTrue(LoginSteps.waitFor(editor::isFinishing));
        LoginSteps.back(editor, alerts);

        // listed, active
        assertTrue(LoginSteps.waitFor(() -> list.getChildCount() == 1 && line(list, 0, android.R.id.text2).endsWith("Active")));
        assertEquals("Alpha up", line(list, 0, android.R.id.text1));
        // text2 is the condition, a middle dot, then the status; the lowercase symbol comes back
        // as ALPHA and the price 101 as 101.00.
        assertEquals("ALPHA >= 101.00 \u00B7 Active", line(list, 0, android.R.id.text2));
        assertEquals("101.00", ColumnDataStore.instance().get("alert_names")); // AlertsUtility.saveAlertWithEmail keeps the condition's value

        // deactivated, activated again
        menu(alerts, list, 0, alerts.getString(R.string.DEACTIVATE_ALERT));
        assertTrue(LoginSteps.waitFor(() -> line(list, 0, android.R.id.text2).endsWith("Inactive")));
        menu(alerts, list, 0, alerts.getString(R.string.ACTIVATE_ALERT));
        // The check includes "· " because "Inactive" also ends in "Active".
        assertTrue(LoginSteps.waitFor(() -> line(list, 0, android.R.id.text2).endsWith("\u00B7 Active")));

        // ALPHA's last price crosses 101: triggered
        BrokerageState.Contract alpha = server.state().contract("1001@SMART");
        // The ask, 101.05, is above 101, but the third value, 100.99, is not, so the row must stay
        // Active.
        alpha.setPrices(100.95, 101.05, 100.99, 98.50);
        server.alerts().quoteChanged(alpha);
        // Checked at once, without waiting, right after the push.
        assertTrue(line(list, 0, android.R.id.text2).endsWith("Active"));
        // The third value, 101.20, is now at or above 101, so the alert is triggered.
        alpha.setPrices(101.15, 101.25, 101.20, 98.50);
        server.alerts().quoteChanged(alpha);
        assertTrue(LoginSteps.waitFor(() -> line(list, 0, android.R.id.text2).endsWith("Triggered")));
        // the system shows the triggered alert's notification, the launcher the unread count (two before it)
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(LoginSteps.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1));
        assertEquals("Alert triggered", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
        // Scans every sent broadcast and keeps the last BADGE_COUNT_UPDATE; a missing badge_count
        // reads as -1 and fails the check.
        assertTrue(LoginSteps.waitFor(() -> {
            Intent badge = null;
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                badge = "android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction()) ? sent : badge;
            }
            return badge != null && badge.getIntExtra("badge_count", -1) == 3;
        }));

        // deleted
        menu(alerts, list, 0, alerts.getString(R.string.DELETE_ALERT));
        // The adapter count is checked rather than the child count, so the list must actually be
        // empty.
        assertTrue(LoginSteps.waitFor(() -> list.getAdapter().getCount() == 0));
        assertNull(server.alerts().alertId("alice", "Alpha up"));
    }

    /** After the first trade, Yes to the trades' alert saves the user's trading assistant alert, active. */
    @Test public void postTradeYesSavesTheTradingAssistantAlert() {
        QuotesActivity main = NavSteps.mainScreen();
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer(main, "ALPHA");
        ticket.findViewById(R.id.vertical_ellipsis_icon_id).performClick();
        LoginSteps.idle();
        SearchSteps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Show More Options");
        // Button1 of the latest dialog accepts the "Show More Options" choice before the Market
        // Order tab is picked.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        LoginSteps.idle();
        SearchSteps.tap(ticket.findViewById(R.id.oe_order_type_tabs), "Market Order");
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "7");
        OrderTicketSteps.transmit(ticket);
        PostTradeExperienceActivity post = OrderTicketSteps.postTrade(ticket);
        // Waits until the latest dialog is a SuppressibleDialog and is showing.
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SuppressibleDialog && ShadowDialog.getLatestDialog().isShowing()));
        SuppressibleDialog offer = (SuppressibleDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.getMessageView().getText().toString().endsWith("to alert you of your trades?"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the stand-in holds alice's alert active: the margin default, or any trade; no error shows
        assertTrue("" + server.alerts().tradingAssistant("alice"),
                LoginSteps.waitFor(() -> "Active: * <= 10 or *  ".equals(server.alerts().tradingAssistant("alice"))));
        // After the worker drains, the offer must still be the latest dialog, meaning no later
        // dialog, such as an error, opened.
        LoginSteps.drainWorker();
        assertSame(offer, ShadowDialog.getLatestDialog());
    }

    /** The drawer's Trading Assistant shows the user's trading assistant alert; a change made from it reaches the stand-in. */
    @Test public void tradingAssistantShowsAndChangesTheUsersAlert() {
        MtaActivity mta = tradingAssistant();
        ListView list = mta.findViewById(R.id.list_view);
        assertEquals("Trading Assistant", line(list, 0, android.R.id.text1));
        // Before any edit, the single row is the alert with no condition, shown as Inactive.
        assertEquals("Inactive", line(list, 0, android.R.id.text2));

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertActivity editor = LoginSteps.next(mta, AlertActivity.class);
        assertEquals("Trading Assistant", ((TextView) editor.findViewById(R.id.alert_name)).getText().toString());
        type(editor, R.id.alert_symbol, "alpha");
        type(editor, R.id.alert_price, "120");
        editor.findViewById(R.id.alert_save).performClick();
        assertTrue(LoginSteps.waitFor(editor::isFinishing));
        assertTrue(LoginSteps.waitFor(() -> "Active: ALPHA >= 120.00".equals(server.alerts().tradingAssistant("alice"))));
        LoginSteps.back(editor, mta);
        assertTrue(LoginSteps.waitFor(() -> "ALPHA >= 120.00 \u00B7 Active".equals(line(list, 0, android.R.id.text2))));
    }

    /** A change from the Trading Assistant that the server refuses shows there as MTA_ALERT_FAILED, the alert as the server keeps it. */
    @Test public void tradingAssistantShowsTheServersRefusalOfAChange() {
        MtaActivity mta = tradingAssistant();
        ListView list = mta.findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertActivity editor = LoginSteps.next(mta, AlertActivity.class);
        type(editor, R.id.alert_symbol, "qqqz");
        type(editor, R.id.alert_price, "5");
        editor.findViewById(R.id.alert_save).performClick();
        // The editor finishes even though the server refuses; the refusal shows afterwards on the
        // Trading Assistant screen.
        assertTrue(LoginSteps.waitFor(editor::isFinishing));
        LoginSteps.back(editor, mta);
        // the Trading Assistant's screen shows the server's refusal: title, text, OK
        java.util.List<String> refused = java.util.Arrays.asList(mta.getString(R.string.MTA_ALERT_FAILED), "Unknown contract QQQZ", "OK");
        // Looks for a dialog that is still showing, whose base context is this screen, and whose
        // texts are exactly title, reason and OK, in that order.
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == mta && refused.equals(SearchSteps.texts(d.getWindow().getDecorView())))));
        assertEquals("Inactive: ", server.alerts().tradingAssistant("alice"));
        assertTrue(LoginSteps.waitFor(() -> "Inactive".equals(line(list, 0, android.R.id.text2))));
    }

    /** alice, with the TRADING_ASSISTANT feature, opens the drawer's Trading Assistant: her alert is its one row. */
    private MtaActivity tradingAssistant() {
        server.login().addFeatures("alice", "TRADING_ASSISTANT");
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.TRADING_ASSISTANT));
        MtaActivity mta = (MtaActivity) NavSteps.opened(main);
        // Returns only once there is exactly one row, so callers can use child 0.
        assertTrue(LoginSteps.waitFor(() -> ((ListView) mta.findViewById(R.id.list_view)).getChildCount() == 1));
        return mta;
    }
}
