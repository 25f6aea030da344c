package atws.activity.contractdetails2;

import android.view.ViewGroup;
import android.widget.ListView;

import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The positions in contracts related to the shown one, as a table.
 */
public class RelatedPositionsSection extends RegularPortfolioAdapter {
    private RelatedPositionsAdapter m_adapter;

    public RelatedPositionsSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.RELATED_POSITIONS.id(), container, host, contractInfo, R.layout.contract_details_list, PersistentAccess.RELATED_POSITIONS.expandedState());
    }

    @Override
    protected void initViews() {
        m_adapter = new RelatedPositionsAdapter(getHost().activity());
        ((ListView) getContentView()).setAdapter(m_adapter);
    }

    public RelatedPositionsAdapter tableModelAdapter() {
        return m_adapter;
    }

    @Override
    protected void bindData(Object data) {
    }
}
