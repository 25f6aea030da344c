package atws.activity.base;

import android.app.Activity;

import java.util.List;

import search.result.SearchResultItem;

/**
 * Lists the contracts a search found: the search results dialog under the names the contract search calls.
 */
public abstract class ContractResultDialog extends SearchResultsDialog {

    protected ContractResultDialog(Activity activity) {
        super(activity);
    }

    public void setItems(List<SearchResultItem> items) {
        setResults(items);
    }

    @Override
    protected void onMessage(String message) {
        onDialogMessage(message);
    }

    @Override
    protected void onMessageWithAction(String title, String message, int action) {
        onDialogMessage(message);
    }

    protected abstract void onDialogError(String message, String searchId, int lastSelectedCategoryId);

    protected abstract void onDialogMessage(String message);
}
