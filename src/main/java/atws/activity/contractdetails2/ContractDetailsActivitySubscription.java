/*
 * Market-data subscription for a contract details section, keyed by the market data config id. On
 * attach it looks up its section through the host; on each refresh it pushes the current data into
 * that section and then completes the refresh. If no section is found, the host activity is
 * finished and the error is logged.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.PersistentAccess;
import utils.AppLog;
import contract.ContractInfo;

public class ContractDetailsActivitySubscription extends atws.activity.contractdetails2.StudyGroup {

    @Override
    protected void onAttach(Activity activity) {
        bindActivity((ContractDetailsHost)activity);
    }

    public ContractDetailsActivitySubscription(Activity activity) {
        super(activity, PersistentAccess.MARKET_DATA.id());
    }

    @Override
    public boolean hasContent() {
        // There is content only when data has arrived and the contract type is not the empty
        // contract.
        return getData() != null && !ContractInfo.isEmptyContract(getContractType());
    }

    @Override
    protected void bindActivity(ContractDetailsHost activity) {
        atws.activity.contractdetails2.RegularPortfolioAdapter section = findSection(activity);
        // With no section to bind, the screen cannot be shown, so the host activity is closed.
        if (section == null) {
            activity.activity().finish();
            AppLog.err("No section wrapper for section subscription, id=" + getId());
        }
        setSection(section);
    }

    @Override
    protected void refreshSubscription() {
        // The section must be bound before this runs, because the data is handed to the section
        // first and the refresh is completed only afterwards.
        getSection().bindData(getData());
        super.completeRefresh(false);
    }
}
