package atws.activity.liveorders;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import atws.activity.base.BaseActivity;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;

/** Steps of the orders and trades jobs: the screen from the drawer, its pages, its lists' rows. */
public final class OrdersTradesSteps {
    private OrdersTradesSteps() {
    }

    /** From the program's start: logs in as alice and opens Orders & Trades from the drawer, on the given page (0 orders, 1 trades). */
    public static OrdersTradesActivity open(int page) {
        BaseActivity<?> main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Orders & Trades");
        OrdersTradesActivity screen = (OrdersTradesActivity) NavSteps.opened(main);
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(page).select();
        NavSteps.frames(screen, () -> false);
        return screen;
    }

    /** The texts of the list's rows, one string per row ("|" between its cells). */
    public static String rows(Activity screen, int listId) {
        NavSteps.frames(screen, () -> true);
        ListView list = screen.findViewById(listId);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(String.join("|", SearchSteps.texts(list.getChildAt(i)))).append('\n');
        }
        return sb.toString();
    }

    /** Waits until the list shows a row with all the texts (and, for a row that must be gone, none has the first). */
    public static String waitForRow(Activity screen, int listId, String... texts) {
        String[] shown = new String[1];
        boolean found = LoginSteps.waitFor(() -> {
            shown[0] = rows(screen, listId);
            for (String row : shown[0].split("\n")) {
                if (containsAll(row, texts)) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(String.join(",", texts) + " not in rows:\n" + shown[0], found);
        return shown[0];
    }

    private static boolean containsAll(String row, String... texts) {
        for (String t : texts) {
            if (!row.contains(t)) {
                return false;
            }
        }
        return true;
    }

    /** Taps the list's row whose cells show the text. */
    public static void tapRow(Activity screen, int listId, String text) {
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (String.join("|", SearchSteps.texts(list.getChildAt(i))).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                LoginSteps.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + rows(screen, listId));
    }

    /** Taps the view showing exactly the text (or the first of its parents that takes taps). */
    public static void tapText(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " shown", v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        LoginSteps.idle();
    }

    /** The shown text view under the view whose text is the text. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The finished screen's result reaches the screen under it, which comes back on top (as Android does). */
    public static void backWithResult(Activity finished, Activity under) {
        shadowOf(under).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        LoginSteps.back(finished, under);
    }

    public static List<String> texts(Activity a) {
        NavSteps.frames(a, () -> true);
        return SearchSteps.texts(a.getWindow().getDecorView());
    }
}
