/*
 * Ties the converter chart to one OrderRecord. It keeps the record and an OrderModel listener,
 * attaches the listener to the record while data runs, and passes the listener whichever activity
 * listener is registered. Its handler is a ConverterChartDataProvider, a ChartSubscription in
 * converter mode that builds the chart request from the record's contract and a saved converter
 * bar size. setRecord moves the listener between records and gives the new record to that handler.
 */
package atws.activity.converter;

import utils.AppLog;

import atws.activity.base.ActivityListener;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.PersistentSettings;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;

import chart.ChartContract;
import app.chart.ChartTask;
import app.chart.ChartType;

import java.util.List;

import app.control.OrderRecord;
import model.ActivityModel;
import study.StudyLoadDirection;

// Subscription
public class ConverterSubscription extends DelegatingActivityController<ConverterActivity, ActivityModel, OrderRecord> {
    private OrderModel chartListener;
    private OrderRecord record;

    public OrderModel getChartListener() {
        return chartListener;
    }

    public void setChartListener(OrderModel chartListener) {
        this.chartListener = chartListener;
    }

    /**
     * The handler built by createHandler, cast back to its chart type.
     */
    ChartSubscription getChartSubscription() {
        return (ChartSubscription) getHandler();
    }

    ConverterSubscription(SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    protected ActivityLifecycleHandler<ConverterActivity, ActivityModel, OrderRecord> createHandler() {
        return new ConverterChartDataProvider(this);
    }

    @Override
    protected void onListenerAdded(final ActivityListener listener) {
        // A newly added listener gets the current record at once instead of waiting for the next
        // update; the cast requires the listener to be a RecordUpdateListener.
        if (chartListener != null) {
            chartListener.setListener((RecordUpdateListener) listener);
            if (record != null) {
                chartListener.updateFromRecord(record);
            }
        }
        super.onListenerAdded(listener);
    }

    @Override
    protected void onListenerRemoved(final ActivityListener listener) {
        if (chartListener != null) {
            chartListener.setListener(null);
        }
        super.onListenerRemoved(listener);
    }

    @Override
    protected void onDataStart() {
        // The listener goes on the record before the base start and comes off before the base
        // stop.
        attachChartListener();
        super.onDataStart();
    }

    @Override
    protected void onDataStop() {
        detachChartListener();
        super.onDataStop();
    }

    private void attachChartListener() {
        if (record != null && chartListener != null) {
            record.addListener(chartListener);
        }
    }

    private void detachChartListener() {
        if (record != null && chartListener != null) {
            record.removeListener(chartListener);
        }
    }

    /**
     * Same record is a no-op. The record must not be null, since its activity model is passed to
     * the chart handler.
     */
    public void setRecord(OrderRecord record) {
        if (this.record != record) {
            // Detaching from the old record first stops it from feeding the chart listener after
            // the switch.
            detachChartListener();
            this.record = record;
            attachChartListener();
            // Update the chart
            getChartSubscription().setRecord(record.getActivityModel(), record);
        }
    }

    private static class ConverterChartDataProvider extends ChartSubscription<ConverterActivity> {

        ConverterChartDataProvider(DelegatingActivityController subscription) {
            super(subscription, true, ChartView.ChartMode.converter);
        }

        @Override
        public ChartTask createChartKey() {
            // The bar size falls back in steps: the saved converter value; else the default bar
            // size, which is then saved; else, if still empty or not offered for this symbol, the
            // last supported period. E.g. saved "X" with periods ["A","B"] gives "B".
            final String symbol = getRecord().getSymbol();
            ChartContract chartConfig = ChartContract.of(getRecord().getContract());
            // Persisted only when the setting is on and the contract allows it.
            boolean isChartPersisted = PersistentSettings.instance.isChartPersistenceEnabled() && chartConfig.isPersistable();
            final String primaryExchange = chartConfig.resolveSymbol(symbol);

            final List supportedBarSizes = chartConfig.getPeriods(symbol);
            String barSize = PersistentSettings.instance.getConverterBarSize();
            if (AppLog.isEmpty(barSize)) {
                barSize = PersistentSettings.instance.getDefaultBarSize();
                saveBarSize(barSize);
            }
            if (AppLog.isEmpty(barSize) || !supportedBarSizes.contains(barSize)) {
                barSize = (String) supportedBarSizes.get(supportedBarSizes.size() - 1);
            }

            return new ChartTask(getActivityModel(), primaryExchange, barSize, null, ChartType.LINE, null, null, null, isChartPersisted, StudyPeriodHelper.isDefaultBarSize(symbol), StudyLoadDirection.NONE);
        }

        @Override
        protected void saveChartKey(ChartTask chartKey) {
            // An empty period is ignored, so a stored converter bar size is never overwritten with
            // an empty one.
            String barSize = chartKey.getPeriod();
            if (AppLog.isNotEmpty(barSize)) {
                PersistentSettings.instance.setConverterBarSize(barSize);
            }
        }

        @Override
        protected void saveBarSize(String barSize) {
            // Same guard as saveChartKey: only a non-empty bar size is stored.
            if (AppLog.isNotEmpty(barSize)) {
                PersistentSettings.instance.setConverterBarSize(barSize);
            }
        }
    }
}
