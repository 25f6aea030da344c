/*
 * Shows a scanner's results as a list whose rows come from a ScannerQuotesController kept under a
 * subscription key. The intent carries the scanner's id, name, JSON parameters and optionally the
 * contracts already found. getSubscription reuses the kept controller only while these match, and
 * otherwise builds a new model and controller. bindTable attaches a ScannerQuotesView so model
 * updates redraw it, and unbindTable detaches it. Subclasses change tap handling and the key
 * through viewerOnly and quotesKey.
 */
package atws.activity.scanners;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.scanners.ScannerQuotesHost;
import atws.shared.activity.scanners.ScannerQuotesModel;
import atws.shared.activity.scanners.ScannerQuotesSource;
import chart.ChartLegend;
import model.ActivityModel;
import utils.AppLog;

/**
 * The results of a market scanner: the contracts it found, with their quotes.
 */
public class ScannerActivity extends BaseActivity implements ScannerQuotesHost {
    private static final String ID = "atws.scanner.id";
    private static final String NAME = "atws.scanner.name";
    private static final String PARAMS = "atws.scanner.params";
    private static final String FOUND = "atws.scanner.found";
    private ListView m_list;
    private ScannerQuotesView m_table;

    /**
     * Intent for a scanner that runs from its parameters: there is no FOUND extra, so the model
     * gets null results.
     */
    public static Intent createIntent(Context context, ChartLegend scanner) {
        return new Intent(context, ScannerActivity.class).putExtra(ID, scanner.getId()).putExtra(NAME, scanner.getName())
                .putExtra(PARAMS, scanner.getParams());
    }

    /** The results of a scanner that has already run: the contracts it found, in its order. */
    public static Intent createIntent(Context context, ChartLegend scanner, List<ActivityModel> found) {
        // Each found model is reduced to its conid-exchange string; getSubscription rebuilds
        // models from these strings.
        ArrayList<String> rows = new ArrayList<>();
        for (ActivityModel model : found) {
            rows.add(model.getConidExchange());
        }
        return createIntent(context, scanner).putStringArrayListExtra(FOUND, rows);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        String name = getIntent().getStringExtra(NAME);
        String title = AppLog.isNotEmpty(name) ? name : getString(R.string.SCANNERS);
        ((TextView) findViewById(R.id.list_title)).setText(title);
        setTitle(title);
        m_list = (ListView) findViewById(R.id.list_view);
        m_list.setEmptyView(findViewById(R.id.list_empty));
        // Viewer-only screens get no click listener; otherwise a tap selects the row in the
        // table's logic and redraws it.
        if (!viewerOnly()) {
            m_list.setOnItemClickListener((parent, view, position, id) -> {
                m_table.getLogic().selectItem(position, m_table.getRows());
                m_table.refreshTable();
            });
        }
    }

    /** A page only to look at: its rows take no taps. */
    protected boolean viewerOnly() {
        return false;
    }

    /** Where this screen's controller is kept. */
    protected SubscriptionKey quotesKey() {
        return SubscriptionKeys.SCANNER_QUOTES;
    }

    /** The controller of this scanner's results (a new one for another scanner). */
    @Override
    protected ScannerQuotesController getSubscription() {
        // The kept controller may belong to another scanner or result set, so it is checked before
        // reuse.
        ScannerQuotesController controller = (ScannerQuotesController) locateSubscription(quotesKey());
        String id = getIntent().getStringExtra(ID);
        List<String> rows = getIntent().getStringArrayListExtra(FOUND);
        List<ActivityModel> found = null;
        // Without FOUND, found stays null, which matches only a controller whose model also has
        // null results.
        if (rows != null) {
            found = new ArrayList<>();
            for (String row : rows) {
                found.add(new ActivityModel(row));
            }
        }
        // A new controller is built when none is kept, the id differs, or the found lists differ
        // under List equality, which compares elements in order.
        if (controller == null || !AppLog.areEqual(id, controller.getModel().scanner().getId())
                || !Objects.equals(found, controller.getModel().found())) {
            ChartLegend scanner;
            try {
                String params = getIntent().getStringExtra(PARAMS);
                // Empty parameters become an empty object; parameters that don't parse give a
                // scanner with null parameters.
                scanner = new ChartLegend(id, getIntent().getStringExtra(NAME), new JSONObject(AppLog.isEmpty(params) ? "{}" : params));
            } catch (JSONException e) {
                scanner = new ChartLegend(id, getIntent().getStringExtra(NAME), null);
            }
            ScannerQuotesModel model = new ScannerQuotesModel(scanner, found);
            controller = new ScannerQuotesController(model, quotesKey());
            // Model and controller refer to each other: the model's source is the controller just
            // made.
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
        // The model's view callback redraws this table; unbindTable clears it so the model no
        // longer calls into this screen.
        model.setView(m_table::refreshTable);
    }

    void unbindTable() {
        getSubscription().getModel().setView(null);
    }

    /** The scanner failed: its reasons show instead of results. */
    void requestFail(String[] reasons) {
        // Runs on the UI thread whatever thread calls it; the reasons are joined one per line into
        // the empty view's text.
        runOnUiThread(() -> ((TextView) findViewById(R.id.list_empty)).setText(String.join("\n", reasons)));
    }

    /** Ran again: the kept selection is restored when the new results come. */
    void resubscribed() {
        // With no table bound yet there is no selection to reset.
        if (m_table != null) {
            m_table.resetSelection();
        }
    }
}
