package atws.shared.activity.liveorders;

import java.util.ArrayList;
import java.util.List;

import data.filters.base.ContractFilterDefaults;
import model.ActivityModel;
import utils.AppLog;

/**
 * The live orders feed of one orders table: which instrument (null for all), which columns, which
 * filter; the working orders arrive in its model.
 */
public abstract class LiveOrdersSubscription {
    private final List<Integer> m_columnIds;
    private final ContractFilterDefaults m_filterDefaults;
    private final LiveOrdersModel m_model = new LiveOrdersModel();
    private ActivityModel m_activityModel;
    private boolean m_running;

    public LiveOrdersSubscription(ActivityModel model, List<Integer> columnIds, ContractFilterDefaults filterDefaults) {
        m_activityModel = model;
        m_columnIds = new ArrayList<>(columnIds);
        m_filterDefaults = filterDefaults;
    }

    public abstract void onError(String error);

    protected long getSubscriptionFlags() {
        return 1L;
    }

    protected String getSubscriptionPrefix() {
        return "o";
    }

    public LiveOrdersModel getModel() {
        return m_model;
    }

    public List<Integer> getColumnIds() {
        return m_columnIds;
    }

    public ActivityModel getActivityModel() {
        return m_activityModel;
    }

    public boolean isRunning() {
        return m_running;
    }

    public void start() {
        m_running = true;
        m_model.resume();
        AppLog.debug("LiveOrdersSubscription.start " + getSubscriptionPrefix() + " flags=" + getSubscriptionFlags());
    }

    public void stop() {
        m_running = false;
        m_model.pause();
    }

    public void bindActivity() {
        m_model.notifyChanged();
    }

    public void onFilterChanged() {
        m_model.notifyChanged();
    }

    public void updateModel(ActivityModel model) {
        m_activityModel = model;
    }
}
