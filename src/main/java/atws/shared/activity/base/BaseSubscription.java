package atws.shared.activity.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseActivity;
import utils.AppLog;

/**
 * Data side of a screen. It outlives the activity (found again through its key in the
 * SubscriptionMgr), is bound to the resumed activity and to the resumed fragments
 * (ActivityListener), and subscribes its data while it is in use.
 * <p>
 * Order of the hooks: bind/rebind (activity resumed) -> bindActivity -> attachActivity,
 * onActivityAttached, onActivityStart, onActivityStarted, onActivityVisible; then subscribe()
 * once. unbind (activity paused) -> unbindActivity -> onActivityHidden, onActivityStop,
 * onActivityDetached. destroy()/cleanUp() -> unsubscribe() and release.
 */
public class BaseSubscription<T extends Activity> {

    /** A subscription that does nothing; the default of screens without data. */
    public static final BaseSubscription<Activity> EMPTY = new BaseSubscription<Activity>(new SubscriptionKey("EMPTY"));

    /** "No subscription of the screen's own": callers fall back to the one located by key. */
    public static final BaseSubscription<?> NONE = null;

    private static Handler s_uiHandler;

    public enum DisconnectPolicy {
        KEEP_ON_DISCONNECT, UNSUBSCRIBE_ON_DISCONNECT
    }

    private final SubscriptionKey m_key;
    private volatile T m_activity;
    private volatile account.Account m_account;
    private Activity m_lastBound;
    private volatile boolean m_subscribed;
    private boolean m_ignoreSubscribe;
    private final List<ActivityListener> m_listeners = new CopyOnWriteArrayList<ActivityListener>();
    private final List<BaseSubscription<?>> m_subscriptions = new CopyOnWriteArrayList<BaseSubscription<?>>();

    public BaseSubscription(SubscriptionKey key) {
        m_key = key;
    }

    public BaseSubscription(Activity activity) {
        this(forActivity(activity));
    }

    /**
     * The key of the screen: the BaseActivity's own key, else its class name.
     */
    public static SubscriptionKey forActivity(Activity activity) {
        if (activity instanceof BaseActivity) {
            return ((BaseActivity<?>) activity).createSubscriptionKey();
        }
        return new SubscriptionKey(activity == null ? "null" : activity.getClass().getName());
    }

    /** The account whose data the subscription asked for. */
    protected void setAccount(account.Account account) {
        m_account = account;
    }

    public SubscriptionKey getSubscriptionKey() {
        return m_key;
    }

    public T getActivity() {
        return m_activity;
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    public SubscriptionMgr.LifePolicy lifePolicy() {
        return SubscriptionMgr.LifePolicy.RELEASE_ON_FINISH;
    }

    public DisconnectPolicy disconnectPolicy() {
        return DisconnectPolicy.KEEP_ON_DISCONNECT;
    }

    // ---- children ----

    public void addSubscription(BaseSubscription<?> subscription) {
        if (subscription != null && subscription != this && !m_subscriptions.contains(subscription)) {
            m_subscriptions.add(subscription);
        }
    }

    public List<BaseSubscription<?>> getSubscriptions() {
        return new ArrayList<BaseSubscription<?>>(m_subscriptions);
    }

    // ---- activity binding (called by BaseActivityLogic) ----

    /**
     * The activity is resumed: bind it (rebind when it is the one bound before) and subscribe
     * unless a subscribe request is to be skipped.
     */
    @SuppressWarnings("unchecked")
    public void activityResumed(Activity activity) {
        m_activity = (T) activity;
        if (m_lastBound == activity) {
            rebind((T) activity);
        } else {
            m_lastBound = activity;
            bind((T) activity);
        }
        for (BaseSubscription<?> child : m_subscriptions) {
            child.activityResumed(activity);
        }
        subscribeIfNeeded();
    }

    @SuppressWarnings("unchecked")
    public void activityPaused(Activity activity) {
        if (m_activity == activity && activity != null) {
            for (BaseSubscription<?> child : m_subscriptions) {
                child.activityPaused(activity);
            }
            onActivityPause((T) activity);
            unbind((T) activity);
            m_activity = null;
        }
    }

    /**
     * The activity finishes: the data is released unless the subscription lives forever.
     */
    public void activityFinished(Activity activity) {
        activityPaused(activity);
        for (BaseSubscription<?> child : m_subscriptions) {
            child.onActivityDestroy(activity);
        }
        onActivityDestroy(activity);
        if (m_lastBound == activity) {
            m_lastBound = null;
        }
        if (lifePolicy() == SubscriptionMgr.LifePolicy.RELEASE_ON_FINISH && m_listeners.isEmpty()) {
            destroy();
        }
    }

    @SuppressWarnings("unchecked")
    protected void bind(Activity activity) {
        bindActivity((T) activity);
    }

    @SuppressWarnings("unchecked")
    protected void rebind(Activity activity) {
        bindActivity((T) activity);
    }

    @SuppressWarnings("unchecked")
    protected void unbind(Activity activity) {
        unbindActivity((T) activity);
    }

    protected void bindActivity(T activity) {
        attachActivity(activity);
        onActivityAttached(activity);
        onActivityStart(activity);
        onActivityStarted(activity);
        onActivityVisible(activity);
    }

    protected void unbindActivity(T activity) {
        onActivityHidden(activity);
        onActivityStop(activity);
        onActivityDetached(activity);
        onConsumerDetached(activity);
    }

    protected void attachActivity(Activity activity) {
        onAttachActivity(activity);
    }

    protected void onAttachActivity(Activity activity) {
    }

    protected void onActivityAttached(T activity) {
    }

    protected void onActivityDetached(T activity) {
    }

    protected void onActivityStart(T activity) {
    }

    protected void onActivityStarted(T activity) {
    }

    protected void onActivityStop(T activity) {
    }

    /** The activity goes to the background (before it is unbound). */
    protected void onActivityPause(T activity) {
    }

    protected void onActivityVisible(T activity) {
    }

    protected void onActivityHidden(T activity) {
    }

    /** The finishing activity goes (its child subscriptions hear it too). */
    protected void onActivityDestroy(Activity activity) {
    }

    /** Hooks a screen's holder of subscriptions may override (called by none here). */
    protected void onActivityResumed(Activity activity) {
    }

    protected void onActivityDetached() {
    }

    protected void onViewDestroyed() {
    }

    // ---- fragments (called by FragmentLogic) ----

    public void addListener(ActivityListener listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
            onListenerAdded(listener);
            bindFragment(listener);
            onAttach(listener);
            subscribeIfNeeded();
        }
    }

