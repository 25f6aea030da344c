package study;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chart.ChartTask;
import app.control.Control;
import app.study.ChartDataSource;
import callback.ResponseCallback;
import chart.StudyConfig;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.MessageRequest;
import messages.fields.FieldKeys;
import utils.AppLog;

/**
 * Loads chart bars from the server ("hd": CONID_EX, SYMBOL, PARAMS = "period|barSize|chartType|
 * maxBars|direction", ITEM = study requests joined by ENTRY_SEPARATOR), keeps the last data per task and hands
 * it to the task's listeners. The reply format is ChartDataSource.parse's.
 */
public class StudyDataLoader {
    public static final String TYPE = "hd";

    private final Map<ChartTask, ChartDataSource> m_loaded = new ConcurrentHashMap<>();
    private final Map<ChartTask, List<StudyDataListener>> m_listeners = new ConcurrentHashMap<>();

    /**
     * Without a listener: only tells whether data of an equal task is loaded (nothing is sent).
     */
    public boolean requestData(ChartTask task, int barWidth, StudyRequestType type) {
        return m_loaded.containsKey(task);
    }

    /**
     * Asks the server for the task's bars; the listener hears of the data (or the failure).
     */
    public void requestData(final ChartTask task, int barWidth, StudyRequestType type, StudyDataListener listener) {
        List<StudyDataListener> listeners = m_listeners.get(task);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            m_listeners.put(task, listeners);
        }
        // each screen's listener hears the data, though two screens' listeners of one task are equal
        if (listeners.stream().noneMatch(l -> l == listener)) {
            listeners.add(listener);
        }
        MessageRequest request = new MessageRequest(TYPE);
        request.addStandardTags();
        request.add(FieldKeys.CONID_EX.create(task.getModel() == null ? null : task.getModel().getConidExchange()));
        request.add(FieldKeys.SYMBOL.create(task.getSymbol()));
        request.add(FieldKeys.PARAMS.create(task.getPeriodKey() + "|" + task.getBarSizeKey() + "|"
                + (task.getChartType() == null ? null : task.getChartType().getKey()) + "|" + type.getMaxBars() + "|" + task.getDirection()));
        String[] studies = task.getStudyNames();
        if (studies.length > 0) {
            request.add(FieldKeys.ITEM.create(String.join(MessageConstants.ENTRY_SEPARATOR, studies)));
        }
        AppLog.log("StudyDataLoader.requestData " + task + " barWidth=" + barWidth, true);
        // the studies' configuration (how each is drawn) is there before their values are
        StudyConfig.whenLoaded(() -> send(task, request));
    }

    private void send(final ChartTask task, MessageRequest request) {
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                ChartDataSource data = ChartDataSource.parse(task, message);
                m_loaded.put(task, data);
                task.setData(data);
                List<StudyDataListener> ls = m_listeners.get(task);
                if (ls != null) {
                    for (StudyDataListener l : ls) {
                        l.onDataLoaded(task, data);
                    }
                }
            }

            @Override
            protected void onError(String error) {
                AppLog.warning("StudyDataLoader: " + task + " failed: " + error);
                List<StudyDataListener> ls = m_listeners.get(task);
                if (ls != null) {
                    for (StudyDataListener l : ls) {
                        l.onTaskChanged(task, null, error);
                    }
                }
            }
        });
    }

    public void removeListener(StudyDataListener listener) {
        for (List<StudyDataListener> listeners : m_listeners.values()) {
            listeners.removeIf(l -> l == listener);
        }
    }

    /** Forgets all loaded data and listeners (e.g. on a chart reset). */
    public void cancelAll() {
        m_loaded.clear();
        m_listeners.clear();
    }
}
