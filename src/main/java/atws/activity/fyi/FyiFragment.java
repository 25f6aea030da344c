/*
 * Shows the notifications of the subscription's FyiModel as two-line table rows and keeps them
 * current: bindTable makes showRows the model's listener, unbindTable clears it, and updateArrived
 * also redraws. A row tap passes that notification to the model's open and shows its title and
 * text in a dialog.
 */
package atws.activity.fyi;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import atws.app.R;
import atws.shared.fyi.FyiController;
import atws.shared.fyi.FyiModel;
import atws.shared.fyi.FyiProvider;
import atws.shared.resources.ResourceStrings;
import atws.ui.table.TableListFragment;

/**
 * The page listing the notifications (unread ones marked); a tap opens one: its text is shown and it is read.
 */
public class FyiFragment extends TableListFragment<NotificationSubscription<NotificationActivity>> implements FyiProvider {
    private NotificationSubscription<NotificationActivity> m_subscription;

    @Override
    public NotificationSubscription<NotificationActivity> getSubscription() {
        // Cached after the first call: a subscription that locateSubscription finds is reused,
        // else a new one is made with this fragment's key.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
            if (m_subscription == null) {
                m_subscription = new NotificationSubscription<>(createSubscriptionKey());
            }
        }
        return m_subscription;
    }

    @Override
    public void bindTable() {
        FyiModel model = getSubscription().getFyiModel();
        model.setListener(this::showRows);
        // Draws the current items at once instead of waiting for the listener to fire.
        showRows();
    }

    @Override
    public void unbindTable() {
        getSubscription().getFyiModel().setListener(null);
    }

    private void showRows() {
        FyiModel model = getSubscription().getFyiModel();
        List<String[]> rows = new ArrayList<>();
        for (FyiController.Fyi fyi : model.items()) {
            // Unread items get a dot and a space before the title; the second line is the time,
            // two spaces, then the text.
            rows.add(new String[]{(fyi.read ? "" : "\u25CF ") + fyi.title, fyi.time + "  " + fyi.text});
        }
        // While the model's state is LOADING the empty table says it is loading, otherwise that
        // there are no notifications.
        setRows(rows, ResourceStrings.getString(model.getState() == FyiModel.State.LOADING ? R.string.LOADING : R.string.NO_NOTIFICATIONS));
    }

    @Override
    protected void onRowClick(int position) {
        // position is taken as an index into items(), the list showRows built the rows from.
        FyiController.Fyi fyi = getSubscription().getFyiModel().items().get(position);
        getSubscription().getFyiModel().open(fyi);
        new AlertDialog.Builder(getActivity()).setTitle(fyi.title).setMessage(fyi.text).setPositiveButton(R.string.OK, null).show();
    }

    @Override
    public void updateArrived(Bundle update) {
        showRows();
    }
}
