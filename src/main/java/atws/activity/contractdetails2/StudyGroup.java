package atws.activity.contractdetails2;

import android.app.Activity;

import contract.ContractInfo;

/**
 * The data handler of a contract details section, by the section's id: it is told the data (the
 * contract's record, or what a section's own request brought) and, while active, hands it to its
 * section (refresh).
 */
public class StudyGroup {
    private final String m_id;
    private RegularPortfolioAdapter m_section;
    private Object m_data;
    private ContractInfo m_contractType;
    private boolean m_active;

    public StudyGroup(Activity activity, String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    /** The screen (re)attached: the handler finds its section on it. */
    protected void onAttach(Activity activity) {
        bindActivity((ContractDetailsHost) activity);
    }

    protected void bindActivity(ContractDetailsHost host) {
        setSection(findSection(host));
    }

    protected RegularPortfolioAdapter findSection(ContractDetailsHost host) {
        return host.getSubscription().section(m_id);
    }

    public RegularPortfolioAdapter getSection() {
        return m_section;
    }

    public void setSection(RegularPortfolioAdapter section) {
        m_section = section;
    }

    public Object getData() {
        return m_data;
    }

    public ContractInfo getContractType() {
        return m_contractType;
    }

    public void setContractType(ContractInfo type) {
        m_contractType = type;
    }

    public boolean isActive() {
        return m_active;
    }

    public void setActive(boolean active) {
        m_active = active;
    }

    public boolean hasContent() {
        return m_data != null;
    }

    /** New data: the section gets it when the handler is active and has a section. */
    public void setData(Object data) {
        m_data = data;
        if (m_active && m_section != null && hasContent()) {
            refreshSubscription();
        }
    }

    protected void refreshSubscription() {
        m_section.bindData(m_data);
        completeRefresh(false);
    }

    /** The section shows the data; with failed, the data could not be had. */
    protected void completeRefresh(boolean failed) {
    }
}
