package atws.shared.allocation;

import account.Account;
import account.SubscriptionKinds;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.control.Control;

import utils.AppLog;
import utils.CryptoUtils;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.ChevronState;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Expandable list adapter class for combined view of account and group allocations.
 */
public class ExpandableAllocationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private final Context m_context;

    private final List<GroupNode> m_allItems;
    private final List<GroupNode> m_visibleItems;

    private final boolean m_privacyMode;

    private ChildNode m_selectedChild;
    private final Runnable m_dataChangedCallback;

    private ChildSelectionListener m_childSelectionListener;
    private final List<String> m_expandedGroupNames;

    private final ExpandableAllocationFilter m_allocationFilter = new ExpandableAllocationFilter() {
        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterText = constraint.toString().trim();
            List<GroupNode> filteredItems = new ArrayList<>();
            List<GroupNode> allItems;
            synchronized (m_allItems) {
                allItems = new ArrayList<>(m_allItems);
            }
            if (AppLog.isNotBlank(filterText)) {
                m_filterText = filterText;
                for (GroupNode item : allItems) {
                    GroupNode filteredItem = new GroupNode(item.getName(), filterText, item.getId(), m_expandedGroupNames);
                    if (!AppLog.isEmpty(filteredItem.getChildren())) {
                        filteredItems.add(filteredItem);
                    }
                }
            } else {
                m_filterText = null;
                filteredItems.addAll(allItems);
            }
            FilterResults fr = new FilterResults();
            fr.values = filteredItems;
            fr.count = filteredItems.size();
            return fr;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            m_visibleItems.clear();
            m_visibleItems.addAll((Collection<GroupNode>) results.values);
            notifyDataSetChanged();
        }
    };

    private static final String SEPARATOR = String.valueOf('\u0003');

    @Override
    public int getItemCount() {
        return countItems(getCurrentLevel(), false);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).getType().ordinal();
    }

    public void setChildSelectionListener(ChildSelectionListener cl) {
        m_childSelectionListener = cl;
    }

    public interface ChildSelectionListener {
        void onChildSelected(ChildNode selectedChild);
    }

    public ExpandableAllocationListAdapter(Context context, List<GroupNode> items, Account selectedAccount, Runnable dataChangedCallback,
                                           List<String> expandedGroupNames, boolean privacyMode) {
        m_context = context;
        m_allItems = items;
        m_visibleItems = new ArrayList<>(m_allItems);
        m_selectedChild = findChildByAccount(selectedAccount);
        m_dataChangedCallback = dataChangedCallback;
        m_expandedGroupNames = new ArrayList<>(expandedGroupNames);
        m_privacyMode = privacyMode;
    }

    public void registerDataListener() {
        Control.getInstance().getAllocationHolder().getAllocationManager().registerDataListener(m_dataChangedCallback);
    }

    void replaceItems(List<GroupNode> newItems) {
        m_visibleItems.clear();
        synchronized (m_allItems) {
            m_allItems.clear();
            m_visibleItems.addAll(newItems);
            m_allItems.addAll(newItems);
        }
        if (m_allocationFilter.hasFilterText()) {
            m_allocationFilter.filter(m_allocationFilter.m_filterText);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (ListNode.NodeType.values()[viewType]) {
            case EXPANDABLE:
                View groupView = LayoutInflater.from(m_context).inflate(R.layout.expandable_list_group, parent, false);
                return new GroupViewHolder(groupView);
            case CHILD:
                View childView = LayoutInflater.from(m_context).inflate(R.layout.expandable_list_item, parent, false);
                if (!m_privacyMode) {
                    TextView textView = childView.findViewById(R.id.expandable_list_item);
                    if (textView instanceof PrivacyModeTextView) {
                        ((PrivacyModeTextView) textView).initPrivacyDisplayMode(PrivacyMode.NORMAL);
                    }
                }
                return new ChildViewHolder(childView);
            case FETCH_DATA:
                View fetchDataView = LayoutInflater.from(m_context).inflate(R.layout.expandable_list_fetch_data_item, parent, false);
                return new FetchDataViewHolder(fetchDataView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListNode nodeAtPosition = getItemAt(position);
        if (nodeAtPosition.getType() == ListNode.NodeType.EXPANDABLE) {
            ((GroupViewHolder) holder).bind(nodeAtPosition.toString(), nodeAtPosition.isExpanded(), nodeAtPosition.getDepth());
        } else if (nodeAtPosition.getType() == ListNode.NodeType.CHILD) {
            ChildNode child = (ChildNode) nodeAtPosition;
            ((ChildViewHolder) holder).bind(child, child.equals(m_selectedChild));
        } else if (nodeAtPosition.getType() == ListNode.NodeType.FETCH_DATA) {
            ((FetchDataViewHolder) holder).bind((FetchDataNode) nodeAtPosition);
        }
    }

    /**
     * Returns visible items count.
     */
    public int getVisibleItemCount() {
        return countItems(m_visibleItems, true);
    }

    public GroupNode getItem(int index) {
        return m_visibleItems.get(index);
    }

    public ChildNode findChildByAccount(Account account) {
        return findChildIn(m_visibleItems, account);
    }


    /**
     * Returns visible groups count.
     */
    public int getGroupCount() {
        return m_visibleItems.size();
    }

    /**
     * Restores expanded group state.
     */
    public boolean restoreExpandedState(String expandedGroupNames) {
        List<String> expandedGroups = CryptoUtils.split(AppLog.orEmpty(expandedGroupNames), SEPARATOR);
        return restoreExpandedNames(m_visibleItems, expandedGroups);
    }

    /**
     * Returns encoded expanded state of the groups list.
     */
    public String saveExpandedState() {
        StringBuilder sb = new StringBuilder();
        appendExpandedNames(m_visibleItems, sb);
        return sb.toString();
    }


    public void expandGroupWithSelection(int adapterPosition) {
        if (getItemCount() <= adapterPosition) {
            for (GroupNode group : m_visibleItems) {
                group.setExpanded(true);
            }
        } else {
            if (m_selectedChild != null) {
                GroupNode node = findChildItem(m_selectedChild);
                if (node != null) {
                    node.setExpanded(true);
                } else {
                    AppLog.logError("ExpandableAllocationListAdapter.expandGroupWithSelectedItemOrAllIfCanFit: failed to find " + m_selectedChild);
                }
            }
        }
    }

    public int getSelectedPosition() {
        int result = -1;
        if (m_selectedChild != null) {
            result = findPosition(getCurrentLevel(), m_selectedChild, -1)[1];
        }
        return result;
    }


    private ListNode getItemAt(int index) {
        return getNodeAtPosition(getCurrentLevel(), index).node;
    }

    // Counts visible items
    private int countItems(List<? extends ListNode> items, boolean skipGroups) {
        int count = 0;
        for (ListNode node : items) {
            if (!skipGroups || !node.isGroup()) count++;
            if (node.isGroup() && (node.isExpanded() || skipGroups)) {
                count += countItems(node.getChildren(), skipGroups);
            }
        }
        return count;
    }

    // A single group is shown by its children only
    private List<? extends ListNode> getCurrentLevel() {
        return (m_visibleItems.size() == 1) ? m_visibleItems.get(0).getChildren() : m_visibleItems;
    }

    // Find selected child
    private ChildNode findChildIn(List<? extends ListNode> children, Account selectedAccount) {
        for (int i = 0; i < children.size(); ++i) {
            ListNode listNode = children.get(i);
            if (listNode.isGroup()) {
                ChildNode selectedNode = findChildIn(listNode.getChildren(), selectedAccount);
                if (selectedNode != null) return selectedNode;
            } else if (listNode.getType() != ListNode.NodeType.FETCH_DATA) {
                ChildNode child = (ChildNode) listNode;
                if (AppLog.isEqual(child.getAccount(), selectedAccount)) return child;
            }
        }
        return null;
    }

    private ItemPosition getNodeAtPosition(List<? extends ListNode> items, int index) {
        ItemPosition itemPosition = new ItemPosition(null, index);
        for (int i = 0; i < items.size() && index > -1; i++) {
            ListNode node = items.get(i);
            ItemPosition currentPosition = new ItemPosition(node, --index);
            if (node.isGroup() && node.isExpanded()) {
                itemPosition = getNodeAtPosition(node.getChildren(), index);
                if (itemPosition.node == null) {
                    itemPosition = currentPosition;
                }
                index = itemPosition.index;
            } else {
                itemPosition = currentPosition;
            }
        }
        return itemPosition;
    }

    private boolean restoreExpandedNames(List<? extends ListNode> items, List<String> expandedGroupsNames) {
        boolean expandedItemFound = false;
        for (ListNode node : items) {
            if (node.isGroup()) {
                if (expandedGroupsNames.contains(node.getKey())) {
                    node.setExpanded(true);
                    expandedItemFound = true;
                }
                expandedItemFound = restoreExpandedNames(node.getChildren(), expandedGroupsNames) || expandedItemFound;
            }
        }
        return expandedItemFound;
    }

    private void appendExpandedNames(List<? extends ListNode> items, StringBuilder result) {
        for (ListNode node : items) {
            if (node.isGroup() && node.isExpanded()) {
                if (result.length() > 0) result.append(SEPARATOR);
                result.append(node.getKey());
                appendExpandedNames(node.getChildren(), result);
            }
        }
    }

    private GroupNode findChildItem(ListNode selectedNode) {
        for (int i = 0; i < m_visibleItems.size(); i++) {
            GroupNode group = m_visibleItems.get(i);
            for (ListNode item : group.getChildren()) {
                if (item.getType() == ListNode.NodeType.CHILD) {
                    if (selectedNode.equals(item)) {
                        return group;
                    }
                } else if (item.getType() == ListNode.NodeType.EXPANDABLE) {
                    for (ListNode subItem : item.getChildren()) {
                        if (selectedNode.equals(subItem)) {
                            return group;
                        }
                    }
                }
            }
        }
        return null;
    }

    private int[] findPosition(List<? extends ListNode> children, ChildNode selectedChild, int parentPosition) {
        int position = parentPosition;
        for (int i = 0; i < children.size(); ++i) {
            position++;
            ListNode listNode = children.get(i);
            if (listNode.isGroup()) {
                if (listNode.isExpanded()) {
                    int[] nestedPosition = findPosition(listNode.getChildren(), selectedChild, position);
                    if (nestedPosition[1] != -1) {
                        // Item found
                        return new int[]{nestedPosition[0], nestedPosition[0]};
                    }
                    position = nestedPosition[0];
                }
            } else if (listNode.getType() != ListNode.NodeType.FETCH_DATA && AppLog.isEqual((ChildNode)listNode, selectedChild)) {
                return new int[]{position, position};
            }
        }
        return new int[]{position, -1};
    }

    @Override
    public Filter getFilter() {
        return getAllocationFilter();
    }

    public ExpandableAllocationFilter getAllocationFilter() {
        return m_allocationFilter;
    }

    private class ChildViewHolder extends RecyclerView.ViewHolder {

        private final PrivacyModeTextView textView;
        private final int selectedColor;
        private final int leftGap;
        private TextView extraTextView;
        private final View itemView;

        public ChildViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            textView = itemView.findViewById(R.id.expandable_list_item);
            selectedColor = ViewUtils.getColor(itemView.getContext(), R.color.common_green_60);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_selectedChild = (ChildNode) getItemAt(getAdapterPosition());
                    if (m_childSelectionListener != null) {
                        m_childSelectionListener.onChildSelected(m_selectedChild);
                    }
                }
            });
            leftGap = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.expandable_item_left_gap);
        }

        public void bind(ChildNode node, boolean isSelected) {
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).setMarginStart(leftGap * node.getDepth());
            textView.setText(node.toString());
            if (m_privacyMode) {
                PrivacyModeTextView.adjustPrivacyModeForAccount(textView, node.getAccount());
            }

            if (Control.getInstance().isAccountChangePending()) {
                if (extraTextView == null) {
                    extraTextView = itemView.findViewById(R.id.extra_text_id);
                }

                boolean isPending = node.getAccount().isPending();
                if (isPending) itemView.setBackgroundColor(selectedColor);
                else itemView.setBackground(ResourceStrings.getDrawable(R.drawable.expandable_list_item_selector));
                extraTextView.setText(isPending ? ResourceStrings.getString(R.string.PENDING) : "");
            }

            itemView.setSelected(isSelected);
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final float leftGap;
        private final ChevronView chevron;

        public GroupViewHolder(final View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.expandable_list_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        ListNode node = getItemAt(position);
                        node.setExpanded(!node.isExpanded());
                        setChevronExpanded(node.isExpanded());
                        notifyDataSetChanged();
                    }
                }
            });

            chevron = itemView.findViewById(R.id.expandable_list_chevron);
            leftGap = ResourceStrings.getDimension(R.dimen.expandable_item_left_gap);
        }

        public void bind(String groupName, boolean isExpanded, int groupDepth) {
            ((LinearLayout.LayoutParams) chevron.getLayoutParams()).setMargins((int) leftGap * groupDepth, 0, 0, 0);
            titleView.setTypeface(null, groupDepth == 0 ? Typeface.BOLD : Typeface.NORMAL);
            titleView.setText(groupName);
            setChevronExpanded(isExpanded);
        }

        private void setChevronExpanded(boolean isExpanded) {
            chevron.setDirection(isExpanded ? ChevronState.DOWN : ChevronState.END);
        }
    }

    private class FetchDataViewHolder extends RecyclerView.ViewHolder {
        private final View progressBar;
        private final TextView titleView;
        private final int leftGap;

        public FetchDataViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.expandable_list_item_progress_bar);
            titleView = itemView.findViewById(R.id.expandable_list_item);
            leftGap = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.expandable_item_left_gap);
        }

        public void bind(FetchDataNode node) {
            ((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).setMarginStart(leftGap * node.getDepth());
            titleView.setText(node.toString());
            Control.getInstance().getAllocationHolder().getAllocationManager().registerDataListener(SubscriptionKinds.Kind.SUB_ACCOUNTS, node.getAccount(), m_dataChangedCallback);
        }
    }

    private class ItemPosition {
        ListNode node;
        int index;

        ItemPosition(ListNode node, int index) {
            this.node = node;
            this.index = index;
        }
    }


    public static abstract class ExpandableAllocationFilter extends Filter {
        protected String m_filterText;

        public boolean hasFilterText() {
            return AppLog.isNotBlank(m_filterText);
        }
    }
}
