package atws.shared.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.Action;
import atws.shared.util.TouchExpander;

/**
 * Manages the dialog that is opened from the anchor view of an order row
 */
public abstract class RowDialogHelper {
    private final RowDialogHost host;
    private Dialog dialog;
    private TouchExpander touchDelegate = null;

    /**
     * clickListener is a field initialiser and is set before the constructor body runs, so
     * bindAnchor can use it. getAnchor runs before subclass fields are initialised.
     */
    public RowDialogHelper( RowDialogHost host ) {
        this.host = host;
        bindAnchor();
        // Dismisses first, so onDialogButton sees getDialog() return null.
        dismissListener = new DialogInterface.OnClickListener() {
            @Override public void onClick( DialogInterface dialog, int btn ) {
                dismiss();
                onDialogButton( btn );
            }
        };
    }

    public interface RowDialogHost {
        View getRowView();
        View getAnchor();
        Activity getActivity();
        void onDialogReset();
        ViewGroup getContainer();
        boolean isFullScreen();
        void onDialogAttached( Dialog dialog );
        Rect getBounds();
        void onDialogShown();
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick( View anchor ) {
            onAnchorClicked( anchor );
            // Called even when a dialog was already open and onAnchorClicked returned early.
            host.onDialogShown();
        }
    };

    /**
     * Dismisses the dialog and passes the pressed button on
     */
    protected final DialogInterface.OnClickListener dismissListener;


    /**
     * Creates the dialog for the clicked anchor view
     *
     * @param activity
     * @param anchor   - clicked view
     */
    protected abstract void onDialogCreated( Activity activity, View anchor );


    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Called after the dialog was dismissed by one of its buttons
     *
     * @param btn - button
     */
    protected abstract void onDialogButton( int btn );


    protected View getAnchorView() {
        return host.getAnchor();
    }


    /**
     * Opens the dialog when the anchor view is clicked
     */
    protected void bindAnchor() {
        if( getAnchorView() != null ) {
            getAnchorView().setOnClickListener( clickListener );
        }
    }


    /**
     * Safe to call when no dialog is attached. A dismissed dialog still runs the listener set in
     * attachDialog.
     */
    public void dismiss() {
        if( dialog != null ) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = null;
    }


    protected void bindClick( View add_button ) {
        add_button.setOnClickListener( clickListener );
    }


    protected void setAnchorEnabled( boolean enabled ) {
        if( getAnchorView() != null ) {
            getAnchorView().setOnClickListener( enabled ? clickListener : null );
        }
    }


    protected void onAnchorClicked( View anchor ) {
        // At most one dialog per row: clicks are ignored while one is attached.
        if( dialog != null ) {
            return;
        }
        onDialogCreated( host.getActivity(), anchor );
    }

    /**
     * Stores the shown dialog and keeps the row view selected until the dialog is dismissed
     *
     * @param dialog
     */
    public void attachDialog( final Dialog dialog ) {
        this.dialog = dialog;
        this.dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override public void onDismiss( DialogInterface dlg ) {
                if( dlg instanceof Action ) {
                    ((Action) dlg).execute();
                }
                RowDialogHelper.this.dialog = null;
                host.getRowView().setSelected( false );
                host.onDialogReset();
            }
        } );
        host.getRowView().setSelected( true );
        host.onDialogAttached( dialog );
    }


    /**
     * @return touch expander object that is used for making the field bigger to touch
     */
    public TouchExpander getTouchDelegate() {
        View anchor = getAnchorView();
        // Only with an anchor, and only when the host is full screen or the row is visible.
        // Otherwise it returns null.
        if( anchor != null && (host.isFullScreen() || host.getRowView().getVisibility() == View.VISIBLE) ) {
            View parent = anchor != null ? (View) anchor.getParent() : null;
            // One expander per helper: it is created on the anchor's parent once and reset on
            // later calls. With no parent and no expander yet, null is returned.
            if( touchDelegate != null ) {
                touchDelegate.reset();
            } else if( parent != null ) {
                touchDelegate = new TouchExpander( parent );
                parent.setTouchDelegate( touchDelegate );
            }

            Rect bounds = host.getBounds();
            if( bounds != null && touchDelegate != null ) {
                touchDelegate.expand( anchor, bounds );
            }
            return touchDelegate;
        }
        return null;
    }
}
