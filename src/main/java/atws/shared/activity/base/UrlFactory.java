package atws.shared.activity.base;

/**
 * Where a watchlist set came from.
 */
public enum UrlFactory {
    LOCAL, LIVE_CLOUD, PAPER_CLOUD;

    /**
     * @return the source named by the text (case-insensitive), or null
     */
    public static UrlFactory fromString(String text) {
        if (text != null) {
            for (UrlFactory f : values()) {
                if (f.name().equalsIgnoreCase(text.trim())) {
                    return f;
                }
            }
        }
        return null;
    }
}
