package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.OrderRecord;
import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.webdrv.WebAppProcessor;
import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import utils.AppLog;

import contract.ContractInfo2;

/**
 * A panel of a contract's details: the details that a ContractDetailsConfig names, one label and
 * value row each, with values from the contract's record (update); in a screen of its own (order
 * entry) or as a section of the contract details screen. A section without a config hosts the
 * content of a web app (performance, fund description, ...) in its web view wrapper, shown once
 * the section is activated.
 */
public class ContractDetailsPanel extends RegularPortfolioAdapter {

    /** How the rows of a config are laid out: label and value side by side. */
    public enum LayoutType {
        VALUE_TYPE
    }

    private ContractDetailsConfig m_config;
    private TextView[] m_values;
    private boolean m_activated;
    private PerformanceDetailsWebViewWrapper m_webViewWrapper;

    public ContractDetailsPanel(Activity activity, ViewGroup container, ContractDetailsConfig config, LayoutType layoutType) {
        super(config.name(), container);
        addRows(container, config);
    }

    protected ContractDetailsPanel(PersistentAccess section, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, ContractDetailsConfig config) {
        super(section.id(), container, host, contractInfo, R.layout.contract_details_panel, section.expandedState());
        addRows((ViewGroup) getContentView(), config);
    }

    /** A section of its own id and title listing the config's details (a bond's). */
    protected ContractDetailsPanel(String id, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, ContractDetailsConfig config, String title) {
        super(id, container, host, contractInfo, R.layout.contract_details_panel, PersistentAccess.BONDS.expandedState(), title);
        addRows((ViewGroup) getContentView(), config);
    }

    public ContractDetailsPanel(String id, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, int layoutId, boolean expanded) {
        super(id, container, host, contractInfo, layoutId, expanded);
        setTableVisible(false);
    }

    public ContractDetailsPanel(String id, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, int layoutId, String title) {
        super(id, container, host, contractInfo, layoutId, false, title);
        setTableVisible(false);
    }

    private void addRows(ViewGroup container, ContractDetailsConfig config) {
        m_config = config;
        int[] labels = config.labels();
        m_values = new TextView[labels.length];
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i = 0; i < labels.length; i++) {
            View row = inflater.inflate(R.layout.contract_details_panel_row, container, false);
            ((TextView) row.findViewById(R.id.label)).setText(labels[i]);
            m_values[i] = row.findViewById(R.id.value);
            container.addView(row);
        }
    }

    /** Shows the record's values of the config's details. */
    public void update(OrderRecord record) {
        if (m_values != null && record != null) {
            int[] columns = m_config.columns();
            for (int i = 0; i < columns.length; i++) {
                m_values[i].setText(AppLog.notNull(record.getFieldText(columns[i])));
            }
        }
    }

    @Override
    public void onMarketDataChanged(OrderRecord record) {
        update(record);
    }

    @Override
    protected View createSectionView(String title) {
        return createHeader(title);
    }

    /** The section's view with its header; subclasses add to the header's extras. */
    protected View createHeader(String title) {
        return super.createSectionView(title);
    }

    @Override
    protected void bindData(Object data) {
        updateData(data);
    }

    /** The data of the section's web app arrived. */
    protected void updateData(Object data) {
    }

    /** The kind of web app the section hosts. */
    protected WebAppProcessor.WebappType sectionWebappType() {
        return WebAppProcessor.WebappType.IServerWebapp;
    }

    /** The holder of the section's web app, made at the first use. */
    public PerformanceDetailsWebViewWrapper webViewWrapper() {
        if (m_webViewWrapper == null) {
            m_webViewWrapper = new PerformanceDetailsWebViewWrapper(getContentView(), getHost().activity(), sectionWebappType());
        }
        return m_webViewWrapper;
    }

    /** The section's web app may load: the section is shown. */
    public void activate() {
        m_activated = true;
        setTableVisible(true);
    }

    /** The header shows the section's current state again. */
    public void refreshHeader() {
    }

    public boolean isActivated() {
        return m_activated;
    }

    @Override
    public void destroy() {
        if (m_webViewWrapper != null) {
            m_webViewWrapper.destroy();
        }
        super.destroy();
    }
}
