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
 * Lists the results of a search; an empty result is reported as a message instead.
 */
public abstract class SearchResultsDialog extends AlertDialog {
    private final ArrayAdapter<String> m_adapter;

    protected SearchResultsDialog(Activity activity) {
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

    public void setResults(List<SearchResultItem> results) {
        m_adapter.clear();
        if (results == null || results.isEmpty()) {
            onMessage(ResourceStrings.getString(R.string.NO_RESULTS));
            dismiss();
            return;
        }
        for (SearchResultItem item : results) {
            m_adapter.add(describe(item));
        }
    }

    private static String describe(SearchResultItem item) {
        final StringBuilder sb = new StringBuilder();
        if (item.getSymbol() != null) {
            sb.append(item.getSymbol());
        }
        final String name = item.getCompanyName() != null ? item.getCompanyName() : item.getName();
        if (name != null) {
            sb.append(sb.length() > 0 ? " - " : "").append(name);
        }
        return sb.length() > 0 ? sb.toString() : String.valueOf(item.getConid());
    }

    protected abstract void onMessageWithAction(String title, String message, int action);

    protected abstract void onMessage(String message);
}
