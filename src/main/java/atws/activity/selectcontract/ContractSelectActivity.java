package atws.activity.selectcontract;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import atws.app.R;
import contract.Contract;

/**
 * Selection of a derivative of the chosen contract (when web selection is off): shows what the
 * presenter's selection holds and is reloaded when it changes.
 */
public class ContractSelectActivity extends AbstractContractSelectActivity {
    private TextView m_title;
    private TextView m_text;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.message_screen);
        m_title = (TextView) findViewById(R.id.message_title);
        m_text = (TextView) findViewById(R.id.message_text);
        reload();
    }

    public void reload() {
        ContractSelectPresenter presenter = (ContractSelectPresenter) getSubscription();
        Contract contract = presenter.getContractSelection().getContract();
        m_title.setText(presenter.getContractSelection().getSymbol());
        m_text.setText(contract == null ? "" : contract.getSymbol() + " " + contract.getExchange());
    }

    @Override
    void makeSnackbar(String message) {
        Snackbar.make(m_title, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void setTypeAheadLoading(boolean isLoading) {
    }
}
