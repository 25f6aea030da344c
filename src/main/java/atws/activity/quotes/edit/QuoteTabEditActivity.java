package atws.activity.quotes.edit;

import android.app.Activity;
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
import atws.shared.util.ActivityRequestCodes;

/**
 * Manages the watchlist tabs: a tapped tab can be removed (one tab always stays).
 */
public class QuoteTabEditActivity extends BaseActivity {
    private ArrayAdapter<String> m_adapter;
    private boolean m_changed;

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
        list.setOnItemClickListener((parent, view, position, id) -> confirmRemove(position));
    }

    private static List<QuotePage> pages() {
        return TableStateManager.getInstance().quotePages();
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (QuotePage page : pages()) {
            names.add(page.getName());
        }
        return names;
    }

    private void confirmRemove(final int position) {
        if (pages().size() < 2) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(pages().get(position).getName())
                .setPositiveButton(R.string.DELETE, (d, w) -> {
                    pages().remove(position);
                    TableStateManager.getInstance().setCurrentIndex(0);
                    m_changed = true;
                    m_adapter.clear();
                    m_adapter.addAll(names());
                    setResult(RESULT_OK);
                })
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }

    @Override
    public void finish() {
        if (m_changed) {
            TableStateManager.export(true, null);
        }
        super.finish();
    }
}
