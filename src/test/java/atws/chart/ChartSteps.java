package atws.chart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import atws.activity.base.BaseActivity;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.app.R;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.chart.ChartDataSnapshot;
import atws.shared.chart.ChartView;

/** Steps of the chart jobs: the full-screen chart of a contract, the bars it paints, its toolbar and settings. */
public final class ChartSteps {
    private ChartSteps() {
    }

    /**
     * From the program's start (logged in as alice, on the watchlists): ALPHA's full-screen chart, opened with
     * the contract's extras as its contract details opens it.
     */
    public static FullScreenChartActivity openAlpha() throws Exception {
        BaseActivity<?> main = NavSteps.mainScreen();
        main.startActivity(FullScreenChartActivity.createIntent(main, false).putExtra(ActivityExtras.EXTRA_KEY,
                new ActivityExtras("1001@SMART", "ALPHA", "SMART", "USD", "Alpha Industries", "ALPHA", null, null, "STK", null, "Alpha Industries")));
        return LoginSteps.next(main, FullScreenChartActivity.class);
    }

    /** The chart view under the screen's content. */
    public static ChartView chart(Activity a) {
        return find(a.getWindow().getDecorView(), ChartView.class);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the screen's chart paints bars that meet the condition (drawing its frames); returns them. */
    public static ChartDataSnapshot.BarSnapshot bars(Activity a, Predicate<ChartDataSnapshot.BarSnapshot> condition) {
        ChartDataSnapshot[] shown = new ChartDataSnapshot[1];
        boolean ok = LoginSteps.waitFor(() -> frame(a) && (shown[0] = chart(a) == null ? null : chart(a).getChartPaintData())
                instanceof ChartDataSnapshot.BarSnapshot && condition.test((ChartDataSnapshot.BarSnapshot) shown[0]));
        assertTrue("chart shows " + (shown[0] instanceof ChartDataSnapshot.BarSnapshot
                ? ((ChartDataSnapshot.BarSnapshot) shown[0]).getBuilder().getData() : shown[0] == null ? null : shown[0].getMessage()), ok);
        NavSteps.frames(a, () -> false);
        return (ChartDataSnapshot.BarSnapshot) shown[0];
    }

    /** Draws one frame of the screen. */
    private static boolean frame(Activity a) {
        int[] drawn = {0};
        return NavSteps.frames(a, () -> drawn[0]++ > 0);
    }

    /** Picks the toolbar's tab of the key (a bar size or period). */
    public static void selectTab(Activity a, String key) {
        TabLayout tabs = a.findViewById(R.id.chart_toolbar_tab);
        assertTrue("no tab " + key, LoginSteps.waitFor(() -> {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (key.equals(tabs.getTabAt(i).getTag())) {
                    tabs.getTabAt(i).select();
                    return true;
                }
            }
            return false;
        }));
        LoginSteps.idle();
    }

    /** Taps the toolbar's settings; returns the chart settings once it lists the studies. */
    public static Dialog settings(Activity a) {
        a.findViewById(R.id.chart_toolbar_settings).performClick();
        LoginSteps.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no chart settings", d);
        assertTrue("no studies listed", LoginSteps.waitFor(() -> ((ViewGroup) d.findViewById(R.id.chart_studies)).getChildCount() > 0));
        return d;
    }

    /** Applies the chart settings. */
    public static void apply(Dialog settings) {
        settings.findViewById(R.id.chart_settings_apply).performClick();
        LoginSteps.idle();
    }
}
