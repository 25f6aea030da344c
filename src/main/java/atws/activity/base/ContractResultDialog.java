/*
 * Routes the watchlist dialog's two reports to abstract callbacks that subclasses implement: a
 * plain message goes to onDialogMessage, and a report that nothing was added goes to
 * onDialogError. setItems only forwards the contracts to setResults.
 */
package atws.activity.base;

import android.app.Activity;

import java.util.List;

import search.result.SearchResultItem;

/**
 * The add to watchlist dialog under the names that contract details and the contract search call.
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
        // The arguments pass on in order, so the title lands in the first parameter, the page name
        // in the second and the list position in the third.
        onDialogError(title, message, action);
    }

    protected abstract void onDialogError(String message, String searchId, int lastSelectedCategoryId);

    protected abstract void onDialogMessage(String message);
}
