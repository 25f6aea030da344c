/*
 * Lets the user pick a writable watchlist page for a set of contracts. setResults fills the list
 * with page names, keeping m_pages index-aligned with the adapter rows. A tap runs addTo on the
 * matching page, which adds each contract that is not already there and that the page allows.
 * Until setResults is called, m_results is empty, so a tap only reports that nothing could be
 * added.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import atws.app.R;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.resources.ResourceStrings;

import search.result.SearchResultItem;

/**
 * Adds contracts to a watchlist: lists the user's pages that take rows; a tap adds the contracts to
 * that page, stores the pages and reports it (onMessage), or reports that none could be added
 * (onMessageWithAction). No contracts to add is reported as a message instead.
 */
public abstract class SearchResultsDialog extends AlertDialog {
    private final ArrayAdapter<String> m_adapter;
    /**
     * Parallel to the adapter's strings: row n of the list is m_pages.get(n), so the two are
     * always cleared and filled together.
     */
    private final List<QuotePage> m_pages = new ArrayList<QuotePage>();
    private List<SearchResultItem> m_results = new ArrayList<SearchResultItem>();

    protected SearchResultsDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        m_adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        final ListView list = new ListView(activity);
        list.setAdapter(m_adapter);
        // The tapped position indexes m_pages directly and is also passed on as the action of the
        // failure report.
        list.setOnItemClickListener((parent, view, position, id) -> addTo(m_pages.get(position), position));
        setView(list);
        setTitle(ResourceStrings.getString(R.string.CD_ADD_TO_WATCHLIST));
        setButton(BUTTON_NEGATIVE, ResourceStrings.getString(R.string.CLOSE), (OnClickListener) null);
        setCancelable(true);
    }

    public void setResults(List<SearchResultItem> results) {
        m_adapter.clear();
        m_pages.clear();
        // Null or empty input leaves both lists cleared, reports NO_RESULTS and closes the dialog;
        // m_results keeps its previous contents.
        if (results == null || results.isEmpty()) {
            onMessage(ResourceStrings.getString(R.string.NO_RESULTS));
            dismiss();
            return;
        }
        // A copy, so later changes to the caller's list do not alter what a tap adds.
        m_results = new ArrayList<SearchResultItem>(results);
        for (QuotePage page : TableStateManager.getInstance().quotePages()) {
            // Only watchlist pages that are not read-only are offered; if there are none, the list
            // shows no rows.
            if (page.isWatchlist() && !page.isReadOnly()) {
                m_pages.add(page);
                m_adapter.add(page.getName());
            }
        }
    }

    private void addTo(QuotePage page, int position) {
        dismiss();
        StringBuilder added = new StringBuilder();
        for (SearchResultItem item : m_results) {
            // A contract already on the page, or one the page refuses, is skipped; for three
            // results with one already present, two are added and named.
            if (!QuotesPageTracker.containsRow(page, item) && page.isRowAllowed(item)) {
                page.addRow(item);
                // Names are joined with ", ", using the symbol when present and otherwise the
                // conid, giving for example "A, B".
                added.append(added.length() > 0 ? ", " : "").append(item.getSymbol() != null ? item.getSymbol() : item.getConid());
            }
        }
        // Nothing was added: the page is unchanged, nothing is exported, and the failure carries
        // the page name and its list position.
        if (added.length() == 0) {
            onMessageWithAction(ResourceStrings.getString(R.string.CANT_ADD_INSTRUMENTS), page.getName(), position);
            return;
        }
        // Pages are stored only when at least one row was added.
        TableStateManager.export(true, null);
        onMessage(ResourceStrings.getString(R.string.ADDED_TO_PAGE, added.toString(), page.getName()));
    }

    protected abstract void onMessageWithAction(String title, String message, int action);

    protected abstract void onMessage(String message);
}
