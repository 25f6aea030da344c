package atws.activity.columnchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ActivityRequestCodes;

/**
 * Lets the user choose which of a table's offered columns it shows; on leaving, the choice is
 * applied to the table's columns model and the caller is told.
 */
public class WebAppColumnsChooserActivity extends BaseActivity {
    private static ColumnsModel<?> s_model;
    private ListView m_list;
    private final List<String> m_keys = new ArrayList<>();

    public static void startActivityForResult(Activity activity, ColumnsModel<?> model) {
        if (activity == null || model == null) {
            return;
        }
        s_model = model;
        activity.startActivityForResult(new Intent(activity, WebAppColumnsChooserActivity.class), ActivityRequestCodes.EDIT_COLUMNS);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.MANAGE_COLUMNS);
        m_list = (ListView) findViewById(R.id.list_view);
        m_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        List<String> titles = new ArrayList<>();
        if (s_model != null) {
            for (TableColumn<?> column : s_model.getAvailableColumns()) {
                m_keys.add(column.getName());
                titles.add(column.getHeaderText());
            }
        }
        m_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        List<String> shown = s_model == null ? new ArrayList<String>() : s_model.getScrollableKeys();
        for (int i = 0; i < m_keys.size(); i++) {
            m_list.setItemChecked(i, shown.contains(m_keys.get(i)));
        }
        m_list.setOnItemClickListener((parent, view, position, id) -> apply());
    }

    private void apply() {
        if (s_model == null) {
            return;
        }
        List<String> chosen = new ArrayList<>();
        SparseBooleanArray checked = m_list.getCheckedItemPositions();
        for (int i = 0; i < m_keys.size(); i++) {
            if (checked.get(i)) {
                chosen.add(m_keys.get(i));
            }
        }
        s_model.setScrollableKeys(chosen);
        setResult(RESULT_OK);
    }
}
