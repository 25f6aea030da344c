package atws.activity.quotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.app.R;
import atws.shared.persistent.UserPersistentStorage;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AddRemoveJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void anInstrumentIsAddedWithItsQuotesAndRemoved() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));

        // Add Instrument: search, pick; the row comes with its quotes
        QuoteSteps.addInstrument(main, "GAM", "GAMMA");
        assertTrue("" + QuoteSteps.rows(main) + main.pageTracker().getCurrentPage().getRows(), QuoteSteps.waitForCell(main, "GAMMA", "24.99"));
        assertTrue(QuoteSteps.waitFor(() -> subscribed("1003@SMART")));
        // a cloud answer stored before the screen stored the added row: the row stays
        UserPersistentStorage.instance().notifyPagesChanged();
        LoginSteps.idle();

        // Edit Instruments, Remove: the row goes and the stand-in gets the unsubscribe
        QuoteSteps.menu(main, main.getString(R.string.EDIT_INSTRUMENTS));
        // The intent is taken before the editor is picked up, so the intent that started the
        // editor can be handed to QuoteSteps.finish.
        Intent started = shadowOf(main).peekNextStartedActivity();
        QuotesPageEditActivity edit = LoginSteps.next(main, QuotesPageEditActivity.class);
        QuoteSteps.tapListItem(edit, "GAMMA");
        QuoteSteps.chooseItem(edit.getString(R.string.REMOVE));
        QuoteSteps.finish(main, edit, started);
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.row(main, "GAMMA") == null));
        assertTrue(QuoteSteps.waitFor(() -> !subscribed("1003@SMART")));
        // Only the removed contract is unsubscribed: 1001@SMART, the conid ALPHA's rows carry,
        // still streams.
        assertTrue(subscribed("1001@SMART"));
    }

    /** Whether the app's session streams the contract's market data. */
    private boolean subscribed(String conidEx) {
        // Matches on the map's values, so the conid counts under any key; sessions after the first
        // are not looked at.
        return server.sessions().get(0).subscriptions().containsValue(conidEx);
    }
}
