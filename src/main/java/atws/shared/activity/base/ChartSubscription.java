/*
 * Keeps an order record's chart fed with bars and repainted. createChartKey turns the persisted
 * chart settings and the contract's abilities into a ChartTask, and requestChartData hands that
 * task to the shared StudyDataLoader. The inner TimeSeriesDataProcessor holds the current task as
 * its key and drops any answer for another task. Accepted data is built into snapshots, which go
 * to chartPaintCallback, the UI listener bound when an activity starts or a listener is added.
 * Most state changes are posted to WorkerThread, while live-order changes are copied into
 * snapshots and synced onto the chart trader's lines. A separate wait for the study config shows a
 * progress hourglass after a short delay.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;

import account.Account;

import atws.activity.base.ActivityListener;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.app.WorkerThread;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartColors;
import atws.shared.chart.ChartDataBuilder;
import atws.shared.chart.ChartDataSnapshot;
import atws.shared.chart.ChartEventListener;
import atws.shared.chart.ChartStateHolder;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.PersistentSettings;

import chart.ChartContract;
import app.chart.ChartTask;
import app.chart.ChartType;
import chart.StudyConfig;

import app.control.Control;
import app.control.OrderRecord;
import control.OrderSide;
import app.control.PriceFormatter;

import data.orders.OrderCollection;

import model.ActivityModel;

import com.connection.connect.MessageListener;

import app.study.ChartDataSource;
import study.StudyDataListener;
import study.StudyDataLoader;
import study.StudyLoadDirection;
import study.StudyRequestType;

import utils.AppLog;
import utils.OrdersSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chart subscription.
 */
