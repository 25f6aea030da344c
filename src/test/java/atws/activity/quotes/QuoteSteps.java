package atws.activity.quotes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.app.R;

/** Steps of the watchlist jobs: the rows the current page shows, waits for what they show. */
public final class QuoteSteps {
    private QuoteSteps() {
    }

    /** The texts of each row the current page's list shows (header and placeholder included), top to bottom. */
    public static List<List<String>> rows(QuotesActivity a) {
        List<List<String>> rows = new ArrayList<>();
        NavSteps.frames(a, () -> true);
        RecyclerView list = list(a.getWindow().getDecorView(), a.getCurrentAdapter());
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                rows.add(texts);
            }
        }
        return rows;
    }

    /** Taps the page's tab with this name and waits until its page is the shown one. */
    public static void openTab(QuotesActivity a, String name) {
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (name.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        assertTrue("no page " + name, NavSteps.frames(a, () -> a.getCurrentAdapter() != null
                && name.equals(a.getCurrentAdapter().getPage().getName()) && !fragment(a).isAnimationRunning()));
    }

    public static BaseQuotesFragment<?> fragment(QuotesActivity a) {
        return (BaseQuotesFragment<?>) a.getSupportFragmentManager().getFragments().get(0);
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
        return LoginSteps.waitFor(() -> {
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
}
