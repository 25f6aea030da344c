/*
 * Builds a chart screen by inflating a container and adding a ChartView, a ChartLegend and an
 * optional ChartToolbar. The controller is also the ChartEventListener that receives rendered
 * snapshots and errors. setSize derives the paint area from the requested size and asks the
 * subscription to refresh. Results arrive through onDataUpdate, possibly from a background thread,
 * and are applied on the handler's thread, showing either the chart view or the legend. After
 * destroy, canHandle reports true and setSize ignores resizes.
 */
package atws.shared.chart;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.chart.ChartTask;
import app.control.Control;
import app.control.OrderRecord;
import model.ActivityModel;
import utils.AppLog;
import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringKey;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

public class ChartController implements ChartEventListener {

    /**
     * Bound to the looper of the thread that builds the controller; onDataUpdate posts view
     * changes through it, so callers on other threads never touch the views directly.
     */
    private final Handler m_handler = new Handler();

    private ChartSubscription<?> m_chartSubscription;
    private final ViewGroup m_container;

    private final ChartColors m_style;
    private ChartLegend m_legend;

    private ChartView m_chartView;

    private int m_requestedHeight;
    private int m_requestedWidth;

    private boolean m_destroyed;
    private int m_paintWidth;
    private int m_paintHeight;

    private final ChartToolbar m_toolbar;

    public static final String noChartMessage = ResourceStrings.getString(StringKey.NO_CHART_AVAILABLE);
    static final String unableToRetrieveMessage = ResourceStrings.getString(StringKey.UNABLE_TO_RETRIEVE_CHART);

    public ChartController(final Activity activity, ViewGroup container, final boolean fullScreen, final ChartSubscription<?> chartSubscription, ChartView.ChartMode mode, OrderRecord params) {
        m_chartSubscription = chartSubscription;

        // Inflated without attaching; the caller adds getView to its own layout.
        m_container = (ViewGroup) LayoutInflater.from(activity).inflate(LayoutIds.chart, container, false);
        m_style = ChartColors.forContext(activity);

        m_chartView = new ChartView(activity, fullScreen);
        m_chartView.mode(mode);

        ViewGroup chartContainer = (ViewGroup) m_container.findViewById(IdRes.chart_area);
        chartContainer.setVisibility(View.VISIBLE);
        chartContainer.addView(m_chartView);

        m_legend = new ChartLegend(activity);
        m_legend.setStyle(m_style);
        chartContainer.addView(m_legend);

        // Shared by the chart view labels, legend and toolbar. ChartLabels.hitTest yields "GEAR"
        // for a tap on the gear icon, which opens settings; any other text is a label and is
        // passed on as a bar size.
        ChartConnectionListener connectionListener = new ChartConnectionListener() {
            @Override public void onMessage(String message) {
                if (message.equals("GEAR")) {
                    onOpen();
                } else if (m_chartSubscription != null) {
                    m_chartSubscription.changeBarSize(message);
                }
            }
            @Override public void onOpen() {
                // dialog id
                activity.showDialog(40);
            }
            @Override public void onClose() {
                if (m_chartSubscription != null) {
                    m_chartSubscription.reloadChart();
                }
            }
        };
        Runnable settingsRunnable = new Runnable() {
            @Override public void run() {
                onSettingsChanged();
            }
        };
        // Without a toolbar, m_toolbar stays null and every later use checks it; the toolbar area
        // in the layout is hidden.
        if (mode.hasToolbar()) {
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            m_toolbar = new ChartToolbar(rootView, m_container, connectionListener, mode, settingsRunnable, params, fullScreen);
        } else {
            m_toolbar = null;
            m_container.findViewById(IdRes.chart_toolbar).setVisibility(View.GONE);
        }

        m_chartView.labelListener(connectionListener);
        m_legend.setListener(connectionListener);
    }

    public ChartSubscription<?> getSubscription() {
        return m_chartSubscription;
    }

    public View getView() {
        return m_container;
    }

    public ChartView getChartView() {
        return m_chartView;
    }

    public void saveState(Bundle state) {
        m_chartView.saveState(state);
    }

    public void restoreState(Bundle state) {
        m_chartView.restoreState(state);
    }

    public void destroy() {
        m_destroyed = true;
        m_chartView.destroy();
        m_chartSubscription = null;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        m_legend.setOnClickListener(clickListener);
        m_chartView.setOnClickListener(clickListener);
    }

