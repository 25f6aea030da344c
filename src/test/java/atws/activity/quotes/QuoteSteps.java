package atws.activity.quotes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.login.LoginActivity;
import atws.activity.menu.NavSteps;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import atws.shared.ui.tooltip.TooltipJobTest;
import stubs.brokerage.BrokerageServer;

/** Steps of the watchlist jobs: the rows and tabs the screen shows, its menu, the edit screens and dialogs, waits. */
public final class QuoteSteps {
    private QuoteSteps() {
    }

    /** The texts of each row the current page's list shows (header and placeholder included), top to bottom. */
    public static List<List<String>> rows(QuotesActivity a) {
        List<List<String>> rows = new ArrayList<>();
        NavSteps.frames(a, () -> true);
        RecyclerView list = list(a.getWindow().getDecorView(), a.getCurrentAdapter());
        if (list != null) {
            List<View> children = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                children.add(list.getChildAt(i));
            }
            children.sort(java.util.Comparator.comparingInt(list::getChildAdapterPosition)); // rows moved keep their views' old order
            for (View child : children) {
                List<String> texts = new ArrayList<>();
                texts(child, texts);
                rows.add(texts);
            }
        }
        return rows;
    }

    /** Taps the page's tab with this name and waits until its page is the shown one. */
    public static void openTab(QuotesActivity a, String name) {
        tapTab(a, name);
        assertTrue("no page " + name, NavSteps.frames(a, () -> a.getCurrentAdapter() != null
                && name.equals(a.getCurrentAdapter().getPage().getName()) && !fragment(a).isAnimationRunning()));
    }

    /** Opens the screen's page menu (the toolbar's three dots) and taps its entry with this title, once its menu shows it (a dialog come over the menu meanwhile aside). */
    public static void menu(QuotesActivity a, String title) {
        NavSteps.declineImport(a, false); // the import question, when it came on return to the screen, is answered first
        a.getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id).performClick();
        View[] found = new View[1];
        boolean shown = LoginSteps.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d.getOwnerActivity() == a && (found[0] = find(d.getWindow().getDecorView(), title)) != null));
        assertTrue("no menu entry " + title + " in " + TooltipJobTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()), shown);
        View item = found[0];
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        LoginSteps.idle();
    }

    /** The shown view whose text is this. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the entry of the latest list dialog with this text. */
    public static void chooseItem(String text) {
        ListView items = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                LoginSteps.idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Types the text into the latest input dialog and presses its OK. */
    public static void enter(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText editor = (EditText) find(d.getWindow().getDecorView(), EditText.class);
        editor.setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginSteps.idle();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Add Instrument: the text typed in the search, the symbol picked; the quotes screen gets it back. */
    public static void addInstrument(QuotesActivity main, String typed, String symbol) {
        menu(main, main.getString(R.string.ADD_INSTRUMENT));
        Intent started = shadowOf(main).peekNextStartedActivity();
        QueryContractActivity search = LoginSteps.next(main, QueryContractActivity.class);
        SearchSteps.type(search, typed);
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, symbol);
        tap(search.findViewById(R.id.type_ahead_result_list), symbol);
        assertTrue(waitFor(search::isFinishing));
        finish(main, search, started);
    }

    /** The screen the quotes screen started for a result finishes: the quotes screen gets its result, then comes back. */
    public static void finish(QuotesActivity main, Activity child, Intent started) {
        child.finish();
        shadowOf(main).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        LoginSteps.back(child, main);
        NavSteps.frames(main, () -> !fragment(main).isAnimationRunning());
    }

    /** Taps the row of the page edit screen or the tab edit screen with this text. */
    public static void tapListItem(Activity a, String text) {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                LoginSteps.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The names of the tabs (pages) the screen shows. */
    public static List<String> tabs(QuotesActivity a) {
        List<String> names = new ArrayList<>();
        for (atws.shared.activity.watchlist.QuotePage p : a.pageTracker().getPages()) {
            names.add(p.getName());
        }
        return names;
    }

    public static BaseQuotesFragment<?> fragment(QuotesActivity a) {
        return (BaseQuotesFragment<?>) a.getSupportFragmentManager().getFragments().get(0);
    }

    /** The view of the symbol's row on the current page that shows the text. */
    public static View cell(QuotesActivity a, String symbol, String text) {
        return cell(list(a.getWindow().getDecorView(), a.getCurrentAdapter()), symbol, text);
    }

    /** The view of the list's row that shows the name and, in it, the text. */
    public static View cell(RecyclerView list, String symbol, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), symbol) != null) {
                return find(list.getChildAt(i), text);
            }
        }
        return null;
    }

    /** Where the view lies in its window: x, y. */
    public static int[] at(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return xy;
    }

    /** Taps the row of the current page that shows the symbol. */
    public static void tapRow(QuotesActivity a, String symbol) {
        RecyclerView list = list(a.getWindow().getDecorView(), a.getCurrentAdapter());
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            if (texts.contains(symbol)) {
                clickable(list.getChildAt(i)).performClick();
                LoginSteps.idle();
                return;
            }
        }
        throw new AssertionError("no row " + symbol);
    }

    /** The view, or its first descendant, that reacts to a tap. */
    public static View clickable(View v) {
        if (v.hasOnClickListeners()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the clickable view under the root (or the root) that shows the text. */
    public static void tap(View root, String text) {
        View target = find(root, text);
        assertTrue(text + " not shown", target != null);
        while (!target.isClickable()) {
            target = (View) target.getParent();
        }
        target.performClick();
        LoginSteps.idle();
    }

    /** Waits up to 30 s for the condition (the machine may be busy), running the main looper. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        return LoginSteps.waitFor(condition) || LoginSteps.waitFor(condition) || LoginSteps.waitFor(condition);
    }

    /** Taps the tab with this text. */
    public static void tapTab(QuotesActivity a, String name) {
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (name.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        LoginSteps.idle();
    }

    /** The texts of the row whose cells show the symbol, or null when the page shows no such row. */
    public static List<String> row(QuotesActivity a, String symbol) {
        for (List<String> row : rows(a)) {
            if (row.contains(symbol)) {
                return row;
            }
        }
        return null;
    }

    /** Waits until the row of the symbol shows the text. */
    public static boolean waitForCell(QuotesActivity a, String symbol, String text) {
        return waitFor(() -> {
            List<String> row = row(a, symbol);
            return row != null && row.contains(text);
        });
    }

    /** The list that shows the adapter's rows. */
    static RecyclerView list(View v, Object adapter) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() == adapter) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) v).getChildAt(i), adapter);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Logs out from the drawer, waits for the server to end the session, and logs in as alice again: her Watchlists screen. */
    public static QuotesActivity loginAgain(QuotesActivity main, BrokerageServer server) {
        return loginAgain(main, server, "alice", "alice123");
    }

    /** The same, as this user (erin first reads that her password expires soon). */
    public static QuotesActivity loginAgain(QuotesActivity main, BrokerageServer server, String user, String password) {
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NAV_LOGOUT));
        assertTrue(waitFor(() -> server.sessions().isEmpty()));
        LoginActivity login = LoginSteps.waitForActivity(main, LoginActivity.class);
        LoginSteps.submit(login, user, password);
        if ("erin".equals(user)) {
            // her warning itself: a dialog another screen still shows is not it
            String warning = login.getString(R.string.YOUR_PWD_WILL_EXPIRE, "5");
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && warning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return LoginSteps.next(LoginSteps.waitForActivity(login, NavMenuBlankActivity.class), QuotesActivity.class);
    }
}
