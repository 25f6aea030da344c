package atws.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

import search.result.SearchResultItem;

/**
 * Lists the contracts a search found; an empty result is reported as a message instead.
 */
public abstract class ContractResultDialog extends AlertDialog {
    private final ArrayAdapter<String> m_adapter;

    protected ContractResultDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        m_adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        final ListView list = new ListView(activity);
        list.setAdapter(m_adapter);
        setView(list);
        setTitle(ResourceStrings.getString(R.string.SEARCH_RESULTS));
        setButton(BUTTON_NEGATIVE, ResourceStrings.getString(R.string.CLOSE), (OnClickListener) null);
        setCancelable(true);
    }

    public void setItems(List<SearchResultItem> items) {
        m_adapter.clear();
        if (items == null || items.isEmpty()) {
            onDialogMessage(ResourceStrings.getString(R.string.NO_RESULTS));
            dismiss();
            return;
        }
        for (SearchResultItem item : items) {
            m_adapter.add(SearchResultsDialog.describe(item));
        }
    }

    protected abstract void onDialogError(String message, String searchId, int lastSelectedCategoryId);

    protected abstract void onDialogMessage(String message);
}
