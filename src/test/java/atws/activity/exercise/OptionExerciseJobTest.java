package atws.activity.exercise;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioSteps;
import atws.app.R;
import atws.shared.ui.table.ColumnsModelRegistry;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.quotes.QuoteSteps;
import atws.activity.webdrv.WebAppSteps;
import messages.MessageConstants;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WebAppHandler;

/** The option exercise list shows the option positions; the expiry filter narrows it; an option is exercised from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class OptionExerciseJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
        ColumnsModelRegistry.instance().clear(); // the tables' columns as chosen
    }

    private static boolean shows(OptionExerciseListActivity list, boolean call, boolean put) {
        return LoginSteps.waitFor(() -> {
            List<String> texts = PortfolioSteps.texts(list, list.getRecyclerView());
            return texts.stream().anyMatch(t -> t.endsWith("100 Call")) == call && texts.stream().anyMatch(t -> t.endsWith("95 Put")) == put;
        });
    }

    @Test public void optionPositionsNarrowedByExpiry() {
        OptionExerciseListActivity list = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Option Exercise", OptionExerciseListActivity.class);
        assertEquals("Option Exercise", ((TextView) list.getTwsToolbar().getTitleView()).getText().toString());
        // alice holds an ALPHA call expiring in 5 days and a put expiring in 45; her stocks are not listed
        assertTrue(shows(list, true, true));
        assertFalse(PortfolioSteps.texts(list, list.getRecyclerView()).contains("Alpha Industries"));

        Spinner filter = list.findViewById(R.id.filter_spinner);
        filter.setSelection(OptionExerciseListActivity.UPCOMING_INDEX);
        assertTrue(shows(list, true, false));

        // expiring in 60 days, chosen in the expiration dialog
        filter.setSelection(OptionExerciseListActivity.SELECT_EXPIRATION_INDEX);
        LoginSteps.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.days)).setText("60");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shows(list, true, true));
        assertEquals("Expiring in 60 days", filter.getSelectedItem());
    }

    /** The texts of the call's row. */
    private static List<String> callRow(OptionExerciseListActivity list) {
        for (int i = 0; i < list.getRecyclerView().getChildCount(); i++) {
            List<String> row = PortfolioSteps.texts(list, list.getRecyclerView().getChildAt(i));
            if (row.stream().anyMatch(t -> t.endsWith("100 Call"))) {
                return row;
            }
        }
        return java.util.Collections.emptyList();
    }

    /** The page menu's Manage Columns opens the list's columns in the column chooser; one removed there leaves the table. */
    @Test public void columnRemovedInTheChooserLeavesTheTable() throws Exception {
        OptionExerciseListActivity list = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Option Exercise", OptionExerciseListActivity.class);
        assertTrue(shows(list, true, true));
        // the call's row: its description, position, expiry, last price and market value
        List<String> before = callRow(list);
        assertEquals(before.toString(), 5, before.size());
        assertTrue(PortfolioSteps.texts(list, list.getWindow().getDecorView()).contains("Expiry"));
        // Position, Expiry, Last and Mkt Value shown, by their web app ids (columns.json); Expiry left out
        PortfolioSteps.chooseColumns(list, "option_exercise", "[\"76\",\"96\",\"31\",\"77\"]", "[\"76\",\"31\",\"77\"]");
        // the header and the call's row go without the expiry
        View window = list.getWindow().getDecorView();
        assertTrue(PortfolioSteps.texts(list, window).toString(), LoginSteps.waitFor(() -> !PortfolioSteps.texts(list, window).contains("Expiry")
                && PortfolioSteps.texts(list, window).containsAll(Arrays.asList("Position", "Last", "Mkt Value"))));
        assertEquals(Arrays.asList(before.get(0), before.get(1), before.get(3), before.get(4)), callRow(list));
    }

    /**
     * Exercising from the list, for the account chosen there: the option's row opens its contract details, whose exercise
     * opens the exercise page listing that option; its exercise reaches the server for the chosen account.
     */
    @Test public void exerciseFromTheListReachesTheServer() throws Exception {
        // the first account holds no options; the user chooses the second, which holds the call and the put
        server.state().setAccounts("alice", Arrays.asList("U1000002", "U1000001"));
        OptionExerciseListActivity list = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Option Exercise", OptionExerciseListActivity.class);
        list.findViewById(R.id.account_choicer).performClick();
        LoginSteps.idle();
        RecyclerView accounts = (RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(NavSteps.frames(list, () -> accounts.getChildCount() == 2));
        accounts.getChildAt(1).performClick();
        assertTrue(shows(list, true, true));
        // the account shows once (in the chooser); an option's row names its underlying
        List<String> shown = PortfolioSteps.texts(list, (View) list.findViewById(R.id.account_selector_container).getParent());
        assertEquals(shown.toString(), 1, shown.stream().filter("U1000001"::equals).count());
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("ALPHA ") && t.endsWith(" 100 Call")));
        View call = null;
        for (int i = 0; i < list.getRecyclerView().getChildCount(); i++) {
            View row = list.getRecyclerView().getChildAt(i);
            if (PortfolioSteps.texts(list, row).stream().anyMatch(t -> t.endsWith("100 Call"))) {
                call = row;
            }
        }
        QuoteSteps.clickable(call).performClick();
        LoginSteps.idle();
        ContractDetailsActivity2 details = LoginSteps.next(list, ContractDetailsActivity2.class);
        assertTrue(LoginSteps.waitFor(() -> details.findViewById(R.id.extra_option_exercise).isShown()));
        details.findViewById(R.id.extra_option_exercise).performClick();
        OptionExerciseActivity<?> exercise = LoginSteps.next(details, OptionExerciseActivity.class);
        WebView web = WebAppSteps.webView(exercise);
        JSONArray options = WebAppSteps.received(web, "options").getJSONObject("data").getJSONArray("options");
        assertEquals(1, options.length());
        assertEquals("4101@SMART", options.getJSONObject(0).getString("conidEx"));
        assertTrue(options.getJSONObject(0).getString("description").endsWith("100 Call"));

        WebAppSteps.send(web, "{\"action\":\"user_input\",\"data\":{\"action\":\"exercise\",\"data\":{\"conidEx\":\"4101@SMART\",\"quantity\":1,\"lapse\":false}}}");
        assertEquals("Submitted", WebAppSteps.received(web, "exercise_result").getJSONObject("data").getString("status"));
        JSONObject kept = ((WebAppHandler) server.handler(MessageConstants.WEB_APP)).exercises().get(0);
        assertEquals("4101@SMART", kept.getString("conidEx"));
        assertEquals("U1000001", kept.getString("account"));
    }
}
