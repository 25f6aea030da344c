package atws.shared.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import atws.shared.R;
import atws.app.TwsApp;
import atws.shared.app.WorkerThread;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.StyledProgressDialog;
import utils.AppLog;

import com.connection.errors.ConnectionError;

/**
 * A subscription that drives a screen through states and tasks.
 * <p>
 * States: one state at a time is the current one. start() activates a state and runs its
 * doAction() on the worker thread; its view (attach/show, hide/detach) follows on the UI thread
 * whenever an activity is bound. Tasks and actions run their work on the UI thread of the bound
 * activity, waiting for one when none is bound.
 */
public class ActivityBase<T extends Activity> extends BaseSubscription<T> {

    private volatile State m_state;
    private State m_shownState;
    private volatile PendingAction m_currentAction;
    private volatile DeferredTask m_currentTask;
    private final List<Runnable> m_pendingUi = new ArrayList<Runnable>();
    /** Redraws the bound activity's views (to run on its UI thread, after its data changed). */
    protected final Runnable updateRunnable = () -> {
        final Activity activity = getActivity();
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().getDecorView().invalidate();
        }
    };
    private final List<TimedState> m_timedStates = new ArrayList<TimedState>();
    private boolean m_tasksRegistered;
    private Dialog m_progress;

    public ActivityBase(SubscriptionKey key) {
        super(key);
    }

    public ActivityBase(Activity activity) {
        super(activity);
    }

    public T activity() {
        return getActivity();
    }

    /**
     * The bound activity, or else the application.
     */
    public Context getContext() {
        Activity activity = getActivity();
        return activity != null ? activity : TwsApp.instance();
    }

    // ---- binding ----

    @Override
    protected void bindActivity(T activity) {
        prepareActivity(activity);
        super.bindActivity(activity);
        for (TimedState timedState : timedStates()) {
            timedState.onResume();
        }
        if (!m_tasksRegistered) {
            m_tasksRegistered = true;
            registerTasks();
        }
        final List<Runnable> pending;
        synchronized (m_pendingUi) {
            pending = new ArrayList<Runnable>(m_pendingUi);
            m_pendingUi.clear();
        }
        for (Runnable r : pending) {
            activity.runOnUiThread(r);
        }
        DeferredTask task = m_currentTask;
        if (task != null && !task.shouldSkip()) {
            task.schedule();
        }
        refreshState();
    }

    @Override
    protected void unbindActivity(T activity) {
        for (TimedState timedState : timedStates()) {
            timedState.onPause();
        }
        final State shown = m_shownState;
        if (shown != null) {
            m_shownState = null;
            shown.hideView();
        }
        dismissProgress();
        super.unbindActivity(activity);
    }

    protected void prepareActivity(T activity) {
    }

    /** Whether the screen of the subscription is in the foreground (an activity is bound). */
    protected boolean isForeground() {
        return getActivity() != null;
    }

    /** Whether the screen's web app is to be loaded again from its start. */
    protected boolean needsWebAppRestart() {
        return false;
    }

    /**
     * Called once, at the first binding, to set the tasks that are to run when an activity binds.
     */
    protected void registerTasks() {
    }

    protected void clearState() {
        m_currentTask = null;
        m_currentAction = null;
    }

    @Override
    protected void cleanup() {
        clearState();
    }

    @Override
    public void destroy() {
        super.destroy();
        onUnsubscribed();
    }

    protected void onUnsubscribed() {
    }

    @Override
    protected void subscribe() {
        super.subscribe();
        startSubscription();
    }

    @Override
    protected void unsubscribe() {
        stopSubscription();
        super.unsubscribe();
    }

    /** Starts the screen's own data, once subscribed. */
    protected void startSubscription() {
    }

    protected void stopSubscription() {
    }

    /** Whether the screen's data asks for the user's notifications. */
    protected boolean isNotificationRequired() {
        return true;
    }

    /** One step of the screen's work: perform() (or execute()) runs it, on the UI thread of the bound screen when asked to. */
    public abstract class Step extends Action {
        private final boolean m_uiThread;

        protected Step(boolean uiThread) {
            m_uiThread = uiThread;
        }

        public void perform() {
            execute();
        }

        @Override
        protected void onExecute() {
            if (m_uiThread) {
                postToActivity(this::runStep);
            } else {
                runStep();
            }
        }

        protected void runStep() {
            AppLog.debug("step " + this + " of " + ActivityBase.this);
        }
    }

    /** The step's work is done. */
    public void completeStep(Step step) {
        AppLog.debug("step " + step + " of " + this + " completed");
    }

    /** Shows the errors of the screen's work in a dialog (of this id) on the bound screen. */
    public class ErrorReporter {
        private final int m_dialogId;
        private final boolean m_finishOnClose;

        public ErrorReporter(int dialogId, boolean finishOnClose) {
            m_dialogId = dialogId;
            m_finishOnClose = finishOnClose;
        }

        public void showError(final String title, final String message) {
            AppLog.error("error " + m_dialogId + ": " + title + ": " + message);
            postToActivity(() -> {
                Activity activity = getActivity(); // the screen may have gone since the error was posted to it
                if (activity != null) {
                    new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                            .setPositiveButton(R.string.OK, m_finishOnClose ? (d, w) -> goBack() : null).show();
                }
            });
        }
    }

    /** Shows an error of the screen's work (no title) on the bound screen. */
    public class ErrorAction extends ErrorReporter {
        public ErrorAction() {
            super(0, false);
        }

        public void show(String message) {
            showError(null, message);
        }
    }

    /**
     * Leaves the screen: the bound activity is finished.
     */
    public void goBack() {
        postToActivity(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    // ---- threads ----

    /**
     * Runs on the UI thread of the bound activity; kept until one is bound.
     */
    public void postToActivity(Runnable runnable) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            synchronized (m_pendingUi) {
                m_pendingUi.add(runnable);
            }
        }
    }

    private static void postToWorker(Runnable runnable) {
        WorkerThread worker = WorkerThread.getInstance();
        if (worker != null) {
            worker.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Opens the url in the browser.
     */
    public void openUrl(final String url, final boolean newTask, final Runnable onOpened) {
        if (AppLog.isEmpty(url)) {
            return;
        }
        postToActivity(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Context context = getContext();
                if (newTask || !(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    AppLog.error("openUrl failed: " + url, e);
                }
                if (onOpened != null) {
                    onOpened.run();
                }
            }
        });
    }

    // ---- progress ----

    void showProgress() {
        showProgress(true, null);
    }

    void showProgress(final boolean uninterruptable, final Runnable cancelTask) {
        postToActivity(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || m_progress != null) {
                    return;
                }
                ProgressDialog dialog = new StyledProgressDialog(activity);
                dialog.setMessage(ResourceStrings.getString(R.string.LOADING));
                dialog.setCancelable(!uninterruptable || cancelTask != null);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        m_progress = null;
                        if (cancelTask != null) {
                            cancelTask.run();
                        }
                    }
                });
                m_progress = dialog;
                dialog.show();
            }
        });
    }

    void hideProgress() {
        postToActivity(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
    }

    private void dismissProgress() {
        Dialog progress = m_progress;
        m_progress = null;
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                AppLog.warn("dismiss progress: " + e);
            }
        }
    }

    // ---- states ----

    public State state() {
        return m_state;
    }

    public State activeState() {
        return m_state;
    }

    /**
     * Makes the state the current one (null: none) and refreshes the view.
     */
    public void setState(State state) {
        State previous = m_state;
        m_state = state;
        if (previous != null && previous != state) {
            previous.onReplaced();
        }
        refreshState();
    }

    /**
     * Brings the view in line with the current state, on the UI thread.
     */
    public void refreshState() {
        BaseSubscription.postToUi(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    private void updateView() {
        final T activity = getActivity();
        final State current = m_state;
        if (m_shownState != null && (m_shownState != current || activity == null)) {
            State shown = m_shownState;
            m_shownState = null;
            shown.hideView();
        }
        // a finishing screen does not use up a UI state: it stays current for the screen that comes next
        if (current != null && activity != null && !(current instanceof UiState && activity.isFinishing())) {
            if (m_shownState == current) {
                if (current.needsUpdate() || !current.m_shown) { // started again since it showed
                    current.hideView();
                    current.showView();
                }
            } else {
                m_shownState = current;
                current.showView();
            }
        }
    }

    /** Ends a state (when it is the current one) and refreshes the view. */
    public void closeWith(State state) {
        if (state != null) {
            state.deactivate();
        }
        refreshState();
    }

    /** Closes the screen. */
    protected final Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            goBack();
        }
    };

    public LoginState getLoginState() {
        State state = m_state;
        return state == null ? null : new LoginState(state);
    }

    /**
     * A step of the flow. start() makes it current and runs doAction() on the worker thread; the
     * view shows while it is current and an activity is bound.
     */
    public abstract class State {
        private boolean m_shown;

        protected State() {
        }

        public void start() {
            postToWorker(new Runnable() {
                @Override
                public void run() {
                    activate();
                    doAction();
                    refreshState();
                }
            });
        }

        public void activate() {
            m_shown = false;
            setStateQuietly(this);
        }

        /**
         * @return true when this state was the current one
         */
        public boolean deactivate() {
            if (m_state == this) {
                m_state = null;
                refreshState();
                return true;
            }
            return false;
        }

        public boolean isActive() {
            return m_state == this;
        }

        public void refreshState() {
            ActivityBase.this.refreshState();
        }

        public T activity() {
            return getActivity();
        }

        void showView() {
            m_shown = true;
            attach();
            show();
        }

        void hideView() {
            hide();
            detach();
        }

        void onReplaced() {
            if (!m_shown) {
                onCancel();
            }
        }

        protected void attach() {
        }

        protected void detach() {
        }

        protected boolean needsUpdate() {
            return false;
        }

        protected void onCancel() {
        }

        protected abstract void doAction();

        public abstract void show();

        public abstract void hide();

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    private void setStateQuietly(State state) {
        State previous = m_state;
        m_state = state;
        if (previous != null && previous != state) {
            previous.onReplaced();
        }
    }

    /**
     * A state that does its work once on the UI thread (showImpl) when shown, and then stops
     * being the current one. perform() is its background part.
     */
    public abstract class UiState extends State {

        @Override
        protected void doAction() {
            perform();
        }

        protected void perform() {
        }

        @Override
        public void show() {
            showImpl();
            if (m_state == this) {
                m_state = null;
            }
        }

        @Override
        public void hide() {
        }

        protected abstract void showImpl();
    }

    /**
     * A state that shows a dialog while it is current.
     */
    public abstract class DialogState extends State {
        private String m_message;
        private Dialog m_dialog;
        private volatile boolean m_dirty;
        private volatile boolean m_endsWithDialog;

        public void showDialog(String message) {
            m_message = message;
            start();
        }

        public String message() {
            return m_message;
        }

        /**
         * Closes the dialog and leaves the state.
         */
        public Runnable dismissAction() {
            return new Runnable() {
                @Override
                public void run() {
                    deactivate();
                }
            };
        }

        @Override
        protected void doAction() {
        }

        public Dialog getDialog() {
            return m_dialog;
        }

        /**
         * With false, the dialog is to be shown (again, made anew) at the next refresh: the state
         * becomes the current one.
         */
        public void setShown(boolean shown) {
            if (!shown) {
                m_dirty = true;
                m_endsWithDialog = true;
                activate();
            }
        }

        /** The dialog is made anew at the next refresh. */
        public void invalidate() {
            m_dirty = true;
        }

        /** Whether the state is still wanted once its dialog closed (states shown by setShown). */
        protected boolean isPending() {
            return false;
        }

        /** Called when the state ended because its dialog closed. */
        protected void onReset() {
        }

        public int getDialogId() {
            return 0;
        }

        @Override
        protected boolean needsUpdate() {
            return m_dirty;
        }

        @Override
        public void show() {
            m_dirty = false;
            final Dialog dialog = createDialog();
            m_dialog = dialog;
            if (dialog != null) {
                if (m_endsWithDialog) {
                    dialog.setOnDismissListener(d -> {
                        if (m_dialog == dialog && !m_dirty && !isPending() && deactivate()) {
                            onReset();
                        }
                    });
                }
                dialog.show();
            }
        }

        @Override
        public void hide() {
            Dialog dialog = m_dialog;
            m_dialog = null;
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    AppLog.warn("DialogState.hide: " + e);
                }
            }
        }

        protected abstract Dialog createDialog();
    }

    /**
     * A question with a yes and a no button.
     */
    public abstract class ConfirmDialogState extends DialogState {
        private final int m_yesId;
        private final int m_noId;
        private final int m_titleId;

        protected ConfirmDialogState() {
            this(R.string.OK, R.string.CANCEL, Integer.MAX_VALUE);
        }

        /**
         * @param titleId Integer.MAX_VALUE for no title
         */
        protected ConfirmDialogState(int yesId, int noId, int titleId) {
            m_yesId = yesId;
            m_noId = noId;
            m_titleId = titleId;
        }

        public void ask(String message) {
            showDialog(message);
        }

        @Override
        protected Dialog createDialog() {
            Activity activity = activity();
            if (activity == null) {
                return null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message())
                    .setPositiveButton(m_yesId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deactivate();
                            onConfirm();
                        }
                    })
                    .setNegativeButton(m_noId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deactivate();
                            onCancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            deactivate();
                            ConfirmDialogState.this.onCancel();
                        }
                    });
            if (m_titleId != Integer.MAX_VALUE) {
                builder.setTitle(m_titleId);
            }
            return builder.create();
        }

        @Override
        void onReplaced() {
        }

        protected abstract void onConfirm();

        @Override
        protected abstract void onCancel();
    }

    /**
     * A message with an OK button; the optional callback runs when it is closed.
     */
    public class MessageState extends DialogState {
        private Runnable m_onClose;
        private ConnectionError m_error;

        public void showMessage(String message) {
            showMessage(message, null);
        }

        public void showMessage(String message, Runnable onClose) {
            m_onClose = onClose;
            showDialog(message);
        }

        public void setError(ConnectionError error) {
            m_error = error;
        }

        public ConnectionError error() {
            return m_error;
        }

        @Override
        protected Dialog createDialog() {
            Activity activity = activity();
            if (activity == null) {
                return null;
            }
            return new AlertDialog.Builder(activity).setMessage(message())
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            close();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            close();
                        }
                    }).create();
        }

        private void close() {
            deactivate();
            Runnable onClose = m_onClose;
            m_onClose = null;
            m_error = null;
            if (onClose != null) {
                onClose.run();
            }
        }
    }

    /**
     * Shows a progress dialog while current; cancelling it runs the cancel task.
     */
    public class ProgressState extends State {
        private final boolean m_cancelable;
        private final Runnable m_cancelTask;
        private Dialog m_dialog;

        public ProgressState(boolean cancelable, Runnable cancelTask) {
            m_cancelable = cancelable;
            m_cancelTask = cancelTask;
        }

        @Override
        protected void doAction() {
        }

        @Override
        public void show() {
            Activity activity = activity();
            if (activity == null) {
                return;
            }
            ProgressDialog dialog = new StyledProgressDialog(activity);
            dialog.setMessage(ResourceStrings.getString(R.string.LOADING));
            dialog.setCancelable(m_cancelable);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (m_cancelTask != null) {
                        m_cancelTask.run();
                    }
                }
            });
            m_dialog = dialog;
            dialog.show();
        }

        @Override
        public void hide() {
            Dialog dialog = m_dialog;
            m_dialog = null;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Work without a view, run on the worker thread once it is made the current state.
     */
    public abstract class BackgroundState extends State {
        private final boolean m_leaveWhenDone;

        /**
         * @param leaveWhenDone the state stops being the current one once execute() returned
         */
        protected BackgroundState(boolean leaveWhenDone) {
            m_leaveWhenDone = leaveWhenDone;
        }

        /** Made the current one, its action is pending: it runs on the worker thread. */
        @Override
        public void activate() {
            super.activate();
            postToWorker(this::doAction);
        }

        /** activate() already runs the action on the worker thread. */
        @Override
        public void start() {
            postToWorker(() -> {
                activate();
                refreshState();
            });
        }

        @Override
        protected void doAction() {
            try {
                execute();
            } finally {
                if (m_leaveWhenDone) {
                    deactivate();
                }
            }
        }

        @Override
        public void show() {
        }

        @Override
        public void hide() {
        }

        protected abstract void execute();
    }

    /**
     * The login side of the current state, as the authentication screens see it.
     */
    public class LoginState {
        private final State m_loginState;

        LoginState(State state) {
            m_loginState = state;
        }

        public void cancelLogin() {
            if (m_loginState.deactivate()) {
                m_loginState.onCancel();
            }
        }
    }

    // ---- timed states ----

    private List<TimedState> timedStates() {
        synchronized (m_timedStates) {
            return new ArrayList<TimedState>(m_timedStates);
        }
    }

    /**
     * Work that runs while the screen lives: complete() starts it, stop() ends it; it is told when
     * the activity pauses and resumes.
     */
    public abstract class TimedState {
        private boolean m_running;

        public TimedState() {
        }

        public void complete() {
            synchronized (m_timedStates) {
                if (m_running) {
                    return;
                }
                m_running = true;
                m_timedStates.add(this);
            }
            onStart();
        }

        public boolean stop() {
            synchronized (m_timedStates) {
                if (!m_running) {
                    return false;
                }
                m_running = false;
                m_timedStates.remove(this);
            }
            onStop();
            return true;
        }

        public boolean isRunning() {
            return m_running;
        }

        protected void onStart() {
        }

        protected void onStop() {
        }

        public void onPause() {
        }

        public void onResume() {
        }
    }

    /**
     * Shows the progress while running.
     */
    public class Hourglass extends TimedState {
        private final boolean m_uninterruptable;
        private final Runnable m_cancelTask;

        public Hourglass(boolean uninterruptable, Runnable cancelTask) {
            m_uninterruptable = uninterruptable;
            m_cancelTask = cancelTask;
        }

        @Override
        protected void onStart() {
            showProgress(m_uninterruptable, new Runnable() {
                @Override
                public void run() {
                    Hourglass.this.stop();
                    if (m_cancelTask != null) {
                        m_cancelTask.run();
                    }
                }
            });
        }

        @Override
        protected void onStop() {
            hideProgress();
        }
    }

    // ---- actions ----

    public PendingAction getCurrentAction() {
        return m_currentAction;
    }

    /**
     * Makes the action current and executes it.
     */
    public void pushAction(PendingAction action) {
        m_currentAction = action;
        action.executeNow();
    }

    /**
     * The work the action waited for is over: it stops being current, unexecuted (the screen that waited goes on:
     * callers start a screen for its result or show a dialog on it right after).
     */
    public void finishAction(PendingAction action) {
        if (m_currentAction == action) {
            m_currentAction = null;
        }
    }

    /**
     * An action that is current from its start until finishAction; pushAction executes one, on the UI thread of
     * the bound activity when uiThread is set.
     */
    public class PendingAction {
        private final boolean m_uiThread;
        private final Runnable m_action;

        public PendingAction(boolean uiThread, Runnable action) {
            m_uiThread = uiThread;
            m_action = action;
        }

        public T getActivity() {
            return ActivityBase.this.getActivity();
        }

        public void start() {
            m_currentAction = this;
        }

        void executeNow() {
            if (m_uiThread) {
                postToActivity(new Runnable() {
                    @Override
                    public void run() {
                        onExecute();
                    }
                });
            } else {
                onExecute();
            }
        }

        protected void onExecute() {
            if (m_action != null) {
                m_action.run();
            }
        }
    }

    /**
     * An action whose start runs the start action, if one is set.
     */
    public class ActionBase extends PendingAction {
        private Runnable m_startAction;

        public ActionBase(boolean uiThread) {
            super(uiThread, null);
        }

        public void setStartAction(Runnable startAction) {
            m_startAction = startAction;
        }

        @Override
        public void start() {
            if (m_startAction != null) {
                m_startAction.run();
            } else {
                super.start();
            }
        }
    }

    /**
     * Runs onExecute() on the UI thread of the bound activity when executed.
     */
    public class ActivityTask extends PendingAction {
        public ActivityTask() {
            super(true, null);
        }

        public void execute() {
            pushAction(this);
        }

        protected void finishTask() {
            if (m_currentAction == this) {
                m_currentAction = null;
            }
        }
    }

    // ---- tasks ----

    /**
     * Background work: start() runs execute() on the UI thread of the bound activity.
     */
    public abstract class Task {
        private boolean m_done;

        public void start() {
            m_done = false;
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        }

        public boolean isDone() {
            return m_done;
        }

        protected void complete() {
            m_done = true;
        }

        protected abstract void execute();
    }

    /**
     * UI work: execute() runs perform() on the UI thread of the bound activity.
     */
    public abstract class UiTask extends Task {

        @Override
        public void execute() {
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    perform();
                }
            });
        }

        protected abstract void perform();
    }

    public DeferredTask getCurrentTask() {
        return m_currentTask;
    }

    /**
     * The current task runs again when an activity binds; the one it replaces is cancelled.
     */
    public void setCurrentTask(DeferredTask task) {
        DeferredTask previous = m_currentTask;
        m_currentTask = task;
        if (previous != null && previous != task) {
            previous.onCancel();
        }
    }

    /**
     * Work scheduled for later, on the UI thread. One that waits for an activity runs on the bound
     * activity's; without a bound activity it becomes the current task and runs at binding. One that
     * does not wait runs on the main thread, with or without a bound activity.
     */
    public class DeferredTask {
        private final boolean m_waitForActivity;
        private Runnable m_runnable;

        public DeferredTask(boolean waitForActivity) {
            this(waitForActivity, null);
        }

        public DeferredTask(boolean waitForActivity, Runnable runnable) {
            m_waitForActivity = waitForActivity;
            m_runnable = runnable;
        }

        public void setRunnable(Runnable runnable) {
            m_runnable = runnable;
        }

        public T getActivity() {
            return ActivityBase.this.getActivity();
        }

        public void schedule() {
            onPrepare();
            final Runnable run = new Runnable() {
                @Override
                public void run() {
                    runTask();
                }
            };
            if (m_waitForActivity) {
                if (ActivityBase.this.getActivity() == null) {
                    setCurrentTask(this);
                } else {
                    postToActivity(run);
                }
            } else {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(run);
            }
        }

        private void runTask() {
            if (m_waitForActivity && ActivityBase.this.getActivity() == null) {
                setCurrentTask(this);
                return;
            }
            if (m_currentTask == this) {
                m_currentTask = null;
            }
            onBegin();
            onRun();
            onEnd();
        }

        /** A task left current is not run again when an activity binds. */
        protected boolean shouldSkip() {
            return false;
        }

        protected void onPrepare() {
        }

        public void onBegin() {
        }

        protected void onRun() {
            if (m_runnable != null) {
                m_runnable.run();
            }
        }

        public void onEnd() {
        }

        protected void onCancel() {
        }
    }

    /**
     * A deferred task started from a user action (such as back).
     */
    public class BackPressTask extends DeferredTask {
        public BackPressTask() {
            this(true);
        }

        public BackPressTask(boolean waitForActivity) {
            super(waitForActivity);
        }
    }

    public class ActionTask extends BackPressTask {
        public ActionTask() {
            super(true);
        }
    }

    public class LoadTask extends DeferredTask {
        public LoadTask() {
            super(true);
        }
    }

    // ---- messages to the bound activity ----

    private void toast(final String message) {
        if (AppLog.isEmpty(message)) {
            return;
        }
        postToActivity(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity != null) {
                    android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A question before an action: its message (getMessage) is asked when showPending is called; yes
     * does the action again (onRetry), no gives it up (onCancel).
     */
    public abstract class ActionHandler extends ConfirmDialogState {
        protected abstract String getMessage();

        protected abstract void onRetry();

        public void showPending() {
            ask(getMessage());
        }

        @Override
        protected void onConfirm() {
            onRetry();
        }
    }

    /**
     * Shows an error on the bound activity.
     */
    public class ErrorHandler {
        public void handle(String message) {
            AppLog.warning(ActivityBase.this + " error: " + message);
            toast(message);
        }

        /** The error of a load; the retry (errorCallback) loads again. */
        public void showError(String message, Runnable retry) {
            handle(message);
        }
    }

    /** What a load's error offers: loading again. */
    protected final Runnable errorCallback = this::retry;

    /** Loads the data again after an error; screens that load, do. */
    public void retry() {
    }

    /** Unsubscribes and subscribes again. */
    public void restart() {
        resubscribe();
    }

    @Override
    public void resubscribe() {
        super.resubscribe();
        onResubscribed();
    }

    /** The data was subscribed again (restart). */
    public void onResubscribed() {
    }

    public T getBoundActivity() {
        return getActivity();
    }

    @Override
    protected void onActivityHidden(T activity) {
        hideActivity(activity);
    }

    /** The bound activity is hidden (it is unbound next). */
    protected void hideActivity(Activity activity) {
    }

    /**
     * Brings the bound activity's views up to date once, however often it is started before it runs; clear()
     * drops a pending one.
     */
    public class Refresher {
        private final AtomicBoolean m_pending = new AtomicBoolean();

        public void start() {
            if (m_pending.compareAndSet(false, true)) {
                postToActivity(() -> {
                    if (m_pending.getAndSet(false)) {
                        new ActivityUpdateHandler().requestRefresh();
                    }
                });
            }
        }

        public void clear() {
            m_pending.set(false);
        }
    }

    /**
     * Shows a message on the bound activity.
     */
    public class ActivityMessageNotifier {
        /**
         * @param flags 0 for a plain message
         */
        public void showMessage(String message, int flags) {
            toast(message);
        }
    }

    /**
     * Asks the bound activity to bring its views up to date (its data changed).
     */
    public class ActivityUpdateHandler {
        /** Redraws the bound activity's views only (its data is not refreshed). */
        public void update() {
            postToActivity(updateRunnable);
        }

        public void requestRefresh() {
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null && activity.getWindow() != null) {
                        activity.getWindow().getDecorView().invalidate();
                    }
                    onDataRefresh();
                }
            });
        }
    }
}