    public void removeListener(ActivityListener listener) {
        if (m_listeners.remove(listener)) {
            onFragmentPaused(listener);
            unbindFragment(listener);
            onConsumerDetached(listener);
            onListenerRemoved(listener);
        }
    }

    public List<ActivityListener> getListeners() {
        return new ArrayList<ActivityListener>(m_listeners);
    }

    public ActivityListener getActivityListener() {
        return m_listeners.isEmpty() ? null : m_listeners.get(m_listeners.size() - 1);
    }

    public ActivityListener activityListener() {
        return getActivityListener();
    }

    protected void onListenerAdded(ActivityListener listener) {
    }

    protected void onListenerRemoved(ActivityListener listener) {
    }

    protected void bindFragment(ActivityListener fragment) {
    }

    protected void unbindFragment(ActivityListener fragment) {
    }

    protected void onAttach(ActivityListener consumer) {
    }

    protected void onConsumerDetached(ActivityListener consumer) {
    }

    /** The bound activity went away (after onActivityDetached). */
    protected void onConsumerDetached(Activity activity) {
    }

    protected void onFragmentPaused(ActivityListener listener) {
    }

    // ---- data ----

    private void subscribeIfNeeded() {
        if (m_ignoreSubscribe) {
            m_ignoreSubscribe = false;
            return;
        }
        if (!m_subscribed && this != EMPTY && isAutoStartAllowed()) {
            m_subscribed = true;
            onInit();
            subscribe();
        }
    }

    protected boolean isAutoStartAllowed() {
        return true;
    }

    protected void onInit() {
    }

    protected void subscribe() {
        onDataStart();
    }

    protected void unsubscribe() {
        onDataStop();
    }

    protected void onDataStart() {
    }

    protected void onDataStop() {
    }

    protected void onDataRefresh() {
    }

    /** What the data shows changed (e.g. its filter): it is shown again. */
    public void refresh() {
        onDataRefresh();
    }

    /**
     * Unsubscribes and subscribes again, e.g. after a change of the data source.
     */
    public void resubscribe() {
        if (m_subscribed) {
            unsubscribe();
        }
        m_subscribed = true;
        subscribe();
        onDataRefresh();
    }

    /**
     * The next subscribe request is skipped (e.g. a collapse passes through this screen).
     */
    public void ignore() {
        m_ignoreSubscribe = true;
    }

