package atws.activity.contractdetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

/**
 * A message about the contract of a contract details screen: its title and text from the
 * arguments ("title", "message").
 */
public class ContractDetailsDialog extends AlertDialog {
    public ContractDetailsDialog(Activity activity, Bundle args) {
        super(activity);
        setOwnerActivity(activity);
        if (args != null) {
            setTitle(args.getString("title"));
            setMessage(args.getString("message"));
        }
        setButton(BUTTON_POSITIVE, ResourceStrings.getString(R.string.OK), (OnClickListener) null);
    }
}
