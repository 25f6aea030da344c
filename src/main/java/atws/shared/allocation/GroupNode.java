package atws.shared.allocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import account.Account;
import account.AccountManager;
import atws.shared.R;
import atws.shared.resources.ResourceStrings;

/**
 * A group of the allocation chooser: the accounts, the allocation groups or the allocation
 * profiles (its id), each a child, those whose name holds the filter text when one is given; it is
 * expanded when its name is among the expanded ones or a filter is given.
 */
public class GroupNode extends ListNode {
    public static final String ACCOUNTS = "ACCOUNTS";
    public static final String GROUPS = "GROUPS";
    public static final String PROFILES = "PROFILES";

    private final String m_name;
    private final String m_id;

    public GroupNode(String name, String filterText, String id, List<String> expandedGroupNames) {
        super(0);
        m_name = name;
        m_id = id;
        long mask = GROUPS.equals(id) ? Account.GROUP : PROFILES.equals(id) ? Account.PROFILE : Account.ACCOUNT;
        String filter = filterText != null ? filterText.toLowerCase(Locale.US) : null;
        for (Account account : AccountManager.getAccounts(mask)) {
            if (filter == null || account.getDisplayName().toLowerCase(Locale.US).contains(filter)) {
                getChildren().add(new ChildNode(account, 1));
            }
        }
        setExpanded(filter != null || (expandedGroupNames != null && expandedGroupNames.contains(name)));
    }

    /** The groups that have accounts in them. */
    public static List<GroupNode> groups(List<String> expandedGroupNames) {
        List<GroupNode> res = new ArrayList<>();
        String[][] kinds = {{ACCOUNTS, ResourceStrings.getString(R.string.ACCOUNTS)}, {GROUPS, ResourceStrings.getString(R.string.GROUPS)},
                {PROFILES, ResourceStrings.getString(R.string.PROFILES)}};
        for (String[] kind : kinds) {
            GroupNode group = new GroupNode(kind[1], null, kind[0], expandedGroupNames);
            if (!group.getChildren().isEmpty()) {
                res.add(group);
            }
        }
        return res;
    }

    public String getName() {
        return m_name;
    }

    public String getId() {
        return m_id;
    }

    @Override
    public NodeType getType() {
        return NodeType.EXPANDABLE;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
