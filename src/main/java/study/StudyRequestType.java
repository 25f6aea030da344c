package study;

/**
 * The screen a chart request is for: the small chart of quote details, or the full screen chart
 * (which loads more bars).
 */
public enum StudyRequestType {
    QUOTE_DETAILS(200),
    FULL_SCREEN(1000);

    private final int m_maxBars;

    StudyRequestType(int maxBars) {
        m_maxBars = maxBars;
    }

    public int getMaxBars() {
        return m_maxBars;
    }
}
