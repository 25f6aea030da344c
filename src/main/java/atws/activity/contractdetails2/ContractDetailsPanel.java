package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.OrderRecord;
import atws.app.R;
import utils.AppLog;

import contract.ContractInfo2;

/**
 * A panel of a contract's details. In a screen of its own (order entry) it lists the details that
 * a ContractDetailsConfig names, one label and value row each, with values from the contract's
 * record (update). As a section of the contract details screen it hosts the content of a web app
 * (performance, fund description, ...), which it shows once activated.
 */
public class ContractDetailsPanel extends RegularPortfolioAdapter {

    /** How the rows of a config are laid out: label and value side by side. */
    public enum LayoutType {
        VALUE_TYPE
    }

    private final ContractDetailsConfig m_config;
    private final TextView[] m_values;
    private boolean m_activated;

    public ContractDetailsPanel(Activity activity, ViewGroup container, ContractDetailsConfig config, LayoutType layoutType) {
        super(config.name(), container);
        m_config = config;
        int[] labels = config.labels();
        m_values = new TextView[labels.length];
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < labels.length; i++) {
            View row = inflater.inflate(R.layout.contract_details_panel_row, container, false);
            ((TextView) row.findViewById(R.id.label)).setText(labels[i]);
            m_values[i] = row.findViewById(R.id.value);
            container.addView(row);
        }
    }

    public ContractDetailsPanel(String id, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, int layoutId, boolean expanded) {
        super(id, container, host, contractInfo, layoutId, expanded);
        m_config = null;
        m_values = null;
    }

    public ContractDetailsPanel(String id, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, int layoutId, String title) {
        super(id, container, host, contractInfo, layoutId, false, title);
        m_config = null;
        m_values = null;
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

    /** The section's web app may load: the section is shown. */
    public void activate() {
        m_activated = true;
        setTableVisible(true);
    }

    public boolean isActivated() {
        return m_activated;
    }
}
