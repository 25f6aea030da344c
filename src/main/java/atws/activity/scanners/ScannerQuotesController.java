/*
 * Connects a scanner quotes model to the scanner activity, starting and stopping the model's quote
 * subscription as data starts and stops and as the activity is hidden or bound again. The generic
 * Activity callbacks cast to ScannerActivity and forward to typed overloads, which bind or unbind
 * the activity's table around the base class calls. Hiding unsubscribes the model while the
 * controller itself stays subscribed, which is why binding checks isSubscribed() and subscribes
 * the model again. Failures and resubscriptions are passed on to the bound activity when there is
 * one.
 */
package atws.activity.scanners;

import android.app.Activity;

import utils.AppLog;

import atws.app.SubscriptionKeys;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.activity.base.WebDrivenSubscription;
import atws.shared.activity.scanners.ScannerQuotesModel;
import atws.shared.activity.scanners.ScannerQuotesSource;

import model.ActivityModel;

import quotes.records.TableRecord;

import java.util.Arrays;

/**
 * Controller for scanner's quotes table.
 */
public class ScannerQuotesController extends DelegatingActivityController implements ScannerQuotesSource {
    private ScannerQuotesModel model;

    ScannerQuotesController(ScannerQuotesModel model, SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.model = model;
        // Registration happens here and again in onDataStart.
        SubscriptionKeys.register(this);
    }

    @Override public ScannerQuotesModel getModel() {
        return model;
    }

    @Override public WebDrivenSubscription<ScannerActivity> getActivityHandler() {
        // Raw cast of the base handler, which createHandler supplies as a WebDrivenSubscription.
        return (WebDrivenSubscription) getHandler();
    }

    @Override public void onFailed(String errorMsg[]) {
        AppLog.err("Failed to receive scanner quotes!" + Arrays.toString(errorMsg));
        // No activity may be bound; the error is then only logged.
        final ScannerActivity activity = (ScannerActivity) getBoundActivity();
        if (activity != null) {
            activity.requestFail(errorMsg);
        }
    }

    @Override protected void bindActivity(Activity activity) {
        // Routes to the ScannerActivity overload; any other Activity type fails with
        // ClassCastException here.
        bindActivity((ScannerActivity) activity);
    }

    @Override protected void unbindActivity(Activity activity) {
        unbindActivity((ScannerActivity) activity);
    }

    @Override protected void hideActivity(Activity activity) {
        hideActivity((ScannerActivity) activity);
    }

    @Override protected ActivityLifecycleHandler<ScannerActivity, ActivityModel, TableRecord> createHandler() {
        return new WebDrivenSubscription<>(this);
    }

    protected void bindActivity(ScannerActivity activity) {
        // The table is bound before the base bind, so it is ready when the base class works with
        // the activity.
        activity.bindTable();
        super.bindActivity(activity);
        if (isSubscribed()) { // shown again: its hiding stopped the quotes
            model.subscribe();
        }
    }

    protected void unbindActivity(ScannerActivity activity) {
        activity.unbindTable();
        super.unbindActivity(activity);
    }

    @Override protected void onDataStart() {
        // The model subscribes before the base start runs; onDataStop undoes these steps in
        // reverse order.
        model.subscribe();
        super.onDataStart();
        SubscriptionKeys.register(this);
        AppLog.log("Scanner quotes subscribed", true);
    }

    @Override protected void onDataStop() {
        super.onDataStop();
        model.unsubscribe();
        AppLog.log("Scanner quotes unsubscribed", true);
    }

    @Override public void onResubscribed() {
        super.onResubscribed();
        final ScannerActivity activity = (ScannerActivity) getBoundActivity();
        if (activity != null) {
            activity.resubscribed();
        }
    }

    protected void hideActivity(ScannerActivity activity) {
        super.hideActivity(activity);
        model.unsubscribe();
    }
}
