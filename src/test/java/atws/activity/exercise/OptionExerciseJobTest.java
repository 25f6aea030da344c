package atws.activity.exercise;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** Job 4: the option exercise list shows the option positions; the expiry filter narrows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class OptionExerciseJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    private static boolean shows(OptionExerciseListActivity list, boolean call, boolean put) {
        return LoginSteps.waitFor(() -> {
            List<String> texts = PortfolioSteps.texts(list, list.getRecyclerView());
            return texts.stream().anyMatch(t -> t.endsWith("100 Call")) == call && texts.stream().anyMatch(t -> t.endsWith("95 Put")) == put;
        });
    }

    @Test public void optionPositionsNarrowedByExpiry() {
        OptionExerciseListActivity list = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Option Exercise", OptionExerciseListActivity.class);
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
}
