/*
 * Supplies the account version of a links list screen: the logic object that backs the list, and a
 * privacy-mode warning built by inserting the account-management string into the general warning
 * template.
 */
package atws.activity.links;

import atws.app.R;
import atws.shared.activity.links.AccountLinksLogic;
import atws.shared.activity.links.BaseLinksLogic;
import atws.shared.resources.ResourceStrings;

public class AccountLinksActivity extends LinksListActivity {
    @Override
    protected BaseLinksLogic createLogic() {
        return new AccountLinksLogic();
    }

    @Override
    protected String privacyModeWarningText() {
        return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING,
                ResourceStrings.getString(R.string.ACCOUNT_MANAGEMENT));
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 157;
    }

}
