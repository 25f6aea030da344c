/*
 * Builds a dismissible error dialog from a Bundle whose "ERROR_MESSAGE" string holds the text.
 * OrderRow uses the same key and dialog id 124 when its disabled label is tapped.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.os.Bundle;

import utils.AppLog;
import atws.shared.AppResources;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.resources.ResourceStrings;

public class ErrorDialog extends SuppressibleDialog {


    public static ErrorDialog createFromBundle( Activity activity, Bundle bundle ) {
        ErrorDialog dlg = new ErrorDialog( activity, 124 );
        String msg = bundle != null ? bundle.getString( "ERROR_MESSAGE" ) : null;
        // A missing bundle or an empty message is logged and yields null, so callers must handle a
        // null dialog.
        if( AppLog.isEmpty( msg ) ) {
            AppLog.logError( "Cannot create InvalidPresetsDialog, message is empty" );
            return null;
        }
        dlg.setMessage( msg );
        dlg.setPositiveButton( okLabel, null );
        dlg.setCanceledOnTouchOutside( true );
        return dlg;
    }

    public ErrorDialog( Activity activity, int dialogId ) {
        super( activity, dialogId, false, false );
    }


    /**
     * Resolved once, when the class loads.
     */
    private static final String okLabel = ResourceStrings.getString( AppResources.StringKey.OK_UPPERCASE );

}
