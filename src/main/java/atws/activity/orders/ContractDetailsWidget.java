/*
 * An expandable panel that holds a contract details panel set up for order editing. The inner
 * panel is built into the content container when the widget is constructed. Callers push an order
 * record into it with setDetailsData. getContractDetailsType reports the columns tied to that same
 * order-edit configuration.
 */
package atws.activity.orders;

import android.app.Activity;
import android.view.View;

import atws.activity.contractdetails2.ContractDetailsConfig;
import atws.activity.contractdetails2.ContractDetailsPanel;
import atws.shared.ui.ExpandablePanel;

import columns.ColumnSpec;

import app.control.OrderRecord;

public class ContractDetailsWidget extends ExpandablePanel {
    private ContractDetailsPanel contractDetailsPanel;

    public ContractDetailsWidget(Activity activity, View aRootView, int anId, int aNameId, String anOrientationSetting, boolean debugMode) {
        super(aRootView, anId, aNameId, anOrientationSetting, debugMode);
        // Built with the same ORDER_EDIT configuration that getContractDetailsType reports, so the
        // columns shown and the columns reported match.
        contractDetailsPanel = new ContractDetailsPanel(activity, contentContainer(), ContractDetailsConfig.ORDER_EDIT, ContractDetailsPanel.LayoutType.VALUE_TYPE);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The layout is refreshed only after the base panel has finished its own init.
        updateLayout();
    }

    public void setDetailsData(OrderRecord dataToSet) {
        // The update is skipped while the inner panel reference is null.
        if (contractDetailsPanel != null) {
            contractDetailsPanel.update(dataToSet);
        }
    }

    public ColumnSpec getContractDetailsType() {
        return ContractDetailsConfig.columnSpec(ContractDetailsConfig.ORDER_EDIT);
    }
}
