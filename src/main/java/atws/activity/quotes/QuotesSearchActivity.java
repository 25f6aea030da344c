/*
 * Shows the contracts handed in by the caller as a tappable list and returns the tapped one. The
 * intent's parcelable array fills m_items and a list of labels in the same order, so a list
 * position indexes both. The click handler puts that position's extras in the result and finishes.
 */
package atws.activity.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.extras.ActivityExtras;
import search.result.SearchResultItem;

/**
 * Lists the watchlist rows that matched a ticker search; the one tapped is returned to the caller.
 */
public class QuotesSearchActivity extends BaseActivity {
    /**
     * Parallel to the labels list: index i here is row i of the ListView.
     */
    private final List<ActivityExtras> m_items = new ArrayList<>();

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        ((TextView) findViewById(R.id.list_title)).setText(getIntent().getStringExtra("atws.quotes.pageName"));
        Parcelable[] extras = getIntent().getParcelableArrayExtra("atws.quotes.contracts");
        List<String> labels = new ArrayList<>();
        if (extras != null) {
            for (Parcelable p : extras) {
                // Each parcelable is cast to ActivityExtras; any other type would throw
                // ClassCastException here.
                ActivityExtras extra = (ActivityExtras) p;
                m_items.add(extra);
                SearchResultItem item = extra.getSearchItem();
                // The label is the symbol, two spaces, then the description, or empty after the
                // symbol when there is none. An item without search data still adds an empty
                // label, so indices stay aligned with m_items.
                labels.add(item == null ? "" : item.getSymbol() + "  " + (item.getDescription() == null ? "" : item.getDescription()));
            }
        }
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            // The position indexes m_items directly, which holds because labels and items were
            // filled together.
            result.putExtra("atws.contractdetails.data", m_items.get(position));
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
