package atws.shared.activity.base;

/**
 * A screen that may refuse the navigation menu.
 */
public interface NavMenuAllowable {
    boolean allowNavMenu();
}
