package atws.ui.table;

import android.widget.ListAdapter;
import android.widget.ListView;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.TableAdapterBase;

/**
 * A screen whose content is a table shown in a ListView; its subscription binds the table when
 * data can flow and unbinds it when the screen goes away.
 */
public abstract class TableListActivity<T extends BaseSubscription<?>> extends BaseActivity<T> {

    protected abstract TableAdapterBase adapter();

    protected int listId() {
        return android.R.id.list;
    }

    public ListView getList() {
        return (ListView) findViewById(listId());
    }

    public void bindTable() {
        bindTable(getList(), adapter());
    }

    public void bindTable(ListView listView, TableAdapterBase adapter) {
        if (listView != null && adapter instanceof ListAdapter) {
            listView.setAdapter((ListAdapter) adapter);
        } else if (adapter != null) {
            adapter.rebind();
        }
    }

    public void unbindTable(TableAdapterBase adapter) {
        unbindTable();
    }

    public void unbindTable() {
        ListView list = getList();
        if (list != null) {
            list.setAdapter(null);
        }
    }
}
