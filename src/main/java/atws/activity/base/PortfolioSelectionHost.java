package atws.activity.base;

/**
 * A main screen that shows data of the selected account.
 */
public interface PortfolioSelectionHost extends NavigationRoot {
}
