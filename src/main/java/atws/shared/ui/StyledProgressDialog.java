package atws.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The app's progress dialog: it belongs to its activity and is not closed by a touch outside.
 */
public class StyledProgressDialog extends ProgressDialog {

    public StyledProgressDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        setCanceledOnTouchOutside(false);
    }
}
