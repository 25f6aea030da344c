package atws.activity.orders;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;

/** Steps of the order ticket's jobs: the ticket from the drawer or from contract details, its rows, the preview, its sliders. */
public final class OrderTicketSteps {
    private OrderTicketSteps() {
    }

    /** From the program's start: the drawer's Order Ticket, the search's pick (symbol), the ticket it opens. */
    public static OrderEditActivity fromDrawer(String symbol) {
        return fromDrawer(NavSteps.mainScreen(), symbol);
    }

    /** On the main screen: the drawer's Order Ticket, the search's pick (symbol), the ticket it opens. */
    public static OrderEditActivity fromDrawer(QuotesActivity main, String symbol) {
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Order Ticket");
        QueryContractActivity search = (QueryContractActivity) NavSteps.opened(main);
        SearchSteps.type(search, symbol.substring(0, 2));
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, symbol);
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), symbol);
        // the pick collapses the screens to the main one, which opens the ticket when it is back on top
        assertTrue(LoginSteps.waitFor(search::isFinishing));
        LoginSteps.back(search, main);
        return ready(LoginSteps.waitForActivity(main, OrderEditActivity.class));
    }

    /** From the program's start: the toolbar search, ALPHA's contract details, Buy; the ticket once its rules came. */
    public static OrderEditActivity buyAlpha() {
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        SearchSteps.waitForText(details, R.id.pricePanel, "99.95");
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = LoginSteps.next(details, OrderEditActivity.class);
        LoginSteps.waitFor(() -> ticket.getSubscription().getOrderRules() != null);
        LoginSteps.idle();
        return ticket;
    }

    /** The screen's button (Buy, Sell) opens the ticket, which is left with back once its rules came: the screen is on top again. */
    public static void openAndLeave(Activity screen, int button) {
        screen.findViewById(button).performClick();
        OrderEditActivity ticket = ready(LoginSteps.next(screen, OrderEditActivity.class));
        ticket.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(LoginSteps.waitFor(ticket::isFinishing));
        LoginSteps.back(ticket, screen);
    }

    /** The ticket, once the order rules came and filled its rows (the preset's quantity). */
    public static OrderEditActivity ready(OrderEditActivity ticket) {
        assertTrue("the order rules did not come", LoginSteps.waitFor(() -> !value(ticket, R.id.oe_quantity_row).isEmpty()));
        return ticket;
    }

    public static String value(OrderEditActivity ticket, int row) {
        return ((EditText) ticket.findViewById(row).findViewById(R.id.oe_row_value)).getText().toString();
    }

    /** Types the text into the row's field. */
    public static void type(OrderEditActivity ticket, int row, String text) {
        enter(ticket.findViewById(row).findViewById(R.id.oe_row_value), text);
    }

    /** Types the text into the field as a person does: the field tapped, the text, the keyboard's Done. */
    public static void enter(View field, String text) {
        EditText editor = (EditText) field;
        assertTrue(editor.isShown());
        editor.requestFocus();
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        LoginSteps.idle();
    }

    /** Types the text as a finger does: the field tapped (a touch down and up), the text into what the tap focused, Done. */
    public static void tapAndType(Activity screen, View field, String text) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent m = MotionEvent.obtain(now, now, action, field.getWidth() / 2f, field.getHeight() / 2f, 0);
            field.dispatchTouchEvent(m);
            m.recycle();
        }
        LoginSteps.idle();
        assertTrue("the tap did not focus the field", field.hasFocus());
        EditText focused = (EditText) screen.getWindow().getDecorView().findFocus();
        focused.setText(text);
        focused.onEditorAction(EditorInfo.IME_ACTION_DONE);
        LoginSteps.idle();
    }

    /** Picks the order type shown as the text. */
    public static void orderType(OrderEditActivity ticket, String text) {
        pick(ticket.findViewById(R.id.oe_order_type_value), text);
    }

    /** Taps the row's value and, in the list it opens, the choice shown as the text. */
    public static void pick(View value, String text) {
        assertTrue(value.isShown());
        value.performClick();
        LoginSteps.idle();
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                LoginSteps.idle();
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** Taps the preview button and waits for the preview's amount in the Preview panel. */
    public static void preview(OrderEditActivity ticket) {
        ticket.findViewById(R.id.ButtonPreview).performClick();
        SearchSteps.waitForText(ticket, R.id.preview_panel_content, ".");
    }

    /** Slides the transmit slider to its end, as a finger does. */
    public static void transmit(OrderEditActivity ticket) {
        slide(ticket, R.id.SliderTransmit);
    }

    /** Slides the slider's thumb from its start to its end, as a finger does. */
    public static void slide(Activity a, int sliderId) {
        View slider = a.findViewById(sliderId);
        assertTrue(slider.isShown());
        NavSteps.frames(a, () -> slider.getWidth() > 0);
        float y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, slider.getWidth()}, {MotionEvent.ACTION_UP, slider.getWidth()}}) {
            MotionEvent m = MotionEvent.obtain(now, now, (int) e[0], e[1], y, 0);
            slider.dispatchTouchEvent(m);
            m.recycle();
            LoginSteps.idle();
        }
        NavSteps.frames(a, () -> false);
    }

    /** After the transmit: the id of the order whose status screen the ticket started (the ticket finished). */
    public static long postTradeOrderId(OrderEditActivity ticket) {
        android.content.Intent intent = SearchSteps.started(ticket, PostTradeExperienceActivity.class.getName());
        assertTrue(ticket.isFinishing());
        return intent.getLongExtra("atws.act.order.orderId", -1);
    }

    /** After the transmit: the post-trade screen the ticket started in its place. */
    public static PostTradeExperienceActivity postTrade(OrderEditActivity ticket) {
        return LoginSteps.waitForActivity(ticket, PostTradeExperienceActivity.class);
    }
}
