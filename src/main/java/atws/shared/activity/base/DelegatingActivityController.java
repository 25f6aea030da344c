/*
 * Lets a controller that must extend ActivityBase reuse an ActivityLifecycleHandler by holding one
 * and forwarding lifecycle, listener and data callbacks to it. The handler is made once in the
 * constructor, through createHandler or, when built from a subscription key, createHandler(key),
 * which by default ignores the key. If the factory returns null, every forwarded callback does
 * nothing.
 */
package atws.shared.activity.base;

import android.app.Activity;

import atws.activity.base.ActivityListener;

/**
 * Cannot have class extending two classes. As a workaround you may extend this class and
 * create an instance of the controller that you need to get the same functionality
 */
public abstract class DelegatingActivityController<T extends Activity, Key, Param> extends ActivityBase<T> {

    private final ActivityLifecycleHandler<T, Key, Param> handler;

    public ActivityLifecycleHandler<T, Key, Param> getHandler() {
        return handler;
    }

    public DelegatingActivityController(Activity activity) {
        super(activity);
        // createHandler runs inside this constructor, before any subclass field initializers or
        // constructor body, so implementations must not rely on subclass fields.
        handler = createHandler();
    }

    public DelegatingActivityController(BaseSubscription.SubscriptionKey key) {
        super(key);
        handler = createHandler(key);
    }

    protected abstract ActivityLifecycleHandler<T, Key, Param> createHandler();

    /**
     * Subclasses may override this to create Handlers that take SubscriptionKey.
     */
    protected ActivityLifecycleHandler<T, Key, Param> createHandler(BaseSubscription.SubscriptionKey key) {
        return createHandler();
    }

    @Override
    protected void onActivityStart(T activity) {
        if (handler != null) {
            handler.onActivityStart(activity);
        }
    }

    @Override
    protected void onActivityStop(T activity) {
        if (handler != null) {
            handler.onActivityStop(activity);
        }
    }

    @Override
    protected void onListenerAdded(ActivityListener listener) {
        if (handler != null) {
            handler.onListenerAdded(listener);
        }
    }

    @Override
    protected void onListenerRemoved(ActivityListener listener) {
        if (handler != null) {
            handler.onListenerRemoved(listener);
        }
    }

    @Override
    protected void onDataStart() {
        // The handler receives onDataRefresh for both data start and data refresh.
        if (handler != null) {
            handler.onDataRefresh();
        }
    }

    @Override
    protected void onDataRefresh() {
        if (handler != null) {
            handler.onDataRefresh();
        }
    }

    @Override
    protected void onDataStop() {
        if (handler != null) {
            handler.onDataStop();
        }
    }
}