public class ChartSubscription<T extends Activity> extends ActivityLifecycleHandler<T, ActivityModel,
        OrderRecord>
        implements ChartEventListener {

    /**
     * Every reach to shared state goes through this singleton: read-only flags, the study data
     * loader, the selected account and connection status.
     */
    protected static Control getApp() {
        return Control.getInstance();
    }

    /**
     * Gives the context for bar width computation, is passed as the ActivityBase of the timer and
     * hourglass states, and hides progress when the study wait ends.
     */
    private final DelegatingActivityController host;

    private atws.shared.activity.liveorders.LiveOrdersModel liveOrdersModel;
    /**
     * Written whenever the orders model reports a change and read by syncWithOrdersModel on the
     * worker thread; volatile so the newest snapshot reference is seen across threads.
     */
    private volatile OrdersSnapshot ordersCopy;

    /**
     * At most one study-config wait is tracked; runWhenStudiesLoaded replaces it only once it is
     * done.
     */
    private ChartSubscription<T>.PendingSubscription pendingSubscription;
    /**
     * Set only when useBitmapThread is on; every repaint path and every new request stops it
     * first.
     */
    private atws.shared.chart.ChartBitmapThread bitmapThread;

    /**
     * True only when this subscription paused the orders model itself, so onDataStop resumes only
     * a model it paused.
     */
    private boolean ordersPaused;
    /**
     * Chart size recorded at the last forced repaint; unbindChart zeroes both, so the next
     * same-key request sees a size difference once a nonzero chart size is reported.
     */
    private int lastChartHeight;
    private int lastChartWidth;
    /**
     * Starts from the shared resources and is replaced by the bound activity's dimension; feeds
     * bar width computation and the bitmap thread.
     */
    private int fontSize = (int) atws.shared.resources.ResourceStrings.getDimension(atws.shared.AppResources.DimenIds.chart_font_size);
    /**
     * Its key is the task currently shown; every data, error and message callback is compared with
     * it before it touches state.
     */
    private final ChartSubscription<T>.TimeSeriesDataProcessor dataProcessor = new TimeSeriesDataProcessor();
    private final atws.shared.chart.ChartTraderModel chartView;
    private final boolean fullScreen;
    private final atws.shared.chart.ChartTraderModel.ChartTraderLineListener chartListener;
    /**
     * The UI listener that receives snapshots; null while no chart is bound, and every paint path
     * checks it.
     */
    private ChartEventListener chartPaintCallback;
    /**
     * Data source last loaded for the current key; null while loading, after the task is dropped
     * and after onDataStop.
     */
    private ChartDataSource chartData;
    /**
     * Text shown instead of bars (loading, error, no chart); cleared when bars arrive.
     */
    private String statusText;

    public static boolean loggingEnabled = false;

    /* when set, chart snapshots are painted on a separate bitmap thread */
    public static boolean useBitmapThread = false;

    /**
     * Only stored and returned here.
     */
    private Bundle chartBundle = new Bundle();

    private final static String noChartMessage = atws.shared.resources.ResourceStrings.getString(atws.shared.AppResources.StringKey.NO_CHART_AVAILABLE);

    /**
     * Rebuilt by each setLiveOrdersModel call; it snapshots the orders and, if bars are loaded,
     * re-syncs the lines and repaints.
     */
    private Runnable ordersChangedListener;

    /**
     * chartView must be assigned before initFromPersistentSettings runs, since that reads the
     * chart mode; so the settings are applied last.
     */
    public ChartSubscription(final DelegatingActivityController parent, final boolean chartFullScreen, final atws.shared.chart.ChartTraderModel chartTraderModel) {
        host = parent;
        fullScreen = chartFullScreen;

        // Any line touch repaints the current data on the worker thread, whether or not the touch
        // is passed on.
        chartListener = new atws.shared.chart.ChartTraderModel.ChartTraderLineListener() {
            @Override
            public void onLineTouch(
                atws.shared.chart.ChartTraderLine line, MotionEvent event) {
                // Regardless of what it is - update the chart.
                WorkerThread.getInstance().post(new Runnable() {
                    public void run() {
                        paintChartData(chartData);
                    }
                });
                // A touch is forwarded only with a line and a bound UI; a line with no side and no
                // pressed side is dropped.
                if (line != null && chartPaintCallback != null) {
                    // Filter out touches based on the line's side and the pressed side.
                    if (line.getSide() == OrderSide.NONE && line.getPressedSide() == null) {
                        // Ignore the new order's line (no side yet) while neither its buy nor its sell button is pressed.
                    } else {
                        chartPaintCallback.onChartTouch(line, event);
                    }
                }
            }
        };

        chartView = chartTraderModel;
        initFromPersistentSettings();
    }

    /**
     * Builds a fresh ChartTraderModel in the given mode.
     */
    public ChartSubscription(final DelegatingActivityController parent, final boolean chartFullScreen, final atws.shared.chart.ChartView.ChartMode chartMode) {
        this(parent, chartFullScreen, new atws.shared.chart.ChartTraderModel(chartMode));
    }

    public atws.shared.chart.ChartTraderModel getChartView() {
        return chartView;
    }

    public atws.shared.activity.liveorders.LiveOrdersModel getLiveOrdersModel() {
        return liveOrdersModel;
    }

    public Bundle getChartBundle() {
        return chartBundle;
    }

    public void setChartBundle(Bundle chartBundle) {
        this.chartBundle = chartBundle;
    }

    /**
     * Applies the persisted auto-parabola setting; exit strategy modes always show it.
     */
    private void initFromPersistentSettings() {
        // The parabola is shown only while the exit strategy tool is enabled. Within that, exit-strategy
        // and post-trade modes show it regardless of the user's setting.
        boolean hasData = getApp().getReadOnlyState().isExitStrategyEnabled();
        // Exit-strategy, no-parabola exit-strategy and post-trade modes count as exit-strategy
        // modes here.
        ChartView.ChartMode character = chartView.getChartMode();
        boolean isExitStrategy = character == ChartView.ChartMode.exitStrategy || character == ChartView.ChartMode.exitStrategyNoParabola || character ==
                ChartView.ChartMode.postTradeExperience;
        // For example, with the exit strategy flag off the result is false in every mode; with it
        // on, the user setting off and the mode exitStrategy, it is true.
        boolean autoShowParabola = hasData && (PersistentSettings.instance.isAutoParabola() || isExitStrategy);
        setAutoParabola(autoShowParabola);
    }

    /**
     * The model is updated at once, while the order-line sync is posted to the worker thread with
     * the other chart state changes.
     */
    public void setAutoParabola(final boolean autoShowParabola) {
        chartView.setAutoParabola(autoShowParabola);
        WorkerThread.getInstance().post(new Runnable() {
            public void run() {
                scheduleOrdersSync();
            }
        });
    }
    
    /**
     * Runs the sync directly; both callers already run on the worker thread.
     */
    private void scheduleOrdersSync() {
        syncWithOrdersModel();
    }

    /**
     * Only activities that implement ChartSizeHost get a paint callback and a bound chart; others
     * start with nothing bound.
     */
    @Override
    public void onActivityStart(final T activity) {
        WorkerThread.getInstance().post(new Runnable() {
            public void run() {
                if (activity instanceof ChartSizeHost) {
                    chartPaintCallback = ((ChartSizeHost) activity).getChartPaintCallback();
                    bindChart(activity);
                }
            }
        });
    }

    /**
     * Unbinds whatever is bound, whatever the activity's type.
     */
    @Override
    public void onActivityStop(final T activity) {
        WorkerThread.getInstance().post(new Runnable() {
            public void run() {
                unbindChart();
            }
        });
    }

    /**
     * Only listeners that implement ChartPaintCallbackProvider bind the chart, using their own
     * paint callback.
     */
    @Override
    public void onListenerAdded(final ActivityListener listener) {
        WorkerThread.getInstance().post(new Runnable() {
            public void run() {
                if (listener instanceof ChartPaintCallbackProvider) {
                    chartPaintCallback = ((ChartPaintCallbackProvider) listener).getChartPaintCallback();
                    bindChart(listener.getActivity());
                }
            }
        });
    }

    /**
     * The unbind is posted, but super runs at once on the calling thread, so it finishes before
     * the chart is unbound.
     */
    @Override
    public void onListenerRemoved(ActivityListener listener) {
        WorkerThread.getInstance().post(new Runnable() {
            public void run() {
                unbindChart();
            }
        });
        super.onListenerRemoved(listener);
    }

    /**
     * Bind the chart to the live data
     */
    private void bindChart(Activity activity) {
        // With no activity nothing is bound and only a warning is logged.
        if (activity != null) {
            final Resources resources = activity.getResources();
            final float textSize = resources.getDimension(atws.shared.AppResources.DimenIds.chart_font_size);
            fontSize = (int) textSize;
            chartView.addListener(chartListener);
            // The settings are applied again and a chart is requested, so a newly bound UI gets
            // fresh bars.
            initFromPersistentSettings();
            refreshChart();
        } else {
            AppLog.warn("ChartSubscription.bindInt: activity is null");
        }
    }

    /**
     * Detaches the line listener and the UI; later snapshots are dropped until a new callback is
     * set.
     */
    private void unbindChart() {
        chartView.removeListener(chartListener);
        chartPaintCallback = null;
        lastChartHeight = lastChartWidth = 0;
    }

    /**
     * The record goes to the chart before refreshChart builds a key from it; the live orders model
     * is paused only if it was running, and ordersPaused marks that this subscription did it.
     */
    @Override
    protected void onDataStart() {
        chartView.setOrderRecord( getRecord() );
        if (liveOrdersModel != null && !liveOrdersModel.isPaused()) {
            liveOrdersModel.pause();
            ordersPaused = true;
        }
        refreshChart();
        requestAlerts();
    }

    /**
     * The loader listener and data are dropped on the worker thread, while the alert
     * unsubscription below runs at once on the caller's thread.
     */
    @Override
    protected void onDataStop(final ActivityModel model) {
        atws.shared.app.WorkerThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                stopBitmapThread();
                getApp().getStudyDataLoader().removeListener(dataProcessor);
                dataProcessor.setKey(null, fullScreen);
                statusText = null;
                chartData = null;
            }
        });

        clearChartState();

        // Resumes only a model this subscription paused and that is still paused.
        if (ordersPaused) {
            if (liveOrdersModel != null && liveOrdersModel.isPaused()) {
                liveOrdersModel.resume();
                ordersPaused = false;
            }
        }
    }

    /**
     * Creates chart key using the current persistent settings
     * and available order parameters. 
     */
    public ChartTask createChartKey() {
        // Only exitStrategy mode counts as non-main; a non-main chart gets no study list, volume
        // study or alert study.
        final boolean main = chartView.getChartMode() != ChartView.ChartMode.exitStrategy;
        final ChartTask result;

        final OrderRecord orderRecord = getRecord();
        String symbol = orderRecord.getSymbol();
        final ChartContract contract = ChartContract.of(orderRecord.getContract());
        String chartTypeKey = PersistentSettings.instance.getChartTypeKey();
        String periodKey = PersistentSettings.instance.getPeriodKey();
        String barSizeKey = PersistentSettings.instance.getBarSizeKey();
        // Indicators need both the user setting and a contract that has them.
        boolean showStudies = PersistentSettings.instance.isShowIndicators() && contract.hasIndicators();
        boolean showVolume = PersistentSettings.instance.isShowVolume();
        boolean showAlerts = PersistentSettings.instance.isShowAlerts();
        String resolvedSymbol = contract.resolveSymbol(symbol);
        // The study list is looked up by the raw symbol, while support is checked on the resolved
        // one.
        List<String> studies = contract.isStudySupported(resolvedSymbol) && main ? getStudyList(symbol) : null;

        ChartType defaultChartType;
        if (contract.prefersLine(symbol)) {
            defaultChartType = ChartType.LINE;
        } else {
            defaultChartType = ChartType.BAR;
        }

        ChartType chartType;
        // With no saved chart type the symbol's default is used; the next check also covers a
        // saved key that fromKey maps to null.
        if (chartTypeKey != null) {
            chartType = ChartType.fromKey(chartTypeKey);
        } else {
            chartType = defaultChartType;
        }

        if (chartType == null) {
            // default chart type for this symbol.
            chartType = defaultChartType;
        }

        List<String> barSizes = contract.getBarSizes(symbol);
        List<String> periods = contract.getPeriods(symbol);
        // Bar sizes count as selectable only when the contract offers more than one.
        boolean hasAllowedBarSizes = barSizes.size() > 1;
        boolean prefersLine = contract.prefersLine(symbol);
        boolean allowBarSizes = hasAllowedBarSizes || !prefersLine;

        /* If we are using the bar chart - pick the latest bar size selected
            otherwise, use the period. */
        if (!prefersLine || (allowBarSizes && AppLog.isNotEmpty(barSizeKey))) {
            // Bar mode is taken when the contract does not prefer lines, or when it does but bar
            // sizes are allowed and one is saved; a saved LINE type turns into BAR here.
            if (chartType == ChartType.LINE) {
                chartType = ChartType.BAR;
            }

            // Bar mode always clears the period; a saved bar size is kept only if the contract
            // lists it, otherwise the closest listed size is chosen.
            if (!AppLog.isEmpty(barSizeKey) && barSizes.contains(barSizeKey)) {
                periodKey = null;
            } else {
                periodKey = null;
                barSizeKey = pickClosestBarSize(barSizeKey, barSizes);
            }
        } else {
            // They are using the "Line" chart.
            if (AppLog.isEmpty(periodKey) || !periods.contains(periodKey)) {
                // A missing or unlisted period falls back to the last listed period; this needs a
                // non-empty periods list, since get(-1) throws.
                periodKey = periods.get(periods.size() - 1);
            }
            // Both branches clear the bar size; only when bars are not allowed or the period is
            // not supported is the type forced to LINE.
            if (allowBarSizes && contract.isSupportedPeriod(symbol, periodKey)) {
                barSizeKey = null;
            } else {
                // even though they have Line selected and we can't show bars - then we have to show lines.
                barSizeKey = null;
                chartType = ChartType.LINE;
            }
        }
        // Volume and alert studies are requested only for main charts with the matching setting
        // on.
        String[] volumeStudy = showVolume && main ? contract.getVolumeSpec(symbol).getStudyNames() : null;
        String[] alertStudy = showAlerts && main ? contract.getAlertSpec().getStudyNames() : null;
        // The task is built with load direction NONE; requestBarSize can later change the
        // direction through withSelection.
        result = new ChartTask(getActivityModel(), resolvedSymbol, periodKey, barSizeKey, chartType, volumeStudy, alertStudy,
                studies, showStudies, StudyPeriodHelper.isDefaultBarSize(symbol), StudyLoadDirection.NONE);

        return result;
    }

    /**
     * Returns null when the symbol is null, study config is not allowed, or the study list is
     * disabled.
     */
    public static List<String> getStudyList(String symbol) {
        if (symbol != null && getApp().getReadOnlyState().isAllowStudyConfig()) {
            if (PersistentSettings.instance.isStudyListEnabled()) {
                return StudyConfig.getStudies(symbol);
            }
        }
        return null;
    }

    /**
     * Does nothing until a record is set; the request does not save settings.
     */
    public void refreshChart() {
        if (getRecord() != null) {
            requestChartData(createChartKey(), false);
            chartView.onParabolaToggle();
        }
    }

    /**
     * Clearing the key first makes the next request unequal to the current key, so it takes the
     * new-data path and shows the loading message.
     */
    public void resetChart() {
        dataProcessor.setKey(null, fullScreen);
        getApp().getStudyDataLoader().cancelAll();
        refreshChart();
    }

    /**
     * Requests chart data
     */
    public void requestChartData(final ChartTask task, final boolean saveSettings) {
        // A disposed model stops the request before anything is saved or posted.
        ActivityModel activityModel = task.getModel();
        if (activityModel != null && activityModel.isDisposed()) {
            return;
        }
        // Settings are saved on the caller's thread, before the posted request runs.
        if (saveSettings) {
            saveChartKey(task);
        }
        WorkerThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int newHeight =
                        getChartHeight();
                int newWidth =
                        getChartWidth();
                if (Control.isDemoMode()) {
                    AppLog.log("Subscribe to chart:", true);
                }
                ChartTask currentKey = dataProcessor.getKey();
                StudyDataLoader loader = getApp().getStudyDataLoader();
                // This first call passes no listener; its boolean result, with key equality,
                // decides whether only a repaint is needed.
                boolean wasSubscribed = loader.requestData(task, computeBarWidth(task), StudyRequestType
                        .QUOTE_DETAILS);
                // A reset mode re-requests with the listener and keeps the key and status; an
                // equal, already subscribed task may only repaint; anything else becomes the new
                // key with a loading message.
                if (task.getRequestMode().isReset()) {
                    requestWithListener();
                } else if (AppLog.areEqual(task, currentKey) && wasSubscribed) {
                    if (Control.isDemoMode()) {
                        AppLog.log("Chart keys are equal:" + task.getKey(), true);
                    }
                    // The UI needs to be ready and shown!
                    if (chartPaintCallback != null) {
                        // The UI & data are available, but the sizes may have changed.
                        // if the sizes have changed, then resend the information.
                        if ((chartData != null || statusText != null) &&
                                ((lastChartHeight != newWidth) || (lastChartWidth != newHeight) || task
                                        .getChartType() != currentKey.getChartType())) {

                            // A forced repaint happens only when something is shown and the
                            // recorded size or the chart type changed; the new task becomes the
                            // key, so its chart type is used.
                            dataProcessor.setKey(task, fullScreen);
                            if (Control.isDemoMode()) {
                                if (lastChartWidth != newHeight) {
                                    AppLog.log("Chart width changed form:" + lastChartWidth + " to:" + newHeight,
                                            true);
                                } else if (lastChartHeight != newWidth) {
                                    AppLog.log("Chart height changed form:" + lastChartHeight + " to:" + newWidth,
                                            true);
                                } else {
                                    AppLog.log("Chart bitmap is empty", true);
                                }
                            }
                            stopBitmapThread();
                            // Records the sizes that the next same-key request compares against.
                            lastChartWidth = newHeight;
                            lastChartHeight = newWidth;
                            if (chartData != null) {
                                // Bars are painted only when there are bars and both recorded
                                // sizes are nonzero; otherwise the no-chart message is shown.
                                if (chartData.getBarCount() > 0 && lastChartWidth > 0 && lastChartHeight > 0) {
                                    paintChartData(chartData);
                                } else {
                                    statusText = noChartMessage;
                                }
                            }
                            if (statusText != null) {
                                renderChart();
                            }
                        }
                    } else {
                        if (Control.isDemoMode()) {
                            AppLog.log("Delegate is null", true);
                        }
                    }
                } else {
                    if (Control.isDemoMode()) {
                        AppLog.log("New chart data requested for period:" + task.getKey(), true);
                    }
                    // The key changes before the loading message and request, so late answers for
                    // the old task fail the equality checks and are dropped.
                    dataProcessor.setKey(task, fullScreen);
                    stopBitmapThread();
                    statusText = atws.shared.resources.ResourceStrings.getString(atws.shared.AppResources.StringKey.LOADING_X, task.getSymbol());
                    chartData = null;
                    // The reset flag makes the loading snapshot replace whatever chart was shown.
                    renderChartNow(true);
                    requestWithListener();
                }
            }

            // Resets the first-response flag so onChartResponse fires once for this request's
            // first data.
            private void requestWithListener() {
                dataProcessor.resetFirstTime();
                StudyDataLoader loader = getApp().getStudyDataLoader();
                loader.requestData(task, computeBarWidth(task), StudyRequestType.QUOTE_DETAILS, dataProcessor);
            }

            // Uses the current font size, so a width taken after bindChart follows the activity's
            // dimension.
            private int computeBarWidth(ChartTask task) {
                final float textSize = fontSize;
                return ChartDataBuilder.computeBarWidth(host.getContext(), (int) textSize,
                        task.getBarSizeKey());
            }
        });

    }

    /**
     * Saves chart bar size, period and chart type selected by the user
     */
    protected void saveChartKey(ChartTask task) {
        // A bar size and a period exclude each other in the settings; if a task carries both, the
        // period is saved last and clears the bar size.
        String barSizeKey = task.getBarSizeKey();
        if (AppLog.isNotEmpty(barSizeKey)) {
            PersistentSettings.instance
                    .setSubscriptionSource("SUBSCRIPTION_CHANGER");
            PersistentSettings.instance.setBarSizeKey(barSizeKey);
            PersistentSettings.instance.setPeriodKey(null);
        }

        String periodKey = task.getPeriodKey();
        if (AppLog.isNotEmpty(periodKey)) {
            PersistentSettings.instance.setPeriodKey(periodKey);
            PersistentSettings.instance.setBarSizeKey(null);
        }

        // The chart type is always saved, even when neither key is set.
        PersistentSettings.instance.setChartTypeKey(task.getChartType().getKey());
    }

    /**
     * An empty bar size changes nothing; otherwise it is written both as the saved size and as the
     * current key.
     */
    protected void saveBarSize(String barSize) {
        if (AppLog.isNotEmpty(barSize)) {
            PersistentSettings.instance.setSavedBarSize(barSize);
            PersistentSettings.instance.setBarSizeKey(barSize);
        }
    }

    /**
     * Always tags the snapshot with the current key, not the task that produced it.
     */
    private void notifyChartPaint(ChartDataSnapshot data) {
        if (chartPaintCallback != null) {
            chartPaintCallback.onDataUpdate(dataProcessor.getKey(), data);
        }
    }

    private void renderChart() {
        renderChartNow(false);
    }

    /**
     * Sends the current status text for the current key; reset is true only for the loading
     * message of a new request.
     */
    private void renderChartNow(boolean reset) {
        paintChartPayload(dataProcessor.getKey(), statusText, reset);
    }

    private void paintChartMessage(final ChartTask task, final String message) {
        final boolean reset = false;
        paintChartPayload(task, message, reset);
    }

    /**
     * Nothing is sent while no UI is bound.
     */
    private void paintChartPayload(final ChartTask task, final String message, boolean reset) {

        if (chartPaintCallback != null) {
            chartPaintCallback.onDataUpdate(task, new ChartDataSnapshot(message, reset));
        }
    }
    /**
     * Only a live thread is cancelled, interrupted and released; a finished thread's reference
     * stays until the next paint replaces it.
     */
    private void stopBitmapThread() {
        if (bitmapThread != null && bitmapThread.isAlive()) {
            bitmapThread.cancel();
            bitmapThread.interrupt();
            bitmapThread = null;

        }
    }

    /**
     * Reports zero while no UI is bound, and requestChartData compares these values with the
     * recorded size.
     */
    @Override
    public int getChartWidth() {
        return chartPaintCallback != null ? chartPaintCallback.getChartWidth() : 0;
    }

    @Override
    public int getChartHeight() {
        return chartPaintCallback != null ? chartPaintCallback.getChartHeight() : 0;
    }

    /**
     * With no UI bound every activity model is accepted.
     */
    @Override
    public boolean canHandle(final ActivityModel activityModel) {
        return chartPaintCallback != null ? chartPaintCallback.canHandle(activityModel) : true;
    }

    @Override
    public ChartColors getRenderer() {
        return chartPaintCallback != null ? chartPaintCallback.getRenderer() :
                ChartColors.DEFAULT;
    }

    /**
     * Does nothing here; touches from chartListener go straight to chartPaintCallback.
     */
    @Override
    public void onChartTouch(
            atws.shared.chart.ChartTraderLine line, MotionEvent event) {
    }

    /**
     * Receives snapshots both from paintChartData and from the bitmap thread, which gets this
     * subscription as its listener; only the current key's snapshot is passed on and its message
     * becomes the status.
     */
    @Override
    public void onDataUpdate(final ChartTask task, final atws.shared.chart.ChartDataSnapshot data) {
        WorkerThread.getInstance().post(new Runnable() {
            public void run() {
                if (AppLog.areEqual(task, dataProcessor.getKey())) {
                    statusText = data.getMessage();
                    notifyChartPaint(data);
                }
            }
        });
    }

    /**
     * Errors for any other task are ignored; the current one replaces the status and is painted.
     */
    @Override
    public void onError(final String error, final ChartTask task) {
        WorkerThread.getInstance().post(new Runnable() {
            public void run() {
                if (AppLog.areEqual(task, dataProcessor.getKey())) {
                    statusText = error;
                    renderChart();
                }
            }
        });
    }

    /**
     * Repaints chart data using the current chart key.
     */
    private void paintChartData(ChartDataSource data) {
        // Nothing is painted without a current key or data.
        ChartTask key = dataProcessor.getKey();
        if (key == null || data == null) {
            return;
        }

        ChartDataSnapshot chartSnapshot;
        // Studies are drawn only when the key carries at least one study name.
        final boolean showStudies = key.getStudyNames() != null && key.getStudyNames().length > 0;
        data.reset();
        if (data.getBarCount() > 0) {
            final ChartDataBuilder dataBuilder = new ChartDataBuilder(data, showStudies, key.getChartType(), false,
                    chartView);
            chartSnapshot = new ChartDataSnapshot.BarSnapshot(dataBuilder, showStudies, fullScreen, true, chartView.getChartMode());
        } else {
            // Zero bars turn into the no-chart message rather than an empty chart.
            statusText = noChartMessage;
            chartSnapshot = new ChartDataSnapshot(statusText);
        }

        // With the bitmap thread the snapshot is handled off the worker thread; otherwise it goes
        // through onDataUpdate, which posts it and checks the key.
        if (useBitmapThread) {
            bitmapThread = new ChartBitmapThread(this, data, getActivityModel(), chartSnapshot, fontSize);
            bitmapThread.start();
            if (Control.isDemoMode()) {
                AppLog.log("Bitmap thread started:" + key.getModel() + " " + data.describe(), true);
            }
        } else {
            // Uses the data's own task, so a snapshot built from another task's data fails the key
            // check.
            onDataUpdate(data.getTask(), chartSnapshot);
            if (Control.isDemoMode()) {
                AppLog.log("Will use realtime chart painting:" + key.getModel() + " " + data.describe(), true);
            }
        }
    }

    /** The provider's chart gets the chart's paints from now on. */
    public void setChartPaintCallback(ChartPaintCallbackProvider provider) {
        // Replaces the UI listener without attaching the line listener or requesting data.
        chartPaintCallback = provider.getChartPaintCallback();
    }

    /** The provider's chart (while it is the one painted) gets no more paints. */
    public void removeChartPaintCallback(ChartPaintCallbackProvider provider) {
        // Compares references, so a different provider's callback is never cleared.
        if (chartPaintCallback == provider.getChartPaintCallback()) {
            chartPaintCallback = null;
        }
    }

    /** Shows the chart of the record: it becomes the chart's record and its bars are requested. */
    public void loadChart(ActivityModel model, OrderRecord record) {
        // The record is set before the refresh, since createChartKey reads it.
        setRecord(model, record);
        refreshChart();
    }

    /**
     * Keeps the current period and bar size and asks for more history with the BACKWARD direction.
     */
    public void reloadChart() {
        requestBarSize( null, true);
    }

    public void changeBarSize(String barSize) {
        requestBarSize(barSize, false);
    }

    /**
     * For example, when the current key has a period, a selection of a period key is sent as the
     * period with no bar size; in bar mode it becomes the bar size. If both end up empty, only a
     * warning is logged.
     */
    public void requestBarSize(String selection, boolean pickBoth) {
        ChartTask task = createChartKey();
        StudyLoadDirection forward = StudyLoadDirection.NONE;
        String barSize = null;
        String period;

        if( pickBoth ) {
            forward = StudyLoadDirection.BACKWARD;
            period = task.getPeriodKey();
            barSize = task.getBarSizeKey();
        } else if (task.getPeriodKey() != null) {
            // In period mode the selection is a period, otherwise a bar size.
            period = selection;
        } else {
            period = null;
            barSize = selection;
        }

        if (AppLog.isEmpty(barSize) && AppLog.isEmpty(period)) {
            AppLog.warn("TimeSeries & Bar Size selector failed to select proper value:" + selection);
        } else {
            // saveBarSize ignores a null bar size, and the request with saving on also stores the
            // period or bar size and the type.
            saveBarSize(barSize);
            ChartTask requestKey = task.withSelection(barSize, period, forward);
            requestChartData(requestKey, true);
        }
    }
    /**
     * Sets order activity model to copy orders from
     */
    public void setLiveOrdersModel( LiveOrdersModel model ) {
        // The old model's listener is removed first; the new runnable is built even for a null
        // model but is registered only on a non-null one.
        unsubscribeOrders();
        liveOrdersModel = model;
        // a chart given the orders shows them as the chart trader's lines
        chartView.setShowLiveOrders(model != null);
        ordersChangedListener = new Runnable() {
            @Override
            public void run() {

                // chartData is read once; the sync and repaint are posted only when bars are
                // already loaded, and onDataLoaded syncs otherwise.
                final ChartDataSource data = chartData;
                final OrderCollection orders = liveOrdersModel.getOrders();
                if (atws.shared.chart.ChartTraderModel.isDebugEnabled()) {
                    AppLog.debug("orders changed (num=" + orders.size() + ") - chart repaint? m_data=" + data);
                }
                // The snapshot is taken on the notifying thread, before the posted sync reads it.
                ordersCopy = new OrdersSnapshot(orders);
                if (data != null) {
                    WorkerThread.getInstance().post(new Runnable() {
                        public void run() {
                            syncWithOrdersModel();
                            paintChartData(chartData);
                        }
                    });
                }
            }
        };
        if (liveOrdersModel != null) {
            liveOrdersModel.addListener(ordersChangedListener);
        }
    }

    /**
     * Only detaches; the model and runnable fields stay set.
     */
    private void unsubscribeOrders() {
        if (ordersChangedListener != null && liveOrdersModel != null) {
            liveOrdersModel.removeListener(ordersChangedListener);
        }
    }

    public void stopOrderListening() {
        unsubscribeOrders();
    }

    /**
     * Syncing needs a price rule, which comes from loaded data, plus the orders model and a
     * snapshot; if any is missing, an error is logged and the lines stay as they are.
     */
    private void syncWithOrdersModel() {
        final OrdersSnapshot orders1 = ordersCopy;
        final PriceFormatter priceRule = getPriceRule();
        if (priceRule != null) {
            if (liveOrdersModel != null) {
                if (orders1 != null) {
                    chartView.syncWithOrders(orders1, priceRule);
                } else {
                    AppLog.error("syncWithOrdersModel() no ordersCopy - ignore");
                }
            } else {
                AppLog.error("syncWithOrdersModel() no ordersModel ignore");
            }
        } else {
            AppLog.error("syncWithOrdersModel() no priceRule - ignore");
        }
    }

    /**
     * Null until a data source is loaded for the current key.
     */
    public PriceFormatter getPriceRule() {
        ChartDataSource dataSource = chartData;
        return dataSource != null ? dataSource.getRuleHolder().getPriceRule() : null;
    }

    /**
     * Subscribe to alerts
     */
    private void requestAlerts() {
        // Without a selected account no alert source is set; the symbol and description only feed
        // the debug log.
        final Account account = getApp().getSelectedAccount();

        if( account == null ){
            return;
        }

        final OrderRecord orderRecord = getRecord();
        final String shortSymbol = orderRecord.getShortSymbol();
        final String contractDescription1 = orderRecord.getContractDescription();

        if( ChartTraderModel.isDebugEnabled() ){
            AppLog.debug("requestAlerts  shortSymbol=" + shortSymbol + "; contractDescription1=" + contractDescription1 + " ...");
        }

        chartView.setAlertSource(account);
    }

    /**
     * Undoes requestAlerts by unsubscribing the chart from alerts.
     */
    private void clearChartState() {
        chartView.unsubscribeForAlerts();
    }

    /**
     * A single allowed size is returned without parsing, and an empty list throws. For example,
     * "2h" is 120 minutes; against "1h", "4h" and "1d" (60, 240, 1440) the differences are 60, 120
     * and 1320, so "1h" wins.
     */
    private String pickClosestBarSize(String barSize, List<String> allowedIntervalSizes) {
        if( allowedIntervalSizes.size() == 1 ){
            return allowedIntervalSizes.get(0);
        }
        if( allowedIntervalSizes.size() == 0 ){
            throw new IllegalArgumentException("No allowed sizes for bar chart");
        }

        // An unparsable or null request counts as zero minutes, which picks the shortest listed
        // size.
        Integer requestedMinutes = barSize != null ? parseBarSizeMinutes(barSize.toLowerCase()) : null;
        if( requestedMinutes == null ){
            requestedMinutes = 0;
        }

        int minDiff = Integer.MAX_VALUE;
        Integer closestSize = null;
        // Sizes that don't parse are left out; two strings with the same minutes keep the later
        // one, and with the strict comparison HashMap iteration order decides ties.
        Map<Integer,String> map = new HashMap<Integer, String>();
        for(String sizeString : allowedIntervalSizes){
            Integer sizeMinutes = parseBarSizeMinutes(sizeString.toLowerCase());
            if( sizeMinutes != null ) {
                map.put(sizeMinutes,sizeString);
            }
        }
        for(Integer minutes: map.keySet()){
            int diff = Math.abs(requestedMinutes - minutes);
            if( diff < minDiff ){
                minDiff = diff;
                closestSize = minutes;
            }
        }
        return map.get(closestSize);
    }

    /**
     * Converts a lowercase size to minutes; "min" is checked before "m" so "5min" is not read as
     * months. For example, "3d" gives 3 × 1440 = 4320, "m" counts 30 days and "y" 365.
     */
    private Integer parseBarSizeMinutes(String barSize) {
        // min, h, d, w, m, or y
        String sizeStr = null;
        Integer multimplicator = null;
        if( barSize.endsWith("min") ){
            sizeStr = barSize.substring(0, barSize.indexOf("min"));
            multimplicator = 1;
        }else if( barSize.endsWith("h") ){
            sizeStr = barSize.substring(0, barSize.indexOf("h"));
            multimplicator = 60;
        }else if( barSize.endsWith("d") ){
            sizeStr = barSize.substring(0, barSize.indexOf("d"));
            multimplicator = 60*24;
        }else if( barSize.endsWith("w") ){
            sizeStr = barSize.substring(0, barSize.indexOf("w"));
            multimplicator = 60*24*7;
        }else if( barSize.endsWith("m") ){
            sizeStr = barSize.substring(0, barSize.indexOf("m"));
            multimplicator = 60*24*30;
        }else if( barSize.endsWith("y") ){
            sizeStr = barSize.substring(0, barSize.indexOf("y"));
            multimplicator = 60*24*365;
        }

        // An unknown suffix or empty prefix gives null; a non-numeric prefix is logged and also
        // gives null.
        if( AppLog.isNotEmpty(sizeStr) ){
            try{
                return Integer.parseInt(sizeStr)*multimplicator;
            }catch(NumberFormatException e){
                AppLog.error("Can't parse string to number. String: " + sizeStr);
            }
        }

        return null;
    }

    /**
     * The loader listener for chart requests; its key is the task currently shown, and equals and
     * hashCode depend on that key and the flag, so they change with each setKey.
     */
    private class TimeSeriesDataProcessor implements StudyDataListener {

        /**
         * Volatile because the key is set and read from the worker thread and from the calling
         * threads of requestChartData and paint callbacks.
         */
        private volatile ChartTask m_key;
        private volatile boolean m_fullScreen;
        /**
         * Read and reset only inside runnables posted to the worker thread.
         */
        private boolean m_firstTime = true;

        ChartTask getKey() {
            return m_key;
        }

        void setKey(ChartTask key, boolean fullScreen) {
            m_key = key;
            m_fullScreen = fullScreen;
        }
        /**
         * m_key is left unchanged here; a dropped task (null replacement) clears the data and
         * shows the reason, and a replaced one gets the reason painted under the replacement task.
         */
        @Override
        public void onTaskChanged(final ChartTask original, final ChartTask replaced, final String reason) {
            WorkerThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (AppLog.areEqual(m_key, original)) {
                        if (replaced == null) {
                            chartData = null;
                            statusText = reason;
                            renderChart();
                        } else {
                            paintChartMessage(replaced, reason);
                        }
                    }
                }
            });
        }

        @Override
        public void onDataLoaded(final ChartTask task, final ChartDataSource data) {

            WorkerThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Data for any other task is dropped, even when it arrives after a newer
                    // request.
                    if (AppLog.areEqual(m_key, task)) {
                        chartData = data;
                        if (chartData != null) {
                            if (atws.shared.chart.ChartTraderModel.isDebugEnabled()) {
                                AppLog.debug("got chart data, " + (ordersCopy == null ? "ordersCopy==null" :
                                        "orders num=" + ordersCopy.size()));
                            }
                            // Order lines are synced before the paint, so the repaint shows lines
                            // priced with this data's price rule.
                            if (liveOrdersModel != null) {
                                syncWithOrdersModel();
                            }
                            if (m_firstTime) {
                                chartView.onChartResponse();
                                m_firstTime = false;
                            }
                        }
                        // Cleared even when the data is null, and the paint below is skipped while
                        // no UI is bound.
                        statusText = null;
                        if (chartPaintCallback != null) {
                            stopBitmapThread();
                            // Null data counts as zero bars and goes to onError, which checks the
                            // key again before showing the no-chart message.
                            int barCount = chartData != null ? chartData.getBarCount() : 0;
                            AppLog.debug( "got "+barCount + " chart bars" );
                            if (barCount > 0) {
                                paintChartData(chartData);
                            } else {
                                onError(noChartMessage, task);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TimeSeriesDataProcessor that = (TimeSeriesDataProcessor) o;
            return AppLog.areEqual(m_key, that.m_key) &&
                            m_fullScreen == that.m_fullScreen
                    ;

        }

        @Override
        public int hashCode() {
            // Mixes the flag into the key's hash, so equal processors give equal hashes.
            int result = (m_fullScreen ? 31 : 0);
            result += (m_key != null ? m_key.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Includes the identity hash, which tells apart processors that are equal by value.
            return "TimeSeriesDataProcessor[#" + System.identityHashCode(this) + " " + hashCode() +
                    "; fullScreen=" + m_fullScreen + "; m_key=" + m_key +
                    "]"
                    ;
        }

        public void resetFirstTime() {
            m_firstTime = true;
        }
    }


    /**
     * A call made while a wait is still pending is ignored, and its runnable never runs. On
     * success the primary and secondary study keys are saved and the chart state holder is cleared
     * before onLoaded runs.
     */
    public void runWhenStudiesLoaded(final Runnable onLoaded) {
        if (pendingSubscription == null || pendingSubscription.isDone()) {
            pendingSubscription = new PendingSubscription();
            pendingSubscription.waitForStudies(new Runnable() {
                @Override
                public void run() {
                    PersistentSettings.instance.setStudyKeyPrimary(StudyConfig.KEY_PRIMARY);
                    PersistentSettings.instance.setStudyKeySecondary(StudyConfig.KEY_SECONDARY);
                    ChartStateHolder.clear();
                    onLoaded.run();
                }
            });
        }
    }

    /**
     * Waits for the study config once: it runs at once if the config is loaded, otherwise it
     * watches for disconnection, shows an hourglass after a delay and runs the callback when the
     * config arrives unless the hourglass's runnable has already run.
     */
    private class PendingSubscription {
        private boolean studiesLoaded;
        private boolean finished;

        /**
         * Given to the hourglass as its cancel runnable; once it has run, isDone is true and the
         * whenLoaded callback logs an error instead of running onLoaded.
         */
        private Runnable studiesLoadedListener = new Runnable() {
            @Override public void run() {
                studiesLoaded = true;
            }
        };
        private LoadingHourglassState waitingTask;
        private TimerState timerState;
        /**
         * Stops the hourglass and hides progress only if the hourglass was ever shown.
         */
        private final Runnable cancelTask = new Runnable() {
            @Override
            public void run() {
                if (waitingTask != null) {
                    waitingTask.stop();
                    waitingTask = null;
                    host.hideProgress();
                }
            }
        };

        public boolean isDone() {
            return studiesLoaded || finished;
        }

        public void waitForStudies(final Runnable onLoaded) {
            // Already loaded: the callback runs synchronously and no listener or timer is created.
            if (StudyConfig.isLoaded()) {
                onLoaded.run();
                finished = true;
                return;
            }
            // Removes itself on the first message; only a disconnect at that moment cancels the
            // wait, and later disconnects are not watched.
            final MessageListener messageListener = new MessageListener() {
                @Override public void onMessage() {
                    Control.getInstance().removeMessageListener(this);
                    if (!Control.getInstance().isConnected()) {
                        AppLog.warn("Disconnected while waiting Studies config. cancel and dismiss");
                        cancelPending();
                        finished = true;
                    }
                }
            };
            Control.getInstance().addMessageListener(messageListener);
            // The hourglass appears only when the config takes longer than the timer's delay, so
            // quick loads show no progress.
            timerState = new TimerState(host) {
                @Override
                protected void onTimeout() {
                    waitingTask = new LoadingHourglassState(host, true, studiesLoadedListener);
                    waitingTask.advanceState();
                }

                @Override
                public String toString() {
                    return "ChartSubscription.TimerState";
                }
            };
            timerState.advance();
            // The disconnect listener, timer and hourglass are cleaned up before the callback
            // decides whether to run onLoaded.
            StudyConfig.whenLoaded(new Runnable() {
                @Override public void run() {
                    Control.getInstance().removeMessageListener(messageListener);
                    cancelPending();
                    if (studiesLoaded) {
                        AppLog.error("got StudyConfig but request already canceled");
                    } else {
                        onLoaded.run();
                    }
                    finished = true;
                }
            });

        }

        /**
         * The timer stops at once on the calling thread; the hourglass teardown is posted to the
         * worker thread.
         */
        void cancelPending() {
            if (timerState != null) {
                timerState.stop();
                timerState = null;
            }

            WorkerThread.getInstance().post(cancelTask);
        }
    }

    /**
     * onStart schedules a one-shot 300 ms timeout on its own Timer thread, and onTimeout runs on
     * that thread; the null check keeps a stopped state from firing.
     */
    abstract class TimerState extends ActivityBase.TimedState {

        private Timer timer;

        TimerState(ActivityBase activity) {
            // A qualified superclass constructor call, required because TimedState is an inner
            // class of ActivityBase.
            activity.super();
        }

        void advance() {
            complete();
        }

        @Override protected void onStart() {
            final TimerTask timerTask = new TimerTask() {
                @Override public void run() {
                    if (timer != null) {
                        onTimeout();
                    }
                }
            };
            timer = new Timer("TimerState");
            timer.schedule(timerTask, 300);
        }

        /**
         * Cancelling the timer also ends its thread before the base state is stopped.
         */
        @Override public boolean stop() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return super.stop();
        }

        /**
         * Pause and resume do nothing, so the timeout keeps running while the activity is paused.
         */
        @Override public void onPause() {
        }

        @Override public void onResume() {
        }

        protected abstract void onTimeout();
    }

    /**
     * The progress shown during a slow study-config load; advanceState completes it like advance
     * does for TimerState.
     */
    private class LoadingHourglassState extends ActivityBase.Hourglass {
        LoadingHourglassState(ActivityBase activity, boolean uninterruptable, Runnable cancelTask) {
            activity.super(uninterruptable, cancelTask);
        }

        void advanceState() {
            complete();
        }

        @Override public String toString() {
            return "ChartSubscription.LoadingHourglassState";
        }
    }

    /**
     * Activities implementing this are bound to the chart when they start, using their paint
     * callback.
     */
    public interface ChartSizeHost {
        void updateChartSize();
        ChartEventListener getChartPaintCallback();
    }

    /**
     * Listeners implementing this are bound when added; setChartPaintCallback and
     * removeChartPaintCallback also take it.
     */
    public interface ChartPaintCallbackProvider {
        /**
         * Get chart paint callback
         */
        ChartEventListener getChartPaintCallback();
    }
}
