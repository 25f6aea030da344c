/*
 * Shows queued future roll prompts one dialog at a time. createDialog takes the next prompt from
 * FutureRollQueue and returns null if there is none. Confirming, or clicking a link in the title
 * or message, runs onOkClicked. That removes the current dialog and, when the queue has more,
 * posts the next one.
 */
package atws.shared.activity.watchlist;

import android.app.Activity;
import android.app.Dialog;

import utils.AppLog;

import atws.shared.ui.ChartToolbar;
import atws.shared.ui.component.LinkTextView;

import futures.FutureRollQueue;
import model.PromptMessage;

public class FutureRollDialog extends ChartToolbar {
    private FutureRollDialog( final Activity activity, PromptMessage promptMsg ) {
        super( activity, 60, promptMsg, false );

        // Link clicks in both views share this runnable, so they behave exactly like pressing OK.
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                onOkClicked( getOwnerActivity() );
            }
        };
        if( messageView instanceof LinkTextView ) {
            messageView.linkClickCallback( callback, false );
        }

        if( titleView instanceof LinkTextView ) {
            ( (LinkTextView) titleView ).linkClickCallback( callback, false );
        }
    }

    public static Dialog createDialog( Activity activity ) {
        AppLog.log( "FutureRollDialog.create() activity=" + activity );
        PromptMessage promptMsg = FutureRollQueue.instance().nextPrompt();
        if( promptMsg == null ) {
            AppLog.err( "Prompt Message is null" );
            return null;
        }
        return new FutureRollDialog( activity, promptMsg );
    }

    @Override
    protected void onOkClicked( final Activity activity ) {
        // hasMore is read before the dialog is removed, and the result decides whether another
        // dialog is posted.
        boolean haveMore = FutureRollQueue.instance().hasMore();
        AppLog.log( "FutureRollDialog.onFutRollOk() haveMore=" + haveMore );
        activity.removeDialog( 60 );
        if( haveMore ) {
            // Posting to the decor view lets the next dialog open after the current removal has
            // been handled.
            activity.getWindow().getDecorView().post( new Runnable() {
                @Override
                public void run() {
                    AppLog.log( "  show more FutRollDialog" );
                    FutureRollDialogs.show( activity );
                }
            } );
        }
    }
}
