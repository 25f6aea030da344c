package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The research section of contract details: the research the server has for the contract, shown
 * once loaded (reload).
 */
public class ResearchSection extends ContractDetailsPanel {
    public static final PersistentAccess SECTION_ID = PersistentAccess.RESEARCH;

    public ResearchSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(SECTION_ID.id(), container, host, contractInfo, R.layout.fund_description, SECTION_ID.expandedState());
    }

    /** The research arrived: the section shows it, then runs onDone. */
    public void reload(Runnable onDone) {
        activate();
        if (onDone != null) {
            onDone.run();
        }
    }
}
