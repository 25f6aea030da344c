/*
 * Contract-details panel for the performance section. It passes the PERFORMANCE id, its saved
 * expanded state and the performance_details layout to ContractDetailsPanel, which holds all its
 * behavior.
 */
package atws.activity.performance;

import android.view.ViewGroup;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.ContractDetailsPanel;
import atws.app.R;
import atws.shared.persistent.PersistentAccess;

import contract.ContractInfo2;

public class PerformanceDetailsPanel extends ContractDetailsPanel {

    public PerformanceDetailsPanel(ViewGroup parent, ContractDetailsHost host, ContractInfo2 contractDetails) {
        super(PersistentAccess.PERFORMANCE.id(), parent, host, contractDetails, R.layout.performance_details, PersistentAccess.PERFORMANCE.expandedState());
    }
}
