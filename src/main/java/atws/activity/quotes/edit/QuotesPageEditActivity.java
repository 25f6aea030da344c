/*
 * Edits one watchlist page's row order and membership without touching the stored page. All edits
 * live in parallel lists of labels and contract ids plus, for each other page, the ids moved
 * there. The caller passes the page id or name, the row labels and the other pages with their
 * sizes. Each dialog action ends in onChanged, which redraws the list and replaces the activity
 * result with the current state, so the result last set when the screen closes is what the caller
 * receives.
 */
package atws.activity.quotes.edit;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.resources.ResourceStrings;
import search.result.SearchResultItem;

/**
 * Edits the rows of the current watchlist page: a tapped row moves up or down, is removed, or moves
 * to another page. The result holds the page's remaining rows in their new order and, per other
 * page, the rows moved there (as contract ids).
 */
public class QuotesPageEditActivity extends BaseActivity {
    /**
     * Labels shown and contract ids of the same rows; every edit changes both at the same index,
     * so they stay aligned.
     */
    private final List<String> m_symbols = new ArrayList<>();
    private final List<String> m_conids = new ArrayList<>();
    private String[] m_otherPages;
    private int[] m_otherSizes;
    /**
     * One list for each entry of m_otherPages, at the same index: the contract ids moved to that
     * page.
     */
    private List<List<String>> m_moved;
    private ArrayAdapter<String> m_adapter;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        Intent intent = getIntent();
        String idOrName = intent.getStringExtra("atws.form.quotes.id_or_name");
        QuotePage page = page(idOrName);
        ((TextView) findViewById(R.id.list_title)).setText(page != null ? page.getName() : idOrName);
        String[] symbols = intent.getStringArrayExtra("atws.form.quotes.quotesPageContent");
        // Labels pair with the page's stored rows by index, and the loop stops at the shorter of
        // the two: 5 labels and 3 rows show 3 rows. A missing page or label array leaves the list
        // empty.
        for (int i = 0; symbols != null && page != null && i < symbols.length && i < page.getRows().size(); i++) {
            SearchResultItem row = page.getRows().get(i);
            m_symbols.add(symbols[i]);
            m_conids.add(row.getConid());
        }
        m_otherPages = intent.getStringArrayExtra("atws.form.quotes.quotesOtherPageList");
        m_otherSizes = intent.getIntArrayExtra("atws.form.quotes.quotesOtherPageListSize");
        m_moved = new ArrayList<>();
        for (int i = 0; m_otherPages != null && i < m_otherPages.length; i++) {
            m_moved.add(new ArrayList<String>());
        }
        m_adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, m_symbols);
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener((parent, view, position, id) -> chooseAction(position));
    }

    /** The page of the id (or, without one, the name) the quotes screen gave. */
    private static QuotePage page(String idOrName) {
        for (QuotePage page : TableStateManager.getInstance().quotePages()) {
            if (idOrName != null && (idOrName.equals(page.getPageId()) || idOrName.equals(page.getName()))) {
                return page;
            }
        }
        return null;
    }

    private void chooseAction(final int position) {
        final List<String> actions = new ArrayList<>();
        actions.add(ResourceStrings.getString(R.string.MOVE_UP));
        actions.add(ResourceStrings.getString(R.string.MOVE_DOWN));
        actions.add(ResourceStrings.getString(R.string.REMOVE));
        final List<Integer> targets = new ArrayList<>();
        for (int i = 0; m_otherPages != null && i < m_otherPages.length; i++) {
            // a full page takes no more rows
            if (m_otherSizes == null || i >= m_otherSizes.length || m_otherSizes[i] + m_moved.get(i).size() < QuotePage.MAX_ROWS) {
                QuotePage other = page(m_otherPages[i]);
                actions.add(ResourceStrings.getString(R.string.MOVE_TO_PAGE, other != null ? other.getName() : m_otherPages[i]));
                // targets maps dialog items after the first three to indices in m_otherPages,
                // since skipped full pages break the one-to-one order.
                targets.add(i);
            }
        }
        new AlertDialog.Builder(this).setTitle(m_symbols.get(position)).setItems(actions.toArray(new String[0]), (d, which) -> {
            // Move up on the first row or move down on the last changes nothing, but still reaches
            // onChanged.
            if (which == 0 && position > 0) {
                swap(position, position - 1);
            } else if (which == 1 && position < m_symbols.size() - 1) {
                swap(position, position + 1);
            } else if (which >= 2) {
                if (which > 2) {
                    // Items from 3 on are moves: which - 3 indexes targets, so item 4 is the
                    // second offered page. The row's id joins that page's list, then leaves this
                    // page like a plain remove.
                    m_moved.get(targets.get(which - 3)).add(m_conids.get(position));
                }
                m_symbols.remove(position);
                m_conids.remove(position);
            }
            onChanged();
        }).show();
    }

    private void swap(int a, int b) {
        // Removing and then inserting at b swaps neighbours: with a = 2 and b = 1, the row at 2
        // lands at 1 and the row that was at 1 shifts to 2.
        m_symbols.add(b, m_symbols.remove(a));
        m_conids.add(b, m_conids.remove(a));
    }

    private void onChanged() {
        m_adapter.notifyDataSetChanged();
        Intent data = new Intent();
        // Only contract ids are returned, in the new order; removed and moved rows are absent.
        data.putExtra("atws.form.quotes.quotesPageContentModified", m_conids.toArray(new String[0]));
        if (m_otherPages != null) {
            Object[] values = new Object[m_otherPages.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = m_moved.get(i).toArray(new String[0]);
            }
            data.putExtra("atws.form.quotes.quotesOtherPageList", m_otherPages);
            // values is an Object array whose elements are String arrays, passed as one
            // Serializable and parallel to the page list put just before.
            data.putExtra("atws.form.quotes.quotesOtherPageListValues", (java.io.Serializable) values);
        }
        setResult(RESULT_OK, data);
    }
}