    public void setSize(int width, int height) {
        // Unchanged sizes return early to avoid a relayout and a redundant refresh.
        if (width == m_requestedWidth && height == m_requestedHeight) {
            return;
        }
        // canHandle returns the destroyed flag, so a destroyed controller ignores resizes.
        if (canHandle(null)) {
            return;
        }
        m_requestedHeight = height;
        m_requestedWidth = width;
        ViewGroup.LayoutParams containerParams = m_container.getLayoutParams();
        containerParams.height = m_requestedHeight;
        m_container.setLayoutParams(containerParams);

        int tabsHeight = m_toolbar != null ? m_toolbar.getToolbarHeight() : 0;
        if (m_requestedHeight < tabsHeight) {
            AppLog.warning("Chart height is set smaller then its toolbar's height.");
        }

        m_paintWidth = width;
        // Paint height is what remains after bottom padding and toolbar: 800 requested, 16 padding
        // and a 120 toolbar leave 664. A height below the toolbar's gives a negative value; only a
        // warning is logged.
        m_paintHeight = m_requestedHeight - m_container.getPaddingBottom() - tabsHeight;

        ViewGroup.LayoutParams params = m_chartView.getLayoutParams();
        params.width = m_paintWidth;
        params.height = m_paintHeight;
        m_chartView.setLayoutParams(params);

        if (m_chartSubscription != null) {
            // Refreshing after the layout params change lets the next render use the new paint
            // size.
            m_chartSubscription.refreshChart();
        }
    }

    @Override
    public int getChartWidth() {
        return m_paintHeight;
    }

    @Override
    public int getChartHeight() {
        return m_paintWidth;
    }

    @Override
    public boolean canHandle(ActivityModel r) {
        return m_destroyed;
    }

    @Override
    public ChartColors getRenderer() {
        return m_style;
    }

    @Override
    public void onError(String errorText, ChartTask request) {
        try {
            if (!AppLog.hasText(errorText)) {
                errorText = unableToRetrieveMessage;
            }
            // Errors arriving before the first setSize are dropped, as onDataUpdate would drop
            // them anyway.
            if (m_paintWidth > 0) {
                onDataUpdate(request, new ChartDataSnapshot(errorText));
            }
        } catch (Exception e) {
            AppLog.error("Failed to show progress!", e);
        }
    }

    @Override
    public void onDataUpdate(final ChartTask request, final ChartDataSnapshot data) {
        // Until setSize gives a nonzero width, nothing is posted.
        if (m_paintWidth == 0) {
            return;
        }
        Runnable redrawChartRunnable = new Runnable() {
            @Override
            public void run() {
                String errorText = data.getErrorText();
                final boolean isFinal = data.isFinal();
                boolean textOnly = !data.canPaint();
                if (Control.isDemoMode()) {
                    AppLog.info("onBitmapReady().run() errorText=" + errorText + "; canPaint=" + !textOnly + "; " + request);
                }

                // True when the chart view should be shown; otherwise the legend is shown, so
                // exactly one of the two is visible after each update.
                boolean bitmapIsSet = false;
                if (textOnly) {
                    // Text-only snapshot: the chart view may take the message itself if the
                    // request's render settings are usable. Otherwise the legend shows the text
                    // with the current labels, which needs a started subscription with a record.
                    if (m_chartView.setErrorMessage(errorText) && request.getRenderSettings().isUsable()) {
                        bitmapIsSet = true;
                    } else if (m_chartSubscription != null && m_chartSubscription.isStarted() && m_chartSubscription.getRecord() != null) {
                        final List<String> legends = m_chartSubscription.getRecord().getLabels(request);
                        String subtitle = request.getSubtitle();
                        m_legend.update(errorText, m_paintWidth, m_paintHeight, legends, subtitle);
                        if (m_toolbar != null) {
                            m_toolbar.updateTabs(errorText, isFinal, legends, request.getData() != null, subtitle);
                        }
                    } else {
                        AppLog.warning("NO chartSubscription when processing error. errorText=" + errorText);
                    }
                } else {
                    if (m_chartSubscription == null) {
                        AppLog.warning("NO chartSubscription when chart is done (could be painted).");
                    } else if (m_chartSubscription.getRecord() == null) {
                        AppLog.warning("NO chartSubscription's params when chart is done (could be painted).");
                    } else {
                        if (m_toolbar != null) {
                            List<String> params = m_chartSubscription.getRecord().getLabels(request);
                            m_toolbar.updateTabs(null, isFinal, params, request.getData() != null, request.getSubtitle());
                        }
                    }
                    // Paintable snapshots are shown even when the subscription or its record is
                    // missing; only the toolbar tab update is skipped.
                    m_chartView.setChartPaintData(data);
                    bitmapIsSet = true;
                }

                ViewUtils.setVisible(m_chartView, bitmapIsSet);
                ViewUtils.setVisible(m_legend, !bitmapIsSet);
            }
        };
        m_handler.post(redrawChartRunnable);
    }

    public void setChartParams(OrderRecord params) {
        if (m_toolbar != null) {
            m_toolbar.updateTitle(params);
        }
    }

    /**
     * Empty here; the toolbar's settings runnable calls it, so a subclass can override it to react
     * to settings changes.
     */
    public void onSettingsChanged() {
    }

    @Override
    public void onChartTouch(ChartTraderLine event, MotionEvent ev) {
    }
}
