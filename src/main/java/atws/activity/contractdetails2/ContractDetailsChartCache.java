package atws.activity.contractdetails2;

import android.app.Activity;

import app.control.OrderRecord;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.SubscriptionMgr;

/**
 * The charts of the open contract details screens: another screen's chart of the same contract
 * (the order ticket's price chart) starts from its state.
 */
public final class ContractDetailsChartCache {
    private ContractDetailsChartCache() {
    }

    /** The chart of a contract details screen showing the contract; null when none shows it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ChartSubscription<T> findChart(int conId) {
        for (BaseSubscription<?> s : SubscriptionMgr.instance().subscriptions()) {
            if (s instanceof ContractSubscription) {
                ChartSubscription<Activity> chart = ((ContractSubscription) s).chartSubscription();
                OrderRecord record = chart != null ? chart.getRecord() : null;
                if (record != null && String.valueOf(conId).equals(record.getConid())) {
                    return (ChartSubscription<T>) (ChartSubscription<?>) chart;
                }
            }
        }
        return null;
    }
}
