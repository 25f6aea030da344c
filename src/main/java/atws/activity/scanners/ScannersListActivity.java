/*
 * Lists the scanners held in the table of the scanners list model by name, and opens
 * ScannerActivity for the scanner tapped. showRows copies the table's rows into m_shown and puts
 * one name per row into the adapter, keeping both in the same order. bindTable hands showRows to
 * the table as its view, and unbindTable detaches it.
 */
package atws.activity.scanners;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.scanners.ScannersListModel;
import chart.ChartLegend;

/**
 * The scanners the user may run (the server's, and the cloud's when those are on); one tapped opens with its
 * results.
 */
public class ScannersListActivity extends BaseActivity implements PortfolioViewportHost {
    private ArrayAdapter<String> m_adapter;
    /**
     * Holds the rows in adapter order, so a tapped position maps back to its ChartLegend.
     */
    private final List<ChartLegend> m_shown = new ArrayList<>();

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.SCANNERS);
        ListView list = (ListView) findViewById(R.id.list_view);
        m_adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(m_adapter);
        list.setEmptyView(findViewById(R.id.list_empty));
        // The position indexes m_shown directly, which holds because showRows adds exactly one
        // adapter entry for each entry of m_shown.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(ScannerActivity.createIntent(this, m_shown.get(position))));
    }

    @Override
    protected ScannersListController getSubscription() {
        ScannersListController controller = (ScannersListController) locateSubscription(SubscriptionKeys.SCANNERS_LIST);
        // With no controller registered under the key, a new model and controller are built, and
        // the model gets the controller as its listener so its changes reach it.
        if (controller == null) {
            ScannersListModel model = new ScannersListModel();
            controller = new ScannersListController(model, SubscriptionKeys.SCANNERS_LIST);
            model.setListener(controller);
        }
        return controller;
    }

    void bindTable() {
        getSubscription().getModel().getTable().setView(this::showRows);
        // Draws the rows the table already has, without waiting for the next change.
        showRows();
    }

    void unbindTable() {
        getSubscription().getModel().getTable().setView(null);
    }

    private void showRows() {
        // Both lists are cleared and refilled together, so they keep the same length; an empty
        // table leaves the list empty, and the list_empty view shows.
        m_shown.clear();
        m_shown.addAll(getSubscription().getModel().getTable().rows());
        m_adapter.clear();
        for (ChartLegend scanner : m_shown) {
            m_adapter.add(scanner.getName());
        }
    }
}
