package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The analyst ratings section of contract details, shown once the ratings for the contract are
 * there (refresh).
 */
public class AnalystRatingsSection extends ContractDetailsPanel {
    public static final PersistentAccess SECTION_ID = PersistentAccess.ANALYST_RATINGS;

    public AnalystRatingsSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(SECTION_ID.id(), container, host, contractInfo, R.layout.fund_description, SECTION_ID.expandedState());
    }

    /** Shows the section while the host's contract has ratings to show. */
    public void refresh() {
        setTableVisible(isActivated());
    }
}
