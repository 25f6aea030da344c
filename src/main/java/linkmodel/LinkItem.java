package linkmodel;

/**
 * A link the server hands out by type (help pages, web apps, sign-on pages, ...): its caption,
 * URL, flags ("props", e.g. "W" for a web app that needs single sign-on), kind and subtype.
 */
public class LinkItem {
    public static final int NO_TYPE = -1;
    /** Marks a break between groups in a links list; it is no link itself. */
    public static final LinkItem SEPARATOR = new LinkItem("", "", null);

    private final String m_caption;
    private final String m_url;
    private final String m_props;
    private final int m_type;
    private final String m_subtype;

    public LinkItem(String caption, String url, String subtype) {
        this(caption, url, null, NO_TYPE, subtype);
    }

    public LinkItem(String caption, String url, String props, int type, String subtype) {
        m_caption = caption;
        m_url = url;
        m_props = props;
        m_type = type;
        m_subtype = subtype;
    }

    public String getCaption() {
        return m_caption;
    }

    public String getUrl() {
        return m_url;
    }

    public String getProps() {
        return m_props;
    }

    public int getType() {
        return m_type;
    }

    public String getSubtype() {
        return m_subtype;
    }

    /** The link leads to the login instead of a page. */
    public boolean isLoginLink() {
        return "login".equals(m_subtype);
    }

    /** A phone number (its URL is the number). */
    public boolean isPhone() {
        return "phone".equals(m_subtype);
    }

    public boolean isUrl() {
        return !isPhone() && m_url != null && m_url.contains("://");
    }

    @Override
    public String toString() {
        return "LinkItem[" + m_caption + " " + m_url + (m_props != null ? " " + m_props : "") + (m_subtype != null ? " " + m_subtype : "") + "]";
    }
}
