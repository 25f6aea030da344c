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
    private ContractSearch.ContractDetails m_picked;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.contract_select);
        m_list = findViewById(R.id.contract_select_list);
        m_list.setLayoutManager(new LinearLayoutManager(this));
        m_adapter = new ContractSelectListAdapter(this, this, getIntent().getBooleanExtra("atws.selectcontract.quick_add_to_watchlist", false), false);
        m_list.setAdapter(m_adapter);
    }

    /** The list as the selection has it now: an answer that came while no chooser was bound is not lost. */
    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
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

    /**
     * The pick goes to the selection while the chooser shows: its exit finishes the chooser, which
     * returns OK (ContractSelectPresenter's ExitTask); once the chooser is gone, a single pick goes
     * to the selection again, for the search screen, which exits with it when it is bound again.
     */
    private void choose(ContractSearch.ContractDetails contract, boolean add) {
        if (contract != null) {
            m_picked = add ? null : contract;
            selection().select(contract.getResult(), contract.getDetail(), add);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final ContractSearch.ContractDetails picked = m_picked;
        if (isFinishing() && picked != null) {
            ((ContractSelectPresenter) getSubscription()).postToActivity(() -> selection().select(picked.getResult(), picked.getDetail(), false));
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
