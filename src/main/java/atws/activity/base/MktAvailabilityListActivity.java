/*
 * List activity that collects symbols needing a market data availability choice into a
 * DataAvailabilityBatch and shows one dialog for all of them. The user's live or non-live choice
 * is then applied to the whole batch, which is cleared afterwards. The batch survives recreation
 * through the saved instance Bundle. The dialog is created once, and later symbols only update its
 * message.
 */
package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;

import marketdata.DataItem;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DataAvailabilityBatch;
import atws.shared.activity.base.DataAvailabilityListener;
import atws.ui.table.TableListActivity;

public abstract class MktAvailabilityListActivity<T extends BaseSubscription<?>> extends TableListActivity<T> implements DataAvailabilityListener {

    private DataAvailabilityBatch m_dataAvailabilityStorage;
    private androidx.appcompat.app.AlertDialog m_mktDataDialog;

    protected abstract void notifyDataSetChanged();

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // On recreation the batch is read back from the Bundle under the same key that
        // onSaveInstanceStateGuarded writes.
        m_dataAvailabilityStorage = savedInstanceState != null ? (DataAvailabilityBatch) savedInstanceState.getParcelable("atws.form.quotes.mktDataAvailability") : new DataAvailabilityBatch();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        outState.putParcelable("atws.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 6) {
            m_mktDataDialog = DataAvailabilityBatch.createDialog(this, this);
            return m_mktDataDialog;
        }
        return super.onCreateDialog(id);
    }

    public void onShowMarketDataAvailabilityDialog(String key, DataItem dataItem) {
        m_dataAvailabilityStorage.addSymbol(key, dataItem);

        // The same dialog id is used here, in onCreateDialog and in clearStorage; while the dialog
        // exists, new symbols only refresh its message.
        if (m_mktDataDialog == null) {
            // dialog has not been created yet
            showDialog(6);
        } else {
            m_mktDataDialog.setMessage(m_dataAvailabilityStorage.getSymbolsMessage());
        }
    }

    @Override
    public void onDataAvailabilitySelected(boolean liveSelected) {
        m_dataAvailabilityStorage.applyDataAvailability(liveSelected);
        clearStorage();
    }

    @Override
    public void clearStorage() {
        m_dataAvailabilityStorage.clear();
        // Clearing the field and removing the dialog makes the next symbol build a new dialog
        // instead of reusing the old one.
        m_mktDataDialog = null;
        removeDialog(6);
        notifyDataSetChanged();
    }

    @Override
    public String getMdDialogMessage() {
        return m_dataAvailabilityStorage.getSymbolsMessage().toString();
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }
}
