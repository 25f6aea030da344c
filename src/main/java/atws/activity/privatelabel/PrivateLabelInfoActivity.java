package atws.activity.privatelabel;

import atws.activity.links.LinksListActivity;
import atws.shared.activity.links.BaseLinksLogic;
import atws.shared.activity.links2.LinkPhoneListActivity;

/**
 * Help from the app's provider: its phone numbers and links (LinkPhoneListActivity's list).
 */
public class PrivateLabelInfoActivity extends LinksListActivity {
    @Override
    protected BaseLinksLogic createLogic() {
        return new LinkPhoneListActivity();
    }
}
