package control;

/**
 * Which page of a list a row shows.
 */
public class PageInfo {
    private final String m_pageId;

    public PageInfo(String pageId) {
        m_pageId = pageId;
    }

    public String getPageId() {
        return m_pageId;
    }
}
