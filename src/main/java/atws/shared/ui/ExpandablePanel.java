package atws.shared.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;

/**
 * A part of a screen with a header (its title and a chevron) that shows or hides the part's content
 * when tapped. The root holds the part's view (containerId; the root itself when absent) and the
 * content in it (contentId); the header goes right above the content.
 */
public class ExpandablePanel {
    private final View m_view;
    private final View m_content;
    private final View m_header;
    private boolean m_expanded;

    public ExpandablePanel(View root, int contentId, int containerId, String title, boolean expanded) {
        View container = root.findViewById(containerId);
        m_view = container != null ? container : root;
        View content = root.findViewById(contentId);
        m_content = content != null ? content : m_view;
        ViewGroup parent = (ViewGroup) m_content.getParent();
        m_header = LayoutInflater.from(root.getContext()).inflate(R.layout.expandable_panel_header, parent, false);
        parent.addView(m_header, parent.indexOfChild(m_content));
        ((TextView) m_header.findViewById(R.id.expandable_title)).setText(title);
        m_header.setOnClickListener(v -> setExpanded(!m_expanded));
        m_expanded = expanded;
        onViewCreated();
        onInit();
    }

    /** The views exist: subclasses look up theirs. */
    protected void onViewCreated() {
    }

    /** Set up: the content shows the stored state. */
    protected void onInit() {
        updateLayout();
    }

    protected void initViews() {
    }

    /** The part's view, header and content. */
    public View getView() {
        return m_view;
    }

    /** Where the content's views go. */
    public ViewGroup contentContainer() {
        return (ViewGroup) m_content;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setExpanded(boolean expanded) {
        m_expanded = expanded;
        updateLayout();
    }

    /** Shows the content when expanded, with the chevron turned. */
    public void updateLayout() {
        m_content.setVisibility(m_expanded ? View.VISIBLE : View.GONE);
        m_header.findViewById(R.id.expandable_chevron).setRotation(m_expanded ? 180 : 0);
    }
}
