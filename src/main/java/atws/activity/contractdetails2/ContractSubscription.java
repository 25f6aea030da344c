package atws.activity.contractdetails2;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

import app.control.OrderRecord;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.chart.ChartView;
import atws.shared.model.OrderModel;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo;
import model.ActivityModel;

/**
 * The contract details screen's subscription, kept while the screen is rebuilt: the contract's
 * record and its listener (the market data the screen shows), the chart, the handlers of the
 * sections' own data by section id, and the order the screen's order sheet shows.
 */
public class ContractSubscription extends DelegatingActivityController<Activity, ActivityModel, OrderRecord> {
    private final OrderRecord m_record;
    private final Map<String, Object> m_sectionSubscriptions = new LinkedHashMap<>();
    private OrderModel m_recordListener;
    private ContractInfo m_secType;

    public ContractSubscription(Activity activity, OrderRecord record) {
        super(activity);
        m_record = record;
    }

    @Override
    protected ActivityLifecycleHandler<Activity, ActivityModel, OrderRecord> createHandler() {
        return new ChartSubscription<Activity>(this, false, ChartView.ChartMode.chartTrader);
    }

    /** Whether the subscription is the one of the record's contract. */
    public boolean isForRecord(OrderRecord record) {
        return m_record == record;
    }

    public OrderRecord record() {
        return m_record;
    }

    @SuppressWarnings("unchecked")
    public ChartSubscription<Activity> chartSubscription() {
        return (ChartSubscription<Activity>) getHandler();
    }

    public OrderModel recordListener() {
        return m_recordListener;
    }

    /** The listener gets the record's updates from now on. */
    public void setRecordListener(OrderModel listener) {
        if (m_recordListener != null) {
            m_record.removeListener(m_recordListener);
        }
        m_recordListener = listener;
        m_record.addListener(listener);
    }

    public void setSecType(ContractInfo secType) {
        m_secType = secType;
    }

    public ContractInfo secType() {
        return m_secType;
    }

    /** The handler of a section's own data (a web app's, ...); null when the section has none. */
    @SuppressWarnings("unchecked")
    public <T> T findSectionSubscription(PersistentAccess section) {
        return (T) m_sectionSubscriptions.get(section.id());
    }
}
