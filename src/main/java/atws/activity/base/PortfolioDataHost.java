package atws.activity.base;

/**
 * A main screen: one that may be the root of the navigation (see NavMenuController.isNavRootScreen).
 */
public interface PortfolioDataHost {
}
