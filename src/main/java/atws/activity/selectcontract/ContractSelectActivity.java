package atws.activity.selectcontract;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import atws.app.R;
import atws.shared.activity.contracts.ContractSearch;
import atws.shared.activity.selection.ContractSelection;

/**
 * The choice of a contract of the derivative variant picked in the search (a future's expiries, an
 * option's strikes): the list of them (ContractSelectListAdapter), reloaded when they arrive; a tap
 * picks one (with quick add, the plus adds it to the others picked).
 */
public class ContractSelectActivity extends AbstractContractSelectActivity implements ContractSelectListAdapter.ContractSelectListener {
    private ContractSelectListAdapter m_adapter;
    private RecyclerView m_list;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.contract_select);
        m_list = findViewById(R.id.contract_select_list);
        m_list.setLayoutManager(new LinearLayoutManager(this));
        m_adapter = new ContractSelectListAdapter(this, this, getIntent().getBooleanExtra("atws.selectcontract.quick_add_to_watchlist", false), false);
        m_list.setAdapter(m_adapter);
        reload();
    }

    private ContractSelection selection() {
        return ((ContractSelectPresenter) getSubscription()).getContractSelection();
    }

    public void reload() {
        m_adapter.setContracts(selection().getDerivatives());
    }

    @Override
    public void onContractSelected(ContractSearch.ContractDetails contract) {
        choose(contract, false);
    }

    @Override
    public void onContractPlusClicked(ContractSearch.ContractDetails contract) {
        choose(contract, true);
    }

    @Override
    public void onSelectClicked() {
        choose(m_adapter.getSelectedContract(), false);
    }

    private void choose(ContractSearch.ContractDetails contract, boolean add) {
        if (contract != null) {
            selection().select(contract.getResult(), contract.getDetail(), add);
            if (!add) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    void makeSnackbar(String message) {
        Snackbar.make(m_list, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void setTypeAheadLoading(boolean isLoading) {
    }
}
