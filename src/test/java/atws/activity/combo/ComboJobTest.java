/*
 * Builds an option combo from a contract's option chain. The test searches ALPHA, opens its
 * details and then the chain, and taps call cells to add, flip and drop legs. Every tap goes
 * through tapLeg. It waits for the label, finds it by a depth-first search of the pages view, and
 * sends a down/up touch pair to the label's parent cell. After each change the test checks the
 * combo quote served by the stub, the listed legs, and the model's combined contract id.
 */
package atws.activity.combo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ComboJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** Taps the call or put of the chain's row that shows the text ("100 Call"). */
    private static void tapLeg(Activity chain, String text) {
        SearchSteps.waitForText(chain, R.id.combo_pages, text);
        // The getParent call needs find to succeed, and the waitForText just above guarantees the
        // label exists; the touch pair lands at (5, 5) in the cell, with the up event 50 ms after
        // the down, and idling afterwards lets the chain update.
        View cell = (View) find(chain.findViewById(R.id.combo_pages), text).getParent();
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        LoginSteps.idle();
    }

    /**
     * Searches depth-first, children in index order, and returns the first TextView whose whole
     * text equals the argument, or null if none matches; a view that is not a ViewGroup ends its
     * branch, because the loop condition fails at once.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test public void theLegsChosenBuildTheCombo() {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "AL");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "ALPHA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "ALPHA");
        // The details screen class is whatever the app holder reports, so the test waits for that
        // class rather than naming one.
        Activity details = LoginSteps.waitForActivity(search, atws.shared.app.AppHolder.instance().contractDetailsActivity());
        SearchSteps.waitForText(details, R.id.pricePanel, "99.95");
        assertTrue(LoginSteps.waitFor(() -> details.findViewById(R.id.extra_derivatives).isShown())); // ALPHA has options
        details.findViewById(R.id.extra_derivatives).performClick(); // the option chain
        OptionChainActivity chain = LoginSteps.waitForActivity(details, OptionChainActivity.class);

        SearchSteps.waitForText(chain, R.id.combo_tabs, "MAR 20 '26"); // the expiry of ALPHA's options
        SearchSteps.waitForText(chain, R.id.combo_pages, "4.90 / 5.10"); // the 100 call's quote
        tapLeg(chain, "100 Call"); // bought
        // The same cell is tapped twice: the first tap adds 105 Call as bought, and the second
        // turns it into a sell, as the leg list below confirms.
        tapLeg(chain, "105 Call");
        tapLeg(chain, "105 Call"); // sold
        SearchSteps.waitForText(chain, R.id.combo_quote, "2.30 / 2.70"); // the server's quote of the combo: 4.90 - 2.60, 5.10 - 2.40
        assertEquals("[BUY 1 ALPHA MAR 20 '26 100 Call, SELL 1 ALPHA MAR 20 '26 105 Call]", SearchSteps.texts(chain.findViewById(R.id.combo_legs)).toString());
        assertEquals("4001/1;4002/-1@SMART", ((atws.shared.activity.combo.ComboScreenModel) chain.getModel()).getComboConidEx());

        tapLeg(chain, "105 Call"); // dropped
        // With only the 100 call left, the combo quote falls back to that call's own quote, the
        // same 4.90 / 5.10 awaited earlier.
        SearchSteps.waitForText(chain, R.id.combo_quote, "4.90 / 5.10");
        assertEquals("[BUY 1 ALPHA MAR 20 '26 100 Call]", SearchSteps.texts(chain.findViewById(R.id.combo_legs)).toString());
    }
}
