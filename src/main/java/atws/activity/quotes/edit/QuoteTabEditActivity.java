/*
 * Edits the stored list of watchlist pages held by TableStateManager in place. The list shows each
 * page name plus a final add entry, and taps lead to rename, delete or add dialogs. Every accepted
 * change goes through onChanged, which rebuilds the shown names and sets a RESULT_OK result.
 * Renames are also recorded in m_renamed so that finish, only when something changed, pushes them
 * to WatchlistManager, exports the pages and saves the renamed ones in the cloud, in that order.
 */
package atws.activity.quotes.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistManager;

/**
 * Manages the watchlist tabs: a tapped tab can be renamed or removed (one tab always stays), and
 * the last entry adds a new one. The pages are stored when the screen closes.
 */
public class QuoteTabEditActivity extends BaseActivity {
    private ArrayAdapter<String> m_adapter;
    /**
     * Set by onChanged; finish stores the pages only when it is true.
     */
    private boolean m_changed;
    /**
     * Each page renamed here with its last new name, in insertion order; a page deleted later is
     * dropped from it, so finish doesn't rename it.
     */
    private final Map<QuotePage, String> m_renamed = new LinkedHashMap<>();

    public static void openTabEditPage(Activity activity) {
        activity.startActivityForResult(new Intent(activity, QuoteTabEditActivity.class), ActivityRequestCodes.EDIT_TABS);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.MANAGE_TABS);
        m_adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names());
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Positions below the page count are pages; the one past them is the add entry that
            // names() appends.
            if (position < pages().size()) {
                chooseAction(position);
            } else {
                // Adding a page goes through a fresh QuotesPageTracker; the new page appears once
                // onChanged rebuilds the names from pages().
                askName(R.string.NEW_WATCHLIST, null, name -> new QuotesPageTracker().addNamedPage(name));
            }
        });
    }

    private static List<QuotePage> pages() {
        return TableStateManager.getInstance().quotePages();
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (QuotePage page : pages()) {
            names.add(page.getName());
        }
        names.add(ResourceStrings.getString(R.string.NEW_WATCHLIST));
        return names;
    }

    private void chooseAction(final int position) {
        final QuotePage page = pages().get(position);
        List<String> actions = new ArrayList<>();
        // Read-only pages offer only Delete, so the items shift: index 0 means Rename only on a
        // writable page, which is why the handler checks isReadOnly again.
        if (!page.isReadOnly()) {
            actions.add(ResourceStrings.getString(R.string.RENAME_WATCHLIST));
        }
        actions.add(ResourceStrings.getString(R.string.DELETE));
        new AlertDialog.Builder(this).setTitle(page.getName()).setItems(actions.toArray(new String[0]), (d, which) -> {
            if (which == 0 && !page.isReadOnly()) {
                askName(R.string.RENAME_WATCHLIST, page.getName(), name -> {
                    // TableStateManager gets the old and new names before the page takes the new
                    // one, since page.getName() still gives the old name here.
                    TableStateManager.getInstance().renamed(page.getName(), name);
                    page.setName(name);
                    m_renamed.put(page, name);
                });
            } else {
                confirmRemove(position);
            }
        }).show();
    }

    /** Asks for a page name no other page has; the action gets it. */
    private void askName(int title, final String current, final java.util.function.Consumer<String> action) {
        ConfigItemsHelper.createInputDialog(this, 0, ResourceStrings.getString(title), current, null, text -> {
            String name = text.trim();
            // Keeping the current name in any letter case passes; otherwise the tracker must
            // report the name free. For a new page current is null, so equalsIgnoreCase is false
            // and the check always applies. Returning false skips the action and onChanged.
            if (!name.equalsIgnoreCase(current) && !new QuotesPageTracker().isNameAvailable(name)) {
                ViewUtils.showToast(ResourceStrings.getString(R.string.PAGE_NAME_ALREADY_USED));
                return false;
            }
            action.accept(name);
            onChanged();
            return true;
        }).getDialog().show();
    }

    private void confirmRemove(final int position) {
        // With one page left, deletion is refused silently, so at least one tab always stays.
        if (pages().size() < 2) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(pages().get(position).getName())
                .setPositiveButton(R.string.DELETE, (d, w) -> {
                    // List.remove returns the removed page, so any pending rename of it is dropped
                    // in the same step.
                    m_renamed.remove(pages().remove(position));
                    // Resetting to the first page keeps the current index inside the shortened
                    // list, e.g. index 2 after three pages became two.
                    TableStateManager.getInstance().setCurrentIndex(0);
                    onChanged();
                })
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }

    private void onChanged() {
        m_changed = true;
        m_adapter.clear();
        m_adapter.addAll(names());
        // An empty result intent with RESULT_OK tells the caller the pages changed.
        setResult(RESULT_OK, new Intent());
    }

    @Override
    public void finish() {
        if (m_changed) {
            // the renamed watchlists: renamed in the storage, the other changes stored, then saved in the cloud (whose answer
            // reloads the stored pages)
            m_renamed.forEach((page, name) -> WatchlistManager.renameWatchlist(page.getPageId(), name));
            TableStateManager.export(true, null);
            m_renamed.keySet().forEach(TableStateManager::saveInCloud);
        }
        super.finish();
    }
}
