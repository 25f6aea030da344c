package atws.shared.ui;

import android.view.View;
import android.widget.TextView;

import atws.shared.AppResources;

/**
 * A panel of a screen whose content collapses and expands. The panel holds its header label
 * (header_label: the title; a tap on it collapses or expands the content), the content (contentId)
 * and a hidden view that takes the focus (focusRequesterId) while the panel is shown, so that no
 * editor of the screen keeps it.
 */
public class CollapsiblePanel {
    private final View m_panel;
    private final View m_content;
    private final View m_focusRequester;
    private boolean m_expanded;

    /**
     * The content shows the given state; setExpanded is not called, so a subclass's override runs
     * only once the subclass is built.
     */
    public CollapsiblePanel(View panel, int contentId, int focusRequesterId, String title, boolean expanded) {
        m_panel = panel;
        View content = panel.findViewById(contentId);
        m_content = content != null ? content : panel;
        m_focusRequester = panel.findViewById(focusRequesterId);
        TextView header = (TextView) panel.findViewById(AppResources.IdRes.header_label);
        if (header != null) {
            header.setText(title);
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setExpanded(!isExpanded());
                }
            });
        }
        m_expanded = expanded;
        m_content.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public View getPanelView() {
        return m_panel;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setExpanded(boolean expand) {
        m_expanded = expand;
        m_content.setVisibility(expand ? View.VISIBLE : View.GONE);
    }

    /** While shown, the panel's hidden focus requester holds the focus. */
    protected void setPanelShown(boolean shown) {
        if (shown && m_focusRequester != null) {
            m_focusRequester.requestFocus();
        }
    }
}
