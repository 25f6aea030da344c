package atws.shared.allocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the allocation chooser's expandable list: a group of accounts (expandable), an account,
 * or the placeholder of sub-accounts still loading; rows nest by depth.
 */
public abstract class ListNode {
    public enum NodeType {
        EXPANDABLE, CHILD, FETCH_DATA
    }

    private final int m_depth;
    private final List<ListNode> m_children = new ArrayList<>();
    private boolean m_expanded;

    protected ListNode(int depth) {
        m_depth = depth;
    }

    public abstract NodeType getType();

    public boolean isGroup() {
        return getType() == NodeType.EXPANDABLE;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setExpanded(boolean expanded) {
        m_expanded = expanded;
    }

    public List<ListNode> getChildren() {
        return m_children;
    }

    public int getDepth() {
        return m_depth;
    }

    /** What the expanded state is kept under: the text shown. */
    public String getKey() {
        return toString();
    }
}
