/*
 * Holds the rows of one scanner's results and streams their quotes. subscribe() either uses the
 * list given at construction or asks Control to run the scanner; its callback builds a Row per
 * contract, each wrapping a TableRecord whose changes call changed(), which posts the bound view
 * Runnable to the UI thread. Row quotes stream only while m_subscribed is true, and unsubscribe()
 * clears it and stops every record. A scanner failure goes to the source set by setSource, if any.
 */
package atws.shared.activity.scanners;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.control.Control;
import app.control.OrderRecord;
import atws.shared.activity.base.BaseSubscription;
import chart.ChartLegend;
import chart.ScannerCallback;
import data.rows.OrderRowModel;
import model.ActivityModel;
import quotes.records.TableRecord;
import utils.AppLog;

/**
 * The results of one scanner: the server runs it ("sr") and each contract found becomes a row with its quote,
 * streamed while the model is subscribed.
 */
public class ScannerQuotesModel {

    /** A contract the scanner found, with its market data. */
    public static class Row extends OrderRowModel {
        private final ActivityModel m_model;
        private final TableRecord m_record;

        Row(ActivityModel model, TableRecord record) {
            m_model = model;
            m_record = record;
        }

        public TableRecord record() {
            return m_record;
        }

        @Override
        public String getDisplayName() {
            // When the record has no symbol, the row is named by its conid and exchange instead.
            String symbol = m_record.record().getSymbol();
            return AppLog.isNotEmpty(symbol) ? symbol : m_model.getConidExchange();
        }

        @Override
        public String getInstrument() {
            return m_model.getConidExchange();
        }

        /** The last price and the change ("100.00 +1.50"). */
        public String quote() {
            OrderRecord r = m_record.record();
            return AppLog.nullToEmpty(r.getLastPrice()) + " " + AppLog.nullToEmpty(r.getChange());
        }

        /**
         * The table adapter compares this string with the selected key, so the instrument is what
         * identifies a row as selected.
         */
        @Override
        public String toString() {
            return getInstrument();
        }
    }

    private final ChartLegend m_scanner;
    private final List<ActivityModel> m_found;
    private final StudyGroup m_studyGroup = new StudyGroup();
    /**
     * A copy-on-write list, so a view can iterate the rows while onSuccess replaces them.
     */
    private final List<OrderRowModel> m_rows = new CopyOnWriteArrayList<>();
    /**
     * The next three are volatile so that a write from one thread is seen by callbacks and readers
     * on another.
     */
    private volatile ScannerQuotesSource m_source;
    private volatile Runnable m_view;
    private volatile boolean m_subscribed;

    public ScannerQuotesModel(ChartLegend scanner) {
        this(scanner, null);
    }

    /** found: what the scanner found when it ran already (shown as it is), or null to run it here. */
    public ScannerQuotesModel(ChartLegend scanner, List<ActivityModel> found) {
        m_scanner = scanner;
        m_found = found;
    }

    public List<ActivityModel> found() {
        return m_found;
    }

    public ChartLegend scanner() {
        return m_scanner;
    }

    public StudyGroup studyGroup() {
        return m_studyGroup;
    }

    public List<OrderRowModel> rows() {
        return m_rows;
    }

    public void setSource(ScannerQuotesSource source) {
        m_source = source;
    }

    /** What shows the rows: told (on the UI thread) when they or their quotes change. */
    public void setView(Runnable view) {
        m_view = view;
    }

    public void subscribe() {
        m_subscribed = true;
        ScannerCallback results = new ScannerCallback() {
            @Override
            public void onSuccess(List<ActivityModel> models) {
                // New rows are built before the old ones go, and stopQuotes() runs while m_rows
                // still holds the old rows; clearing first would leave the old records streaming.
                // If unsubscribe() came before the results, the flag is false and the new rows get
                // no quotes.
                List<OrderRowModel> rows = new ArrayList<>();
                for (ActivityModel model : models) {
                    rows.add(new Row(model, new TableRecord(Control.getInstance().findRecord(model), ScannerQuotesModel.this::changed)));
                }
                stopQuotes();
                m_rows.clear();
                m_rows.addAll(rows);
                if (m_subscribed) {
                    for (OrderRowModel row : rows) {
                        ((Row) row).record().subscribe();
                    }
                }
                changed();
            }

            @Override
            public void onFailure(String[] reasons) {
                // The source is read once into a local so the check and the call see the same
                // value; with no source the failure is dropped.
                ScannerQuotesSource source = m_source;
                if (source != null) {
                    source.onFailed(reasons);
                }
            }
        };
        // With a list found already, onSuccess runs at once on the caller's thread, inside
        // subscribe().
        if (m_found != null) {
            results.onSuccess(m_found);
        } else {
            Control.getInstance().requestScanner(m_scanner, results);
        }
    }

    public void unsubscribe() {
        m_subscribed = false;
        stopQuotes();
    }

    private void stopQuotes() {
        // The cast holds because only onSuccess fills m_rows, and only with Row instances.
        for (OrderRowModel row : m_rows) {
            ((Row) row).record().unsubscribe();
        }
    }

    private void changed() {
        // Read once into a local for the same reason as in onFailure; with no view bound, nothing
        // is posted.
        Runnable view = m_view;
        if (view != null) {
            BaseSubscription.postToUi(view);
        }
    }
}
