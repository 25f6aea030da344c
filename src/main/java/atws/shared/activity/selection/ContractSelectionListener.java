/*
 * Callbacks through which the contract selection reports: a search's results or error keyed by its
 * text, quick add mode changes, one or several chosen contracts, a reload once derivative
 * contracts arrive, and items for the watchlist dialog.
 */
package atws.shared.activity.selection;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import atws.shared.activity.extras.ActivityExtras;

import contract.ContractItem;
import search.result.SearchResultItem;

/**
 * Told of the results of a contract search and of the contracts chosen.
 */
public interface ContractSelectionListener {
    Activity getActivity();

    void onSearchResults(String constraint, ArrayList<ContractItem> contractItems);

    void onSearchError(String constraint, String message);

    void onQuickAddChanged(boolean state);

    void onInstrumentSelected(ActivityExtras activityExtras);

    void onInstrumentsSelected(ActivityExtras[] activityExtras);

    void onRefresh();

    void onMessage(String message);

    void onReload();

    void onDialogItems(List<SearchResultItem> items);

    void onClose();
}
