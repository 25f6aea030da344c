/*
 * Lets the user compose a scanner from instrument and scan-type lists the server provides,
 * prefilled from a name and JSON parameters in the intent. The instruments are requested on
 * create. When they arrive they fill the spinners, choosing the entries that match the incoming
 * parameters; an error finishes the screen canceled with the message. The location spinner depends
 * on the selected instrument and is rebuilt when it changes. save validates the name, merges the
 * chosen scan type's parameters with instrument and location, and returns them both as extras and
 * as a ChartLegend task.
 */
package atws.activity.scanners;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.scanner.ScannerInstrumentsHolder;
import atws.shared.activity.scanner.ScannerResults;
import atws.shared.activity.task.TaskIntents;
import chart.ChartLegend;
import scanners.InstrumentsRequest;

/**
 * The scanner editor: a new scanner (the watchlist library's) or a scanner page's (Edit Scanner hands its name and
 * parameters as ScannerResults carries them). The user picks an instrument and its location from the instruments the
 * server offers (ScannerInstrumentsHolder), a scan type and a name; OK returns the scanner as ScannerResults carries it
 * and as the task the library runs (TaskIntents). When the instruments can't be had, it ends canceled with the error
 * (SCANNER_ERROR).
 */
public class NewScannerActivity extends BaseActivity {
    /**
     * The parameters the editor started with; they only preselect spinner entries and are never
     * written.
     */
    private JSONObject m_params;
    private Spinner m_instrument;
    private Spinner m_location;
    private Spinner m_type;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanner_edit);
        String name = getIntent().getStringExtra(ScannerResults.NAME);
        // A name in the intent means an existing scanner is edited, so the title changes.
        if (name != null) {
            setTitle(R.string.EDIT_SCANNER);
        }
        ((TextView) findViewById(R.id.scanner_name)).setText(name);
        try {
            // A missing or malformed parameter string is caught here; the editor then starts from
            // empty parameters and the first entries get chosen.
            m_params = new JSONObject(getIntent().getStringExtra(ScannerResults.PARAMS));
        } catch (JSONException | NullPointerException e) {
            m_params = new JSONObject();
        }
        m_instrument = (Spinner) findViewById(R.id.scanner_instrument);
        m_location = (Spinner) findViewById(R.id.scanner_location);
        m_type = (Spinner) findViewById(R.id.scanner_type);
        findViewById(R.id.scanner_ok).setOnClickListener(v -> save());
        // The spinners stay empty until the instruments load; OK before then fails validation,
        // because no scan type is selected.
        ScannerInstrumentsHolder.instance().requestInstruments(new InstrumentsRequest.Listener() {
            @Override
            public void onLoaded() {
                showChoices();
            }

            @Override
            public void onError(String errorMessage) {
                setResult(RESULT_CANCELED, new Intent().putExtra("SCANNER_ERROR", errorMessage));
                finish();
            }
        });
    }

    /** The instruments and scan types, the scanner's own chosen. */
    private void showChoices() {
        ScannerInstrumentsHolder holder = ScannerInstrumentsHolder.instance();
        List<String> types = new ArrayList<>();
        int chosen = 0;
        // The chosen scan type is the last one whose own params all appear with equal string
        // values in the incoming parameters; when none match, it is the first.
        for (int i = 0; i < holder.scanTypes().length(); i++) {
            JSONObject type = holder.scanTypes().optJSONObject(i);
            types.add(type.optString("name"));
            if (contains(m_params, type.optJSONObject("params"))) {
                chosen = i;
            }
        }
        show(m_type, types, chosen);
        List<String> instruments = new ArrayList<>();
        for (int i = 0; i < holder.instruments().length(); i++) {
            instruments.add(holder.instruments().optJSONObject(i).optString("type"));
        }
        // indexOf gives -1 when the incoming instrument isn't offered or is absent (read as an
        // empty string), and Math.max turns that into the first entry.
        show(m_instrument, instruments, Math.max(0, instruments.indexOf(m_params.optString("instrument"))));
        showLocations();
        // Changing the instrument rebuilds the locations, which come from that instrument's own
        // entry.
        m_instrument.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showLocations();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** The locations of the chosen instrument, the scanner's own chosen. */
    private void showLocations() {
        // Reads the instruments array at the spinner's position, which holds because showChoices
        // built the spinner in that array's order.
        JSONArray locations = ScannerInstrumentsHolder.instance().instruments()
                .optJSONObject(m_instrument.getSelectedItemPosition()).optJSONArray("locations");
        List<String> names = new ArrayList<>();
        for (int i = 0; locations != null && i < locations.length(); i++) {
            names.add(locations.optString(i));
        }
        show(m_location, names, Math.max(0, names.indexOf(m_params.optString("location"))));
    }

    private void show(Spinner spinner, List<String> items, int selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, items);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
    }

    /**
     * True when every key of some has the same string value in all; extra keys in all don't
     * matter, so {a: 1} matches {a: 1, b: 2}.
     */
    private static boolean contains(JSONObject all, JSONObject some) {
        for (Iterator<String> keys = some.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!some.optString(key).equals(all.optString(key))) {
                return false;
            }
        }
        return true;
    }

    private void save() {
        TextView nameView = (TextView) findViewById(R.id.scanner_name);
        String name = nameView.getText().toString().trim();
        // An empty name, or no scan type yet because the instruments haven't loaded, marks the
        // name field with an error and keeps the screen open.
        if (name.isEmpty() || m_type.getSelectedItem() == null) {
            nameView.setError(getString(R.string.IBKEY_VALIDATION_EMPTY));
            return;
        }
        JSONObject params;
        try {
            // The chosen type's params are copied through their string form, so putting instrument
            // and location doesn't alter the holder's array.
            params = new JSONObject(ScannerInstrumentsHolder.instance().scanTypes()
                    .optJSONObject(m_type.getSelectedItemPosition()).optJSONObject("params").toString());
            params.put("instrument", m_instrument.getSelectedItem());
            params.put("location", m_location.getSelectedItem());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The name serves as both the id and the name of the scanner.
        ChartLegend scanner = new ChartLegend(name, name, params);
        // Name and parameters go back as separate extras, and the same scanner goes back as the
        // task under TaskIntents.TASK_KEY.
        setResult(RESULT_OK, new Intent().putExtra(ScannerResults.NAME, name).putExtra(ScannerResults.PARAMS, scanner.getParams())
                .putExtra(TaskIntents.TASK_KEY, scanner));
        finish();
    }
}
