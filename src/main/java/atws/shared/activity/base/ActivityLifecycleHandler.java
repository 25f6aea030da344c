package atws.shared.activity.base;

import android.app.Activity;

import atws.activity.base.ActivityListener;

/**
 * Lifecycle part of a DelegatingActivityController that a controller delegates to: the model
 * (Key) and record (Param) it shows, started while the controller's data is subscribed.
 */
public class ActivityLifecycleHandler<T extends Activity, Key, Param> {
    private volatile Key m_model;
    private volatile Param m_record;
    private volatile boolean m_started;
    private Object m_selected;

    public Key getActivityModel() {
        return m_model;
    }

    public Param getRecord() {
        return m_record;
    }

    /**
     * Replaces the shown model and record; the data of the old one stops, of the new one starts
     * while the controller's data is subscribed.
     */
    public void setRecord(Key model, Param record) {
        final Key old = m_model;
        if (m_started && old != null) {
            onDataStop(old);
        }
        m_model = model;
        m_record = record;
        if (m_started && record != null) {
            onDataStart();
        }
    }

    public boolean isStarted() {
        return m_started;
    }

    public Object getSelected() {
        return m_selected;
    }

    public void setSelected(Object selected, boolean notify) {
        m_selected = selected;
        if (notify) {
            onSelected(selected);
        }
    }

    protected void onSelected(Object selected) {
    }

    public void onActivityStart(T activity) {
    }

    public void onActivityStop(T activity) {
    }

    public void onListenerAdded(ActivityListener listener) {
    }

    public void onListenerRemoved(ActivityListener listener) {
    }

    /**
     * The controller subscribed its data: the record's data starts.
     */
    public void onDataRefresh() {
        m_started = true;
        if (m_record != null) {
            onDataStart();
        }
    }

    /**
     * The controller's data stopped: the record's data stops, also when it started without a refresh (e.g. a chart
     * that its screen's binding started).
     */
    public void onDataStop() {
        m_started = false;
        if (m_model != null) {
            onDataStop(m_model);
        }
    }

    protected void onDataStart() {
    }

    protected void onDataStop(Key model) {
    }
}
