package atws.shared.activity.base;

import atws.activity.base.NavigationRoot;
import atws.activity.base.PortfolioDataHost;

/**
 * A screen shown inside the navigation menu's viewport: its content is wrapped by the drawer and
 * its toolbar's navigation button opens the menu. Such a main screen may be the navigation's root.
 */
public interface PortfolioViewportHost extends NavigationRoot, PortfolioDataHost {
}
