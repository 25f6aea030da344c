package atws.shared.activity.scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import app.control.Control;
import atws.shared.util.ViewUtils;
import callback.JsonMessageCallback;
import messages.FeatureUpdateMessage;
import scanners.InstrumentsRequest;

/**
 * The instruments (markets) scanners can run on, loaded once (for the first scanner editor): the server's answer to the
 * InstrumentsRequest, each instrument ("type") with its locations, and the scan types (a name and the parameters
 * that rank the results).
 */
public class ScannerInstrumentsHolder {
    private static final ScannerInstrumentsHolder s_instance = new ScannerInstrumentsHolder();
    private volatile JSONObject m_instruments;

    public static ScannerInstrumentsHolder instance() {
        return s_instance;
    }

    public boolean isLoaded() {
        return m_instruments != null;
    }

    public JSONArray instruments() {
        return m_instruments.optJSONArray("instruments");
    }

    public JSONArray scanTypes() {
        return m_instruments.optJSONArray("scan_types");
    }

    /**
     * Tells the listener, on the UI thread, once the instruments are there (at once when they are), or why they
     * could not be loaded.
     */
    public void requestInstruments(final InstrumentsRequest.Listener listener) {
        if (isLoaded()) {
            listener.onLoaded();
            return;
        }
        Control.getInstance().sendRequest(new InstrumentsRequest(), new JsonMessageCallback() {
            @Override
            protected void onResponse(final JSONObject data, FeatureUpdateMessage message) {
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_instruments = data;
                        listener.onLoaded();
                    }
                });
            }

            @Override
            protected void onError(final String errorMessage) {
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(errorMessage);
                    }
                });
            }
        });
    }
}
