package atws.shared.activity.base;

import atws.activity.base.NavigationRoot;

/**
 * A screen shown inside the navigation menu's viewport: its content is wrapped by the drawer and
 * its toolbar's navigation button opens the menu.
 */
public interface PortfolioViewportHost extends NavigationRoot {
}
