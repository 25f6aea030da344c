package atws.activity.links;

import atws.shared.activity.links.AboutLinksLogic;
import atws.shared.activity.links.BaseLinksLogic;

/**
 * Links about the app (terms, privacy, contacts).
 */
public class AboutLinksActivity extends LinksListActivity {
    @Override
    protected BaseLinksLogic createLogic() {
        return new AboutLinksLogic();
    }
}
