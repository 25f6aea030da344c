package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.OrderRecord;
import atws.app.R;
import columns.ColumnSpec;
import contract.ContractInfo;
import contract.ContractInfo2;

/**
 * A section of the contract details screen: a header (title, extras, chevron) that expands and
 * collapses the section's content when tapped, and the content, built from the section's layout.
 * The host's record updates reach it (onMarketDataChanged), as does its subscription's data
 * (bindData). The host screen keeps the expanded state by the section's id.
 */
public abstract class RegularPortfolioAdapter {
    private final String m_id;
    private final ContractDetailsHost m_host;
    private final ContractInfo2 m_contractInfo;
    private final View m_view;
    private View m_content;
    private StudyGroup m_subscription;
    private boolean m_expanded;
    private boolean m_visible = true;

    protected RegularPortfolioAdapter(String id, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, int layoutId, boolean expanded) {
        this(id, container, host, contractInfo, layoutId, expanded, null);
    }

    protected RegularPortfolioAdapter(String id, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, int layoutId, boolean expanded, String title) {
        m_id = id;
        m_host = host;
        m_contractInfo = contractInfo;
        m_view = createSectionView(title != null ? title : title(id));
        ViewGroup content = m_view.findViewById(R.id.sectionContent);
        m_content = LayoutInflater.from(container.getContext()).inflate(layoutId, content, false);
        content.addView(m_content);
        m_view.findViewById(R.id.sectionHeader).setOnClickListener(v -> toggle());
        container.addView(m_view);
        m_expanded = expanded;
        initViews();
        m_subscription = createSubscriptionHandler(host);
        host.getSubscription().addSection(this);
        applyExpanded();
    }

    /** A section that is no part of a screen's sections: it fills the view given. */
    protected RegularPortfolioAdapter(String id, View view) {
        m_id = id;
        m_host = null;
        m_contractInfo = null;
        m_view = view;
        m_content = view;
        m_expanded = true;
    }

    private static String title(String id) {
        atws.shared.persistent.PersistentAccess section = atws.shared.persistent.PersistentAccess.forId(id);
        return section != null ? section.title() : id;
    }

    /** The section's view: the header with its title, and the content's holder. */
    protected View createSectionView(String title) {
        View view = m_host.getLayoutInflater().inflate(R.layout.contract_details_section, null);
        ((TextView) view.findViewById(R.id.sectionTitle)).setText(title);
        return view;
    }

    /** The section's views exist: subclasses look up theirs. */
    protected void initViews() {
    }

    /** The handler of the section's own data; by default one that hands the host's record on. */
    protected StudyGroup createSubscriptionHandler(ContractDetailsHost host) {
        StudyGroup handler = new StudyGroup(host.activity(), m_id);
        handler.setSection(this);
        return handler;
    }

    /** The section's data arrived (from its subscription). */
    protected abstract void bindData(Object data);

    public String id() {
        return m_id;
    }

    public View getView() {
        return m_view;
    }

    public View getSectionView() {
        return m_view;
    }

    /** The section's own content (its layout's view). */
    protected View getContentView() {
        return m_content;
    }

    public ContractDetailsHost getHost() {
        return m_host;
    }

    public ContractInfo2 getContractInfo() {
        return m_contractInfo;
    }

    public StudyGroup getSectionSubscription() {
        return m_subscription;
    }

    /** The market data columns the section shows; none by default. */
    public ColumnSpec getColumns() {
        return null;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    private void toggle() {
        StateChangeListener listener = m_host.eventListener();
        boolean expand = !m_expanded;
        listener.onStateChangeStarted(m_id, this, expand);
        setExpanded(expand);
        listener.onStateChangeFinished(m_id, this, expand);
    }

    public void setExpanded(boolean expanded) {
        if (expanded != m_expanded) {
            m_expanded = expanded;
            applyExpanded();
        }
    }

    private void applyExpanded() {
        m_view.findViewById(R.id.sectionContent).setVisibility(m_expanded ? View.VISIBLE : View.GONE);
        m_view.findViewById(R.id.sectionChevron).setRotation(m_expanded ? 180 : 0);
        onVisibleChange(m_expanded);
    }

    /** The content was shown (expanded) or hidden. */
    protected void onVisibleChange(boolean visible) {
        if (visible && m_host != null) {
            updateFromRecord(m_host.record());
        }
    }

    public boolean isVisible() {
        return m_visible;
    }

    /** Shows or hides the whole section. */
    public void setVisible(boolean visible) {
        m_visible = visible;
        m_view.setVisibility(visible ? View.VISIBLE : View.GONE);
        onEnabledChange(visible);
    }

    protected void onEnabledChange(boolean enabled) {
    }

    /** Shows the section once it has data to show, or hides it. */
    public void setTableVisible(boolean visible) {
        m_view.setVisibility(visible && m_visible ? View.VISIBLE : View.GONE);
    }

    /** The height to bring into view when the section expands: its content's. */
    public int scrollHeight() {
        return m_content.getHeight();
    }

    public void updateFromRecord(OrderRecord record) {
        if (record != null) {
            onMarketDataChanged(record);
        }
    }

    public void onMarketDataChanged(OrderRecord record) {
    }

    public void onSecTypeChanged(ContractInfo type) {
        onTypeChanged(type);
    }

    protected void onTypeChanged(ContractInfo type) {
        if (m_subscription != null) {
            m_subscription.setContractType(type);
        }
    }

    public void saveState(Bundle state) {
        state.putBoolean("atws.cd.section." + m_id, m_expanded);
    }

    public void restoreState(Bundle state) {
        if (state != null && state.containsKey("atws.cd.section." + m_id)) {
            setExpanded(state.getBoolean("atws.cd.section." + m_id));
        }
    }

    /** The section leaves its screen: its subscription lets it go. */
    public void release() {
        if (m_subscription != null) {
            m_subscription.setActive(false);
            m_subscription.setSection(null);
        }
    }

    public void destroy() {
        release();
    }
}
