/*
 * Controls the scanners list screen: it subscribes the model when data starts, unsubscribes on
 * stop or hide, and refreshes the model's table on bind and on load failures. While cloud scanners
 * are enabled it also listens to the CloudScannersManager for as long as data runs. Failures are
 * shown through the error handler. Retry posts a task to the worker thread that clears the
 * refresher and restarts.
 */
package atws.activity.scanners;

import android.app.Activity;

import utils.AppLog;

import atws.app.SubscriptionKeys;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.scanners.CloudScanners;
import atws.shared.activity.scanners.CloudScannersListener;
import atws.shared.activity.scanners.CloudScannersManager;
import atws.shared.activity.scanners.ScannersListModel;
import atws.shared.app.WorkerThread;

import callbacks.ScannersListListener;

/**
 * Controller for scanner's table.
 */
public class ScannersListController extends ActivityBase implements ScannersListListener, CloudScannersListener {

    /**
     * Inner class instance tied to this controller, used to show failures.
     */
    private ActivityBase<ScannersListActivity>.ErrorHandler errorHandler = new ErrorHandler();

    private ScannersListModel model;

    /**
     * Inner class instance; onRefresh starts it and the retry task clears it.
     */
    private ActivityBase<ScannersListActivity>.Refresher refresher = new Refresher();

    ScannersListController(ScannersListModel model, SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.model = model;
        SubscriptionKeys.register(this);
    }

    @Override
    public ScannersListModel getModel() {
        return model;
    }

    @Override public void onFailed(String errorMsg) {
        AppLog.err("Failed to receive scanners!" + errorMsg);
        errorHandler.showError(errorMsg, errorCallback);
    }

    @Override
    public void retry() {
        // The restart runs on the worker thread, not on the caller's thread.
        WorkerThread.getInstance().post(refreshTask);
    }

    private final Runnable refreshTask = new Runnable() {
        @Override public void run() {
            // The refresher is cleared before restart.
            refresher.clear();
            restart();
        }
    };

    @Override public void onRefresh() {
        refresher.start();
    }

    @Override protected void unbindActivity(Activity activity) {
        unbindActivity((ScannersListActivity) activity);
    }

    @Override protected void bindActivity(Activity activity) {
        bindActivity((ScannersListActivity) activity);
    }

    @Override protected void hideActivity(Activity activity) {
        hideActivity((ScannersListActivity) activity);
    }

    protected void bindActivity(ScannersListActivity activity) {
        activity.bindTable();
        super.bindActivity(activity);
        // Refreshed after the base bind, so the newly bound table redraws from the model.
        model.getTable().refresh();
    }

    protected void unbindActivity(ScannersListActivity activity) {
        activity.unbindTable();
        super.unbindActivity(activity);
    }

    @Override protected void onDataStart() {
        model.subscribe();
        SubscriptionKeys.register(this);
        AppLog.log("Scanners list subscribed", true);
        // The listener is added only when cloud scanners are enabled; onDataStop checks the same
        // condition before removing it.
        if (CloudScanners.isEnabled()) {
            CloudScannersManager.instance().addListener(this);
        }
    }

    @Override protected void onDataStop() {
        model.unsubscribe();
        AppLog.log("Scanners list unsubscribed", true);
        if (CloudScanners.isEnabled()) {
            CloudScannersManager.instance().removeListener(this);
        }
    }

    protected void hideActivity(ScannersListActivity activity) {
        super.hideActivity(activity);
        // The model is unsubscribed after the base hide.
        model.unsubscribe();
    }

    @Override public void onLoadFailed() {
        // A failed load only redraws the table; no error is shown.
        model.getTable().refresh();
    }

    @Override public void onCloudFailed() {
        AppLog.err("Failed loading cloud scanners");
        model.getTable().refresh();
    }
}
