package atws.activity.scanners;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.scanners.ScannerQuotesHost;
import atws.shared.activity.scanners.ScannerQuotesModel;
import atws.shared.activity.scanners.ScannerQuotesSource;
import chart.ChartLegend;
import utils.AppLog;

/**
 * The results of a market scanner: the contracts it found, with their quotes.
 */
public class ScannerActivity extends BaseActivity implements ScannerQuotesHost {
    private static final String ID = "atws.scanner.id";
    private static final String NAME = "atws.scanner.name";
    private static final String PARAMS = "atws.scanner.params";
    private ListView m_list;
    private ScannerQuotesView m_table;

    public static Intent createIntent(Context context, ChartLegend scanner) {
        return new Intent(context, ScannerActivity.class).putExtra(ID, scanner.getId()).putExtra(NAME, scanner.getName())
                .putExtra(PARAMS, scanner.getParams());
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        String name = getIntent().getStringExtra(NAME);
        ((TextView) findViewById(R.id.list_title)).setText(AppLog.isNotEmpty(name) ? name : getString(R.string.SCANNERS));
        m_list = (ListView) findViewById(R.id.list_view);
        m_list.setEmptyView(findViewById(R.id.list_empty));
        m_list.setOnItemClickListener((parent, view, position, id) -> {
            m_table.getLogic().selectItem(position, m_table.getRows());
            m_table.refreshTable();
        });
    }

    /** The controller of this scanner's results (a new one for another scanner). */
    @Override
    protected ScannerQuotesController getSubscription() {
        ScannerQuotesController controller = (ScannerQuotesController) locateSubscription(SubscriptionKeys.SCANNER_QUOTES);
        String id = getIntent().getStringExtra(ID);
        if (controller == null || !AppLog.areEqual(id, controller.getModel().scanner().getId())) {
            ChartLegend scanner;
            try {
                String params = getIntent().getStringExtra(PARAMS);
                scanner = new ChartLegend(id, getIntent().getStringExtra(NAME), new JSONObject(AppLog.isEmpty(params) ? "{}" : params));
            } catch (JSONException e) {
                scanner = new ChartLegend(id, getIntent().getStringExtra(NAME), null);
            }
            ScannerQuotesModel model = new ScannerQuotesModel(scanner);
            controller = new ScannerQuotesController(model, SubscriptionKeys.SCANNER_QUOTES);
            model.setSource(controller);
        }
        return controller;
    }

    @Override
    public ScannerQuotesSource getQuotesSource() {
        return getSubscription();
    }

    void bindTable() {
        ScannerQuotesModel model = getSubscription().getModel();
        m_table = new ScannerQuotesView(this, model, this);
        m_list.setAdapter(m_table);
        model.setView(m_table::refreshTable);
    }

    void unbindTable() {
        getSubscription().getModel().setView(null);
    }

    /** The scanner failed: its reasons show instead of results. */
    void requestFail(String[] reasons) {
        runOnUiThread(() -> ((TextView) findViewById(R.id.list_empty)).setText(String.join("\n", reasons)));
    }

    /** Ran again: the kept selection is restored when the new results come. */
    void resubscribed() {
        if (m_table != null) {
            m_table.resetSelection();
        }
    }
}
