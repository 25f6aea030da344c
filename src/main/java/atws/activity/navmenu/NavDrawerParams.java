package atws.activity.navmenu;

/**
 * A panel that a screen adds on the right side of its navigation drawer.
 */
public class NavDrawerParams {
    private final int m_layoutId;
    private final int m_widthPx;

    /**
     * @param layoutId the panel's layout
     * @param widthPx  its width, or a negative value for the drawer's default width
     */
    public NavDrawerParams(int layoutId, int widthPx) {
        m_layoutId = layoutId;
        m_widthPx = widthPx;
    }

    public int layoutId() {
        return m_layoutId;
    }

    public int widthPx() {
        return m_widthPx;
    }
}
