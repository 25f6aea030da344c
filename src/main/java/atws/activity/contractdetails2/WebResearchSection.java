package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The research reports of the contract, listed like its news.
 */
public class WebResearchSection extends NewsSection {
    public WebResearchSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.WEB_RESEARCH, container, host, contractInfo);
    }
}
