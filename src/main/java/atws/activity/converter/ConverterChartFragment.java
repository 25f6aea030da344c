/*
 * Shows a line chart for the currency chosen in the converter, inside a holder view. startChart
 * finds the record for the selection, passes it to the ConverterSubscription, builds a
 * ChartController and adds its view. It then waits for a layout and one more posted pass before
 * sizing the chart and asking the ChartSubscription to load it. The chart height is the
 * surrounding scroll view's height minus the disclaimer and the order edit buttons. The
 * asynchronous steps check m_chartAdapter, so a chart destroyed in between is not loaded.
 */
package atws.activity.converter;

import columns.ColumnIds;
import columns.ColumnSpec;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import utils.AppLog;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartController;
import atws.shared.chart.ChartEventListener;
import atws.shared.chart.ChartView;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;

import app.control.Control;
import app.control.OrderRecord;
import currency.CurrencySelection;
import model.ActivityModel;

public class ConverterChartFragment extends BaseFragment<ConverterSubscription> implements ChartSubscription.ChartPaintCallbackProvider, RecordUpdateListener {
    /**
     * Column set given to the OrderModel that listens to the record for this chart.
     */
    private static final ColumnSpec MKT_FLAGS = new ColumnSpec(ColumnIds.LAST_PRICE, ColumnIds.CLOSE);

    // member
    private ConverterSubscription m_subscription;
    /**
     * Non-null only while a chart is built for m_record; the pending layout and post steps treat
     * null as cancelled.
     */
    private ChartController m_chartAdapter;
    private OrderRecord m_record;
    private ViewGroup m_chartHolder;

    /**
     * Lets the owner supply the subscription; otherwise getSubscription creates one lazily from a
     * new key.
     */
    public void setSubscription(ConverterSubscription subscription) {
        m_subscription = subscription;
    }

    private ChartSubscription getChartSubscription() {
        return getSubscription().getChartSubscription();
    }

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        // Reads m_subscription directly, so it must already be set. The listener lives on the
        // subscription and is created only when it has none.
        if (m_subscription.getChartListener() == null) {
            final OrderModel chartListener = new OrderModel(this, MKT_FLAGS);
            m_subscription.setChartListener(chartListener);
        }
    }

    @Override
    protected View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View inflated = inflater.inflate(R.layout.converter_chart, container, false);
        m_chartHolder = (ViewGroup) inflated.findViewById(R.id.chart_holder);

        return inflated;
    }

    @Override
    public ConverterSubscription getSubscription() {
        if (m_subscription == null) {
            final SubscriptionKey subscriptionKey = createSubscriptionKey();
            m_subscription = new ConverterSubscription(subscriptionKey);
        }
        return m_subscription;
    }

    /**
     * A null selection stops the chart. A selection resolving to the record already shown does
     * nothing, so repeated calls with the same currency do not rebuild the chart.
     */
    public void startChart(final CurrencySelection acp) {
        AppLog.debug("ConverterChartFragment.startChart() acp=" + acp);
        if (acp == null) {
            stopChart();
        } else {
            final ActivityModel model = new ActivityModel(acp.getCurrency());
            final OrderRecord record = Control.getInstance().findRecord(model);
            AppLog.debug(" record=" + record);
            if (m_record != record) {
                stopChart();
                m_record = record;
                // Setting record so the listener is attached
                getSubscription().setRecord(record);

                // The code below will load the chart
                final ChartSubscription chartPaint = getChartSubscription();
                m_chartAdapter = new ChartController(getActivity(), m_chartHolder, false, chartPaint, ChartView.ChartMode.converter, record);

                final View chartView = m_chartAdapter.getView();

                m_chartHolder.addView(chartView);

                // Waiting for the next layout so the chart holder/scroll size can be queried
                final ViewTreeObserver obs = m_chartHolder.getViewTreeObserver();
                obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // One-shot: the listener removes itself so later layouts do not start
                        // another load.
                        m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Chart adapter was destroyed in the meantime; nothing to load
                        if (m_chartAdapter == null) {
                            return;
                        }

                        // Request another layout pass and continue after it
                        m_chartHolder.requestLayout();
                        m_chartHolder.post(new Runnable() {
                            @Override
                            public void run() {
                                // Chart adapter was destroyed in the meantime; nothing to load
                                if (m_chartAdapter == null) {
                                    return;
                                }

                                final ChartSubscription chartPaint = getChartSubscription();
                                // The paint callback is attached only now, just before sizing and
                                // loading.
                                chartPaint.setChartPaintCallback(ConverterChartFragment.this);

                                updateChartSize();

                                // Load the chart
                                chartPaint.loadChart(m_record.getActivityModel(), m_record);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Calls requestBarSize with the outgoing record's key and true before dropping the record,
     * then destroys the adapter even if no record was set.
     */
    private void stopChart() {
        if (m_record != null) {
            final ChartSubscription chartPaint = getChartSubscription();
            if (chartPaint != null) {
                chartPaint.requestBarSize(m_record.getKey(), true);
            }
            m_record = null;
        }
        destroyChartAdapter();
    }

    /**
     * Width comes from the holder. Height is the scroll view's height minus the disclaimer and the
     * order edit buttons; e.g. 1200 - 150 - 100 = 950. fragmentHeight is only logged. Without a
     * scroll view no size is set.
     */
    void updateChartSize() {
        if (m_chartAdapter == null) {
            return;
        }

        final int width = m_chartHolder.getWidth();
        AppLog.log("ConverterChartFragment.updateChartSize chartHolder: width=" + width + "; height=" + m_chartHolder.getHeight());

        final FragmentActivity activity = getActivity();
        final View scrollView = activity.findViewById(R.id.ct_scroll);
        if (scrollView != null) {
            final int scrollHeight = scrollView.getHeight();
            final int disclaimerHeight = scrollView.findViewById(R.id.disclaimer_text).getHeight();
            final int fragmentHeight = scrollView.findViewById(R.id.converter_chart_fragment).getHeight();
            final int sliderHeight = activity.findViewById(R.id.order_edit_buttons).getHeight();
            final int height = scrollHeight - disclaimerHeight - sliderHeight;

            AppLog.log(" scrollHeight=" + scrollHeight + "; disclaimerHeight=" + disclaimerHeight + "; fragmentHeight=" + fragmentHeight +
                    "; sliderHeight=" + sliderHeight + " => height=" + height);

            m_chartAdapter.setSize(width, height);
        }
    }

    /**
     * Clears the holder's views even when no adapter exists, and unregisters this fragment as
     * paint callback before destroying the controller. Setting the adapter to null is what the
     * pending steps check.
     */
    private void destroyChartAdapter() {
        m_chartHolder.removeAllViews();
        if (m_chartAdapter != null) {
            final ChartSubscription chartSubscription = getChartSubscription();
            if (chartSubscription != null) {
                chartSubscription.removeChartPaintCallback(this);
            }
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    @Override
    protected void onDestroyGuarded() {
        // The chart is torn down before the base destroy runs.
        destroyChartAdapter();
        super.onDestroyGuarded();
    }

    @Override
    public ChartEventListener getChartPaintCallback() {
        // Null whenever no chart is built.
        return m_chartAdapter;
    }

    @Override
    public void updateFromRecord(OrderRecord record) {
        // Record updates arriving while no chart exists are dropped.
        if (m_chartAdapter != null) {
            m_chartAdapter.setChartParams(record);
        }
    }
}
