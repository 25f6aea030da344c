/*
 * A drawer screen that shows a list of links, with the list work delegated to a BaseLinksLogic.
 * Subclasses choose the kind of links by overriding createLogic(). The activity is the logic's
 * host: it lends its own views, reports bulletins, and routes saving of state to the logic.
 */
package atws.activity.links;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.links.BaseLinksLogic;
import atws.shared.activity.links.LinksHost;
import atws.shared.app.AppHolder;

/**
 * A list of links (pages of the web site or the portal) of one kind, loaded from the server; a screen of the drawer.
 */
public class LinksListActivity extends BaseActivity implements LinksHost, PortfolioViewportHost {
    private BaseLinksLogic m_logic;

    /**
     * This is the hook subclasses override to supply a different logic. It is called once per
     * onCreateGuarded.
     */
    protected BaseLinksLogic createLogic() {
        return new BaseLinksLogic();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.links_list);
        // The layout is set first, and the logic is then given this host and the launching intent
        // before its onCreate receives the saved state.
        m_logic = createLogic();
        m_logic.setup(this, getIntent());
        m_logic.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // m_logic stays null until onCreateGuarded has run; in that case nothing is saved.
        if (m_logic != null) {
            m_logic.saveState(outState);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View contentView() {
        return super.contentView();
    }

    @Override
    public boolean hasBulletins() {
        return AppHolder.instance().bulletinsHandler().hasBulletins();
    }

    @Override
    public BaseLinksLogic.LinksState state() {
        // This returns null until the logic exists, so callers must allow for a null state.
        return m_logic == null ? null : m_logic.getState();
    }
}
