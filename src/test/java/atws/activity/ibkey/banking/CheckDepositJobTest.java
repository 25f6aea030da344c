/*
 * Walks the check deposit flow that the banking button opens once the stub grants alice
 * CHECK_SCAN: a disclaimer, a form that needs front and back pictures and an amount, the PIN, then
 * a failed or an accepted screen. Pictures come from the camera activity, which is built here from
 * the intent the form starts, and its result is passed back by hand through Robolectric's shadows.
 * A 12500 check is refused with one reason, and only the accepted 480.25 is recorded as a deposit.
 */
package atws.activity.ibkey.banking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import atws.activity.ibkey.KeySteps;
import atws.activity.ibkey.depositcheck.IbKeyCheckActivity;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.app.R;
import com.ib.TwsMiSnapActivity;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** A check is deposited; a missing picture, and an amount above the limit, are refused. */
@RunWith(RobolectricTestRunner.class)
public class CheckDepositJobTest {
    private BrokerageServer brokerage;
    private AuthenticatorServer server;

    @Before public void setUp() throws Exception {
        brokerage = LoginSteps.startServer();
        server = KeySteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(brokerage);
        server.stop();
    }

    @Test public void depositCheck() {
        // The grant is set before registering, because the device's report at registration is what
        // turns on the allowed banking services.
        server.banking("alice", "CHECK_SCAN");
        StartupActivity welcome = BankSteps.registered(server, "2468");
        IbKeyCheckActivity check = open(welcome);
        // the disclaimer comes first
        KeySteps.click(KeySteps.fragment(check, "disclaimerCheck"), R.id.reviewButton);

        // no pictures yet: both are marked, no PIN is asked
        View form = KeySteps.fragment(check, "depositCheck");
        KeySteps.type(form, R.id.amountHolder, "12500");
        KeySteps.click(form, R.id.actionButton);
        // Activated marks a missing picture. Submitting with no pictures marks both and asks for
        // no PIN.
        assertTrue(form.findViewById(R.id.checkFrontImage).isActivated());
        assertTrue(form.findViewById(R.id.checkBackImage).isActivated());
        assertNull(check.getSupportFragmentManager().findFragmentByTag("pin"));

        // with both pictures, an amount above the limit is refused by the scan
        picture(check, form, R.id.checkFrontButton);
        picture(check, form, R.id.checkBackButton);
        // A received picture clears the front mark.
        assertFalse(form.findViewById(R.id.checkFrontImage).isActivated());
        KeySteps.click(form, R.id.actionButton);
        BankSteps.pin(check, "2468");
        RecyclerView reasons = KeySteps.fragment(check, "failedCheck").findViewById(R.id.reasonRecyclerView);
        // There is exactly one reason: 12500 is above the 10000 USD limit.
        assertEquals(1, reasons.getAdapter().getItemCount());
        assertEquals("The amount is above the deposit limit of 10000 USD.", reason(reasons));
        KeySteps.click(KeySteps.fragment(check, "failedCheck"), R.id.doneButton);
        // Done finishes the activity, so the second check starts from a new screen opened through
        // open.
        assertTrue(check.isFinishing());
        LoginSteps.back(check, welcome);

        check = open(welcome);
        // No disclaimer is clicked this time; the form is looked up straight away.
        form = KeySteps.fragment(check, "depositCheck");
        picture(check, form, R.id.checkFrontButton);
        picture(check, form, R.id.checkBackButton);
        KeySteps.type(form, R.id.amountHolder, "480.25");
        KeySteps.click(form, R.id.actionButton);
        BankSteps.pin(check, "2468");
        KeySteps.fragment(check, "acceptedCheck");
        // Only the accepted deposit is recorded; the refused 12500 is not in the list.
        assertEquals(Collections.singletonList(480.25), server.deposits("alice"));
    }

    /** Missing pictures stay marked when the screen is rebuilt (a turn). */
    @Test public void missingPicturesStayMarkedAfterATurn() {
        server.banking("alice", "CHECK_SCAN");
        IbKeyCheckActivity check = open(BankSteps.registered(server, "2468"));
        KeySteps.click(KeySteps.fragment(check, "disclaimerCheck"), R.id.reviewButton);
        View form = KeySteps.fragment(check, "depositCheck");
        KeySteps.type(form, R.id.amountHolder, "12500");
        KeySteps.click(form, R.id.actionButton);
        // rotate rebuilds the activity, so the form is read from the new instance, and its marks
        // must survive the rebuild.
        form = KeySteps.fragment(LoginSteps.rotate(check), "depositCheck");
        assertTrue("front picture not marked after the turn", form.findViewById(R.id.checkFrontImage).isActivated());
        assertTrue("back picture not marked after the turn", form.findViewById(R.id.checkBackImage).isActivated());
    }

    /** The text of the list's first row, as its adapter shows it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String reason(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a view holder for position 0 by hand instead of reading a laid-out
        // child, then reads its text1 view.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        return ((TextView) row.itemView.findViewById(android.R.id.text1)).getText().toString();
    }

    private static IbKeyCheckActivity open(StartupActivity welcome) {
        welcome.findViewById(R.id.bankingButton).performClick();
        return LoginSteps.next(welcome, IbKeyCheckActivity.class);
    }

    /** The button opens the camera's screen, whose picture comes back to the deposit screen. */
    private static void picture(IbKeyCheckActivity check, View form, int button) {
        KeySteps.click(form, button);
        // Clicking a picture button must start the camera activity for a result; its intent is
        // taken from the shadow's queue of started activities.
        ShadowActivity.IntentForResult started = shadowOf(check).getNextStartedActivityForResult();
        assertEquals(TwsMiSnapActivity.class.getName(), started.intent.getComponent().getClassName());
        // Creating the camera activity is enough for it to set a result, which is then delivered
        // to the deposit screen as that activity's result.
        TwsMiSnapActivity camera = Robolectric.buildActivity(TwsMiSnapActivity.class, started.intent).create().get();
        Intent result = shadowOf(camera).getResultIntent();
        shadowOf(check).receiveResult(started.intent, shadowOf(camera).getResultCode(), result);
        // Runs queued work so the form reflects the received picture before the next assertion.
        LoginSteps.idle();
    }
}
