package atws.shared.activity.alerts;

import android.app.Activity;

import alert.AlertActivator;
import alert.AlertCallback;
import alerts.AlertSource;
import app.control.Control;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppHolder;

/**
 * The data side of the alerts list: the table's alerts, loaded each time the screen shows and again when the
 * server sends them (a triggered alert); activating, deactivating and deleting an alert, whose refusal the
 * screen shows.
 */
public class AlertsSubscription extends BaseSubscription<Activity> {
    private final AlertsHost m_host;
    private final AlertsTable m_table;
    private final Requests m_requests = new Requests();

    /** The alert requests of the list. */
    public class Requests {
        public void delete(Long alertId, boolean confirmed) {
            final AlertActivator activator = new AlertActivator();
            activator.delete(alertId, callback(activator));
        }
    }

    public AlertsSubscription(SubscriptionKey key, AlertsHost host, AlertsTable table) {
        super(key);
        m_host = host;
        m_table = table;
    }

    public AlertsHost getAlertsView() {
        return m_host;
    }

    public Requests getRequests() {
        return m_requests;
    }

    @Override
    protected void subscribe() {
        super.subscribe();
        AppHolder.instance().setAlertsSubscription(this);
        Control.getInstance().registerHandler(AlertSource.TYPE, m_table.getModel()::onAlerts);
    }

    @Override
    protected void unsubscribe() {
        Control.getInstance().registerHandler(AlertSource.TYPE, m -> { });
        AppHolder.instance().setAlertsSubscription(null);
        super.unsubscribe();
    }

    @Override
    protected void onActivityVisible(Activity activity) {
        m_table.refresh();
    }

    /** Activates or deactivates the alert. */
    public void update(Long alertId, Boolean active, boolean confirmed) {
        final AlertActivator activator = new AlertActivator();
        activator.activate(alertId, active, callback(activator));
    }

    private AlertCallback callback(final AlertActivator activator) {
        return new AlertCallback() {
            @Override
            public void onSuccess() {
                m_table.refresh();
            }

            @Override
            public void onFailure() {
                m_table.showMessage(activator.getError());
            }
        };
    }
}
