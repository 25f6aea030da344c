/*
 * Runs an order cancel for a host screen and adds a manual time dialog when the account requires
 * one. startCancel either sends the cancel at once with a null timestamp or shows
 * ManualCancelTimeDialog. That dialog's OK path reads the entered time in milliseconds and sends
 * it. Every send goes through the host's permission check, then calls cancelStarted and passes an
 * OrderError with order id and timestamp to Control along with the host's processor.
 */
package atws.activity.orders;

import android.content.DialogInterface;

import account.Account;

import app.control.Control;
import app.orders.CancelOrderProcessor;
import app.orders.OrderError;

import atws.activity.base.BaseActivity;

public class ManualCancelController {
    /**
     * The host supplies the activity, order id, processor and dialog callbacks; the controller
     * keeps no other state.
     */
    public static interface ManualCancelCallbacks {
        BaseActivity activity();

        Runnable negativeCalBack();

        long orderId();

        DialogInterface.OnDismissListener dialogDismissListener();

        CancelOrderProcessor cancelOrderProcessor();

        boolean cancelIsAllowed();

        void cancelStarted();
    }

    private final ManualCancelCallbacks m_host;

    public ManualCancelController( ManualCancelCallbacks host ) {
        m_host = host;
    }

    public void startCancel( Account acct ) {
        if( Account.requiresManualTime( acct ) ) {
            showCancelDialog( acct );
        } else {
            sendCancelRequest( null );
        }
    }

    private void showCancelDialog( Account acct ) {
        ManualCancelTimeDialog dlg = new ManualCancelTimeDialog();
        // OK runs cancelWithTime; the negative runnable and dismiss listener come from the host.
        setDialogListener( dlg, createCancelRunnable( dlg ), m_host.negativeCalBack() );
        dlg.setInitialArguments( acct );
        dlg.show( m_host.activity().getSupportFragmentManager(), "manualCancelTimeTag" );
    }

    private Runnable createCancelRunnable( final ManualCancelTimeDialog dlg ) {
        return new Runnable() {
            @Override public void run() {
                cancelWithTime( dlg );
            }
        };
    }

    private void setDialogListener( ManualCancelTimeDialog dlg, Runnable okRunnable, Runnable cancelRunnable ) {
        dlg.setOnAlertDialogFragmentListener( ManualCancelTimeDialog.createOnAlertDialogFragmentListener( okRunnable, cancelRunnable, m_host.dialogDismissListener() ) );
    }

    /**
     * null timestamp means there was no manual cancel
     */
    private void sendCancelRequest( Long ts ) {
        // When cancel is not allowed, nothing is sent and cancelStarted is not called.
        if( m_host.cancelIsAllowed() ) {
            m_host.cancelStarted();
            OrderError oe = OrderError.create( null, m_host.orderId(), null, ts );
            Control.getInstance().sendCancelOrder( oe, m_host.cancelOrderProcessor() );
        }
    }

    /**
     * Gives a dialog instance created elsewhere the same OK, negative and dismiss wiring that
     * showCancelDialog sets up.
     */
    public void wireDialog( ManualCancelTimeDialog dlg ) {
        setDialogListener( dlg, createCancelRunnable( dlg ), m_host.negativeCalBack() );
    }

    private void cancelWithTime( ManualCancelTimeDialog dlg ) {
        sendCancelRequest( dlg.getValuesInMilliSeconds() );
    }
}
