/*
 * Hosts a ChartController inside a screen. init reads the order record and contract info from the
 * activity's intent extras, lets the subclass build the controller for the full-screen chart
 * container, and adds its view. Once the container has been laid out, the chart is refreshed and
 * sized from the container's size. init must run before findView or refreshSize; after destroy,
 * later size and param calls do nothing.
 */
package atws.shared.chart;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.control.OrderRecord;
import contract.ContractInfo2;
import atws.shared.AppResources.IdRes;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.extras.ActivityExtras;

public abstract class ChartHost {

    private View m_view;
    private OrderRecord m_params;
    private ViewGroup m_chartContainer;
    private ChartController m_chart;

    public OrderRecord getParams() {
        return m_params;
    }

    public ChartController getChart() {
        return m_chart;
    }

    /**
     * Unchecked cast: the type at the call site decides T, and a mismatch fails there with a
     * ClassCastException.
     */
    protected <T extends View> T findView(int id) {
        return (T) m_view.findViewById(id);
    }

    /**
     * The controller is itself the ChartEventListener.
     */
    public ChartEventListener getSurface() {
        return getChart();
    }

    protected abstract ChartSubscription<?> getBaseActivity();

    protected ContractInfo2 init(Activity activity, View view) {
        m_view = view;

        ActivityExtras extras = ActivityExtras.fromIntent(activity.getIntent());
        m_params = extras.record();

        m_chartContainer = (ViewGroup) findView(IdRes.full_screen_chart);
        m_chart = createChart(m_chartContainer);

        View chartView = m_chart.getView();
        m_chartContainer.addView(chartView);

        m_chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the work runs for the first layout pass only.
                m_chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (m_chart == null) {
                    return;
                }
                m_chartContainer.requestLayout();
                // Deferred through the container's message queue instead of running inside the
                // layout callback.
                m_chartContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        getBaseActivity().refreshChart();
                        refreshSize();
                    }
                });
            }
        });

        return extras.getContractInfo2();
    }

    protected void refreshSize() {
        if (m_chart == null) {
            return;
        }
        int width = m_chartContainer.getWidth();
        int height = m_chartContainer.getHeight();
        // setSize ignores the call when the size has not changed since the last one.
        m_chart.setSize(width, height);
    }

    public void destroy() {
        if (m_chart != null) {
            m_chart.destroy();
            m_chart = null;
        }
    }

    public void setParams(OrderRecord params) {
        if (m_chart != null) {
            m_chart.setChartParams(params);
        }
    }

    protected abstract ChartController createChart(ViewGroup chartContainer);
}
