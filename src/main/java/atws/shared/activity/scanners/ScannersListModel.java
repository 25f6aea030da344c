/*
 * Builds the scanner list from two sources: the server's list, fetched by subscribe() and parsed
 * into m_server, and the cloud scanners, read anew at each refresh(). refresh() rebuilds the table
 * rows with the server's scanners first, posts the bound view to the UI thread and then tells the
 * listener. A failed response goes to the listener's onFailed, and a request that got no id goes
 * to onLoadFailed.
 */
package atws.shared.activity.scanners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.control.Control;
import atws.shared.activity.base.BaseSubscription;
import callback.ResponseCallback;
import callbacks.ScannersListListener;
import ccp.ScannerRequest;
import chart.ChartLegend;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;
import org.json.JSONException;
import org.json.JSONObject;
import utils.AppLog;

/**
 * The scanners the list shows: the server's ("sn" list), then the user's cloud scanners when those are on.
 */
public class ScannersListModel {

    /** The rows the list shows; refresh() hands them to the bound view (on the UI thread). */
    public static class Table {
        private final List<ChartLegend> m_rows = new CopyOnWriteArrayList<>();
        private volatile Runnable m_view;

        public List<ChartLegend> rows() {
            return m_rows;
        }

        public void setView(Runnable view) {
            m_view = view;
        }

        public void refresh() {
            Runnable view = m_view;
            if (view != null) {
                BaseSubscription.postToUi(view);
            }
        }
    }

    private final Table m_table = new Table();
    private final List<ChartLegend> m_server = new CopyOnWriteArrayList<>();
    private volatile ScannersListListener m_listener;
    private volatile String m_requestId;

    public void setListener(ScannersListListener listener) {
        m_listener = listener;
    }

    public Table getTable() {
        return m_table;
    }

    /** Asks the server for its scanners; the table shows them (with the cloud's) when they come. */
    public void subscribe() {
        m_requestId = Control.getInstance().sendScannerRequest(ScannerRequest.listRequest(Collections.emptyList()), new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                // Cleared first so a repeated answer replaces the list instead of adding to it. A
                // block whose params are not JSON is logged and skipped while the rest are still
                // listed; empty params become an empty JSON object.
                m_server.clear();
                for (MessageBlock block : MessageParser.parse(FieldKeys.ID.getKey(), message.getBody())) {
                    try {
                        String params = block.getString(FieldKeys.PARAMS.getKey());
                        m_server.add(new ChartLegend(block.getString(FieldKeys.ID.getKey()), block.getString(FieldKeys.SERVER_NAME.getKey()),
                                new JSONObject(AppLog.isEmpty(params) ? "{}" : params)));
                    } catch (JSONException e) {
                        AppLog.warning("ScannersListModel: unreadable scanner " + block);
                    }
                }
                refresh();
            }

            @Override
            protected void onError(String error) {
                ScannersListListener listener = m_listener;
                if (listener != null) {
                    listener.onFailed(error);
                }
            }
        });
        // A null id means no request was sent, so no response will come; the listener hears of it
        // at once.
        ScannersListListener listener = m_listener;
        if (m_requestId == null && listener != null) {
            listener.onLoadFailed();
        }
    }

    public void unsubscribe() {
        // The id is cleared before use, so a second unsubscribe() finds null and sends nothing.
        String id = m_requestId;
        m_requestId = null;
        if (id != null) {
            Control.getInstance().sendRawMessage(id);
        }
    }

    /** The table again: the server's scanners, then the cloud's. */
    public void refresh() {
        // Server scanners are copied first so they lead: two server scanners and one cloud scanner
        // give three rows, the cloud one last.
        List<ChartLegend> rows = new ArrayList<>(m_server);
        if (CloudScanners.isEnabled()) {
            rows.addAll(CloudScannersManager.instance().scanners());
        }
        m_table.m_rows.clear();
        m_table.m_rows.addAll(rows);
        m_table.refresh();
        // The listener hears after the view update is posted, not after it ran.
        ScannersListListener listener = m_listener;
        if (listener != null) {
            listener.onRefresh();
        }
    }
}