    /**
     * Releases the data: unsubscribes, stops the threads, and forgets the registration.
     */
    public void destroy() {
        if (m_subscribed) {
            m_subscribed = false;
            unsubscribe();
        }
        stopThread();
        onDetach();
        for (BaseSubscription<?> child : m_subscriptions) {
            child.destroy();
        }
        if (lifePolicy() != SubscriptionMgr.LifePolicy.KEEP_FOREVER) {
            SubscriptionMgr.instance().remove(this);
        }
        cleanup();
    }

    /**
     * Called for a screen that a collapse passes through: its data is released.
     */
    public void cleanUp(boolean firstLaunch) {
        AppLog.debug("cleanUp(" + firstLaunch + ") " + this);
        destroy();
    }

    public void cleanUpOnCollapse(boolean cleanupUI) {
        cleanUp(cleanupUI);
    }

    /**
     * The connection is lost: subscriptions with UNSUBSCRIBE_ON_DISCONNECT drop their data and
     * subscribe again when next bound.
     */
    public void onDisconnect() {
        if (disconnectPolicy() == DisconnectPolicy.UNSUBSCRIBE_ON_DISCONNECT && m_subscribed) {
            m_subscribed = false;
            unsubscribe();
        }
    }

    protected void stopThread() {
    }

    protected void onDetach() {
    }

    protected void cleanup() {
    }

    // ---- actions ----

    /** Work the screen starts; onExecute is its part. */
    public abstract class Action {
        public void execute() {
            onExecute();
        }

        protected void onExecute() {
        }
    }

    /**
     * Work the screen shows a progress dialog for until it is dismissed (dismiss); the user may
     * cancel it, which isCancelled then tells.
     */
    public class ProgressAction extends Action {
        private volatile android.app.Dialog m_dialog;
        private volatile boolean m_cancelled;

        @Override
        public void execute() {
            m_cancelled = false;
            postToUi(new Runnable() {
                @Override
                public void run() {
                    T activity = getActivity();
                    if (activity != null && m_dialog == null && !activity.isFinishing()) {
                        android.app.ProgressDialog d = new atws.shared.ui.StyledProgressDialog(activity);
                        d.setCancelable(true);
                        d.setOnCancelListener(x -> m_cancelled = true);
                        m_dialog = d;
                        d.show();
                    }
                }
            });
            super.execute();
        }

        public boolean isCancelled() {
            return m_cancelled;
        }

        void hide() {
            postToUi(new Runnable() {
                @Override
                public void run() {
                    android.app.Dialog d = m_dialog;
                    m_dialog = null;
                    if (d != null && d.isShowing()) {
                        d.dismiss();
                    }
                }
            });
        }
    }

    /** A request the screen waits for. */
    public class RequestAction extends ProgressAction {
    }

    /** Ends the progress of an action. */
    public void dismiss(Action action) {
        if (action instanceof ProgressAction) {
            ((ProgressAction) action).hide();
        }
    }

    /** Work done off the UI thread: execute() runs process() on the worker thread. */
    public abstract class BackgroundTask {
        protected BackgroundTask(boolean onWorker) {
        }

        public void execute() {
            atws.shared.app.WorkerThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    process();
                }
            });
        }

        protected abstract void process();
    }

    /** A message a screen shows. */
    public static class Message {
        public final String text;

        public Message(String text) {
            this.text = text;
        }
    }

    // ---- threads ----

    public static void postToUi(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler().post(runnable);
        }
    }

    static synchronized Handler uiHandler() {
        if (s_uiHandler == null) {
            s_uiHandler = new Handler(Looper.getMainLooper());
        }
        return s_uiHandler;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_key + "]";
    }

    /**
     * Identity of a subscription: a name, and optionally a counter that separates launches of the
     * same screen.
     */
    public static class SubscriptionKey {
        /** The key of a subscription that no screen looks up (a section of another screen's). */
        public static final SubscriptionKey DEFAULT = new SubscriptionKey("DEFAULT");

        private final String m_name;
        private final int m_counter;

        public SubscriptionKey(String name) {
            this(name, -1);
        }

        public SubscriptionKey(String name, int counter) {
            m_name = name;
            m_counter = counter;
        }

        public String name() {
            return m_name;
        }

        public int counter() {
            return m_counter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SubscriptionKey)) {
                return false;
            }
            SubscriptionKey that = (SubscriptionKey) o;
            return m_counter == that.m_counter && java.util.Objects.equals(m_name, that.m_name);
        }

        @Override
        public int hashCode() {
            return (m_name == null ? 0 : m_name.hashCode()) * 31 + m_counter;
        }

        @Override
        public String toString() {
            return m_counter == -1 ? m_name : m_name + "#" + m_counter;
        }
    }
}
