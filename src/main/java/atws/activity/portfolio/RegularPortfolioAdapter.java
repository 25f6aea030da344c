package atws.activity.portfolio;

/**
 * The table adapter of a regular (not partitioned) portfolio screen.
 */
public interface RegularPortfolioAdapter {
    PortfolioData getViewportHost();

    void setScrolling(boolean scrolling);
}
