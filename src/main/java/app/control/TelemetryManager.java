/*
 * Turns session, window, touch, view and web-app log activity into small JSON events with short
 * keys and hands them to the inherited scheduler through submitTask. Context paths are compressed
 * through a string-id table: the first time a string appears it is sent as "n:text", and after
 * that as just n. Events built while isTelemetryEnabled is false are queued, up to 200, and
 * flushed ahead of the next event that can be sent. Touch capture relies on a 1×1 overlay view per
 * tracked window. The enabled flag turns most entry points into no-ops, and only the first error
 * after a reset is reported.
 */
package app.control;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import app.analytics.ActionNames;
import app.analytics.TimestampedMessage;
import app.analytics.ViewTracer;

import utils.AmaConfig;
import utils.AppLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class TelemetryManager extends TelemetryScheduler {

    private final static String EXT_ATTR_ACTION_NAME = "a";
    private final static String EXT_ATTR_CONTEXT = "c";
    /**
     * Used as an action value, not a key: buildAndSend compares the action against it to decide
     * whether to send the context raw or encoded.
     */
    private final static String EXT_ATTR_ERROR = "error";
    private final static String EXT_ATTR_FULL_CONTEXT = "f";
    private final static String EXT_ATTR_MESSAGE = "m";

    /**
     * Regex form, because split takes a pattern and a bare ^ is an anchor. joinList and encodeIds
     * append the literal "^".
     */
    private final static String CONTEXT_DELIMITER = "\\^";

    private final ConcurrentLinkedQueue<TimestampedMessage> pendingEvents = new ConcurrentLinkedQueue<TimestampedMessage>();
    /**
     * Maps sanitized context strings to their numeric ids. reset clears it together with
     * nextStringId, so numbering starts again at 1.
     */
    private final ConcurrentHashMap<String, Integer> stringIds = new ConcurrentHashMap<String, Integer>();
    private final AtomicInteger nextStringId = new AtomicInteger(1);
    /**
     * Set by the first successful sendError. After that, every error is dropped until reset clears
     * the flag.
     */
    private final AtomicBoolean errorReported = new AtomicBoolean(false);
    /**
     * Starts true unless AmaConfig is active and also blocks telemetry. setEnabled can change it
     * later.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(!AmaConfig.instance.isActive() || !AmaConfig.instance.blocksTelemetry());
    /**
     * Holds one overlay view per tracked window. untrackWindow's decision to send a close event
     * depends on whether an entry exists here.
     */
    private Map<Window, LinearLayout> overlays = new HashMap<>();


    TelemetryManager() {
        updateStartOfDay();
        AppLog.log("TelemetryManager enabled: " + enabled.get());
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void onLogin() {
        if (!enabled.get()) {
            return;
        }
        try {
            AppLog.log("TelemetryManager onLogin(): telemetry feature: " + getContext().getReadOnlyState().isAllowMobileTelemetry());
            sendSimpleEvent("login");
        } catch (Exception e) {
            reportError(e);
        }
    }

    void onLogout() {
        if (!enabled.get()) {
            return;
        }
        try {
            sendSimpleEvent("logout");
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Drops events that have no mappable action or no context. The data object itself is changed:
     * "a" becomes the mapped action and "c" becomes the encoded ids. For example, parent "A" with
     * context "B^C" splits to [A, B, C]. The "t" field supplies the timestamp and defaults to now.
     */
    public void sendEvent(String parent, JSONObject data) {
        if (!enabled.get()) {
            return;
        }

        if (null != data) {
            try {
                String mappedAction = ActionNames.mapAction(data.optString(EXT_ATTR_ACTION_NAME));
                String dataContext = data.optString(EXT_ATTR_CONTEXT);
                if (AppLog.isEmpty(mappedAction) || AppLog.isEmpty(dataContext)) {
                    return;
                }
                String parents = dataContext;
                if (AppLog.isNotEmpty(parent)) {
                    parents = parent + "^" + dataContext;
                }
                String[] parentArray = parents.split(CONTEXT_DELIMITER);
                Long ts = data.optLong("t", System.currentTimeMillis());
                List<String> l = new ArrayList<>(Arrays.asList(parentArray));
                buildAndSend(data, mappedAction, ts, l, null);
            } catch (Exception e) {
                reportError(e);
            }
        }
    }


    /**
     * Sends a web app logging message to the telemetry as a debug event.
     */
    public void logWebAppEvent(String parent, String message) {
        if (!enabled.get()) {
            return;
        }
        try {
            // The message goes under "m" with level "l" set to debug. The parent becomes the only
            // context element.
            JSONObject data = new JSONObject("{\"l\":\"debug\" }");
            data.put(EXT_ATTR_MESSAGE, message);
            Long ts = System.currentTimeMillis();
            List<String> l = new ArrayList<>(Arrays.asList(parent));
            buildAndSend(data, "logging", ts, l, null);
        } catch (JSONException e) {
            AppLog.err("onWebAppLoggingEvent error: " + e, e);
        }
    }

    /**
     * The context is null, so encodeIds returns null and no "c" key is written.
     */
    private void sendSimpleEvent(String type) {
        if (!enabled.get()) {
            return;
        }

        try {
            sendEventWithList(type, null);
        } catch (Exception e) {
            reportError(e);
        }
    }

    public void onActivityOpened(Activity activity) {
        trackWindow(activity, activity.getWindow(), new ActivityTarget(activity));
    }

    public void onActivityClosed(Activity activity) {
        if (null != activity) {
            untrackWindow(activity, activity.getWindow(), new ActivityTarget(activity));
        }
    }

    /**
     * Tracks the dialog only when it has a dialog, an owner activity and a window. The overlay is
     * added through the owner activity's window manager.
     */
    public void onDialogOpened(DialogFragment dialogFragment) {
        Dialog dialog = dialogFragment.getDialog();
        if (null != dialog) {
            Activity activity = dialog.getOwnerActivity();
            if (null != activity) {
                Window window = dialog.getWindow();
                if (null != window) {
                    trackWindow(activity, window, new DialogFragmentTarget(dialogFragment));
                }
            }
        }
    }

    public void onDialogClosed(DialogFragment dialogFragment) {
        if (null != dialogFragment) {
            Dialog dialog = dialogFragment.getDialog();
            if (null != dialog) {
                Activity activity = dialog.getOwnerActivity();
                if (null != activity) {
                    Window window = dialog.getWindow();
                    if (null != window) {
                        untrackWindow(activity, window, new DialogFragmentTarget(dialogFragment));
                    }
                }
            }
        }
    }

    public void trackView(Activity activity, View view, String action) {
        if (!enabled.get()) {
            return;
        }

        // Sends when nobody is logged in, or when the logged-in state allows mobile telemetry.
        if (!getContext().isLoggedIn() || getContext().getReadOnlyState().isAllowMobileTelemetry()) {
            try {
                String className = ViewTracer.className(activity);
                List<String> actions = Collections.singletonList(action);
                List<String> context = new ArrayList<>();
                context.add(className);
                // The context starts with the activity's class name, followed by the traced view
                // path. The action goes into the full-context list.
                context.addAll(ViewTracer.traceViewPath(activity, null, view, actions));
                sendEventWithLists("open", context, actions);
            } catch (Exception e) {
                reportError(e);
            }
        }
    }

    private void trackWindow(Activity activity, Window window, TargetInfo targetInfo) {
        if (!enabled.get()) {
            return;
        }

        if (!getContext().isLoggedIn() || getContext().getReadOnlyState().isAllowMobileTelemetry()) {
            try {
                // The overlay is added before the event is sent. If adding it throws, no "open"
                // event goes out and the error is reported.
                addTouchOverlay(activity, window, targetInfo);
                sendTargetEvent("open", targetInfo);
            } catch (Exception e) {
                reportError(e);
            }
        }
    }

    private void untrackWindow(Activity activity, Window window, TargetInfo targetInfo) {
        // Even when disabled, an existing overlay is removed so that no view stays attached to the
        // window.
        if (!enabled.get()) {
            removeTouchOverlay(window);
            return;
        }

        try {
            // A "close" is sent only when an overlay was registered for this window, which pairs
            // it with an earlier "open".
            if (removeTouchOverlay(window)) {
                sendTargetEvent("close", targetInfo);
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    private void sendTargetEvent(String action, TargetInfo targetInfo) throws JSONException {
        List<String> actions = null;
        String activityName = targetInfo.getTag();
        if (activityName != null) {
            // The feature tag stored on the window's root view becomes the full-context list. With
            // no tag, no "f" key is sent.
            actions = Collections.singletonList(activityName);
        }
        sendEventWithLists(action, Collections.singletonList(targetInfo.getClassName()), actions);
    }

    /**
     * Does nothing while disabled, which includes the overflow call made from dispatch.
     */
    public void reset() {
        if (!enabled.get()) {
            return;
        }

        stringIds.clear();
        pendingEvents.clear();
        nextStringId.set(1);
        errorReported.set(false);
        updateStartOfDay();
        AppLog.log("TelemetryManager reset");
    }

    public void setEnabled(boolean value) {
        this.enabled.set(value);
        AppLog.log("TelemetryManager m_enabled: " + enabled.get());
    }

    /**
     * Returns early so no stack trace is formatted once an error has been sent. The text is capped
     * at 700 characters, so a 1000-character trace keeps its first 700.
     */
    private void reportError(Exception e) {
        if (errorReported.get()) {
            return;
        }

        String errorMessage;
        if (AppLog.isNotEmpty(e.getMessage())) {
            errorMessage = ViewTracer.formatStackTrace(e);
        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            errorMessage = sw.toString();
        }
        if (AppLog.isEmpty(errorMessage)) {
            errorMessage = e.toString();
        }
        final int MAX_MESSAGE_LENGTH = 700;
        errorMessage = errorMessage.substring(0, Math.min(MAX_MESSAGE_LENGTH, errorMessage.length()));
        sendError(errorMessage);
    }

    private void sendError(String errorMessage) {
        // compareAndSet lets only one caller through per reset, even when several threads race.
        // buildAndSend puts the message into "c" raw, without id encoding.
        if (errorReported.compareAndSet(false, true)) {
            try {
                sendEventWithList("error", Collections.singletonList(errorMessage));
                AppLog.log("TelemetryManager error: " + errorMessage);
            } catch (Exception e) {
                AppLog.logError(e);
            }
        }
    }

    /**
     * Each touch delivered to the overlay becomes a "c" event. Its context is the target class
     * name followed by the path from ViewTracer.traceTouch, which also fills the action list.
     */
    private void trackTouch(Activity activity, Window window, MotionEvent event, TargetInfo targetInfo) throws JSONException {
        List<String> actions = new ArrayList<String>();
        List<String> context = new ArrayList<>();
        context.add(targetInfo.getClassName());
        context.addAll(ViewTracer.traceTouch(activity, window, event, actions));
        String action = "c";
        sendEventWithLists(action, context, actions);
    }

    private void addTouchOverlay(final Activity activity, final Window window, final TargetInfo targetInfo) {
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    trackTouch(activity, window, event, targetInfo);
                } catch (Exception e) {
                    reportError(e);
                }
                // Returning true marks the touch as consumed by the overlay listener.
                return true;
            }
        };
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        linearLayout.setOnTouchListener(listener);
        // A translucent 1×1 window at the top-left. FLAG_NOT_TOUCH_MODAL passes touches outside it
        // to the windows behind, and FLAG_WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE events
        // to the overlay.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                1, 1, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        activity.getWindow().getWindowManager().addView(linearLayout, params);
        // Keyed by the tracked window, which for a dialog is the dialog's window even though the
        // view was added through the activity's manager.
        overlays.put(window, linearLayout);
    }

    private boolean removeTouchOverlay(Window window) {
        WindowManager windowManager = window.getWindowManager();
        LinearLayout linearLayout = overlays.remove(window);
        boolean removed = null != linearLayout;
        if (removed) {
            try {
                // Failures while detaching are ignored. The result still reports that a map entry
                // existed.
                windowManager.removeViewImmediate(linearLayout);
            } catch (Exception e) {
            }
        }
        return removed;
    }

    private void sendEventWithList(final String action, List<String> context) throws JSONException {
        sendEventWithLists(action, context, null);
    }

    private void sendEventWithLists(final String action, List<String> context, List<String> actions) throws JSONException {
        buildAndSend(null, action, null, context, actions);
    }

    /**
     * Creates a fresh object when data is null. For the "error" action, the first context element
     * goes raw into "c", and into "f" when actions are given. Any other action gets encodeIds for
     * "c" and joinList for "f". The start-of-day value is captured here, at build time.
     */
    private void buildAndSend(JSONObject data, final String action, Long timestamp, List<String> context, List<String> actions) throws JSONException {
        if (data == null) {
            data = new JSONObject();
        }
        data.put(EXT_ATTR_ACTION_NAME, action);
        final String tags = AppLog.areEqual(action, EXT_ATTR_ERROR) ? context.get(0) : encodeIds(context);
        if (AppLog.isNotEmpty(tags)) {
            data.put(EXT_ATTR_CONTEXT, tags);
        }
        if (actions != null) {
            final String fullTag = AppLog.areEqual(action, EXT_ATTR_ERROR) ? context.get(0) : joinList(actions);
            if (AppLog.isNotEmpty(fullTag)) {
                data.put(EXT_ATTR_FULL_CONTEXT, fullTag);
            }
        }
        enqueue(action, timestamp, getStartOfDaySeconds(), data);
    }

    void enqueue(String action, Long timestamp, long startOfDay, JSONObject data) {
        Runnable task = () -> dispatch(action, data, timestamp, startOfDay);
        // A logout is dispatched at once on the calling thread. Every other action goes through
        // submitTask.
        if (AppLog.areEqual(action, "logout")) {
            task.run();
        } else {
            submitTask(task);
        }
    }

    private void dispatch(String action, JSONObject data, Long timestamp, long startOfDay) {
        TimestampedMessage tm = new TimestampedMessage(action, data, timestamp, startOfDay);
        if (isTelemetryEnabled()) {
            // Pending events are sent before the new one so that they go out in the order they
            // were built.
            flushPending();
            transmit(tm);
        } else {
            pendingEvents.add(tm);
            final int MAX_PENDING_SIZE = 200;
            // The 201st queued event triggers reset, which empties the queue and the id table and
            // also clears the error flag.
            if (pendingEvents.size() > MAX_PENDING_SIZE) {
                reset();
            }
        }
    }

    private void flushPending() {
        if (pendingEvents.isEmpty()) {
            return;
        }
        TimestampedMessage ev;
        while ((ev = pendingEvents.poll()) != null) {
            transmit(ev);
        }
    }

    private void transmit(TimestampedMessage tm) {
        // Messages are silently dropped when the state does not allow mobile telemetry, including
        // messages flushed from the queue.
        if (getContext().getReadOnlyState().isAllowMobileTelemetry()) {
            getContext().sendTelemetry(tm, new ResponseCallback(tm));
        }
    }

    /**
     * Reads the TELEMETRY_RESULT field as JSON and treats any "ok" value other than 1, or any
     * parse failure, as an error. That error goes to sendError and counts toward the one error
     * allowed per reset.
     */
    private class ResponseCallback extends callback.ResponseCallback {

        private final TimestampedMessage message;

        private ResponseCallback(TimestampedMessage message) {
            this.message = message;
        }

        @Override
        protected void onResponse(messages.FeatureUpdateMessage msg) {
            try {
                JSONObject responseObject = new JSONObject(msg.getString(messages.fields.FieldKeys.TELEMETRY_RESULT.getKey()));
                final int OK = 1;
                if (responseObject.optInt("ok") != OK) {
                    onError("server Not OK with payload: " + message.getJson());
                }
            } catch (Exception e) {
                onError("cannot handle server response: " + msg.toString());
            }
        }

        @Override
        protected void onError(String message) {
            sendError(message);
        }
    }

    /**
     * Joins without escaping, so ["a", "b"] gives "a^b".
     */
    private String joinList(List<String> ids) {
        StringBuilder b = new StringBuilder();
        for (String str : ids) {
            if (b.length() > 0) {
                b.append("^");
            }
            b.append(str);
        }
        return b.toString();
    }

    /**
     * Commas, colons and carets in each element become spaces before lookup. After a reset, the
     * first call with ["Main", "Btn:1"] gives "1:Main^2:Btn 1", and a repeat call gives "1^2".
     */
    private String encodeIds(List<String> ids) {
        if (null == ids) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            String key = ids.get(i).replaceAll(",|:|\\^", " ");
            Integer n = stringIds.get(key);
            String id = null;
            if (null == n) {
                n = nextStringId.getAndIncrement();
                stringIds.put(key, n);
                id = n.toString() + ":" + key;
            } else {
                id = n.toString();
            }
            if (i > 0) {
                b.append("^");
            }
            b.append(id);
        }
        return b.toString();
    }

    private interface TargetInfo {

        String getClassName();

        String getTag();
    }

    private static class ActivityTarget implements TargetInfo {

        private final Activity activity;

        ActivityTarget(Activity activity) {
            this.activity = activity;
        }

        @Override
        public String getClassName() {
            return ViewTracer.className(activity);
        }

        @Override
        public String getTag() {
            // Reads the feature_key tag from the activity's root view. A missing tag gives null.
            Object tag = activity.getWindow().getDecorView().getRootView().getTag(atws.shared.R.id.feature_key);
            return null == tag ? null : tag.toString();
        }
    }

    private static class DialogFragmentTarget implements TargetInfo {

        private final DialogFragment fragment;

        DialogFragmentTarget(DialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public String getClassName() {
            return ViewTracer.className(fragment);
        }

        @Override
        public String getTag() {
            Object tag = fragment.getDialog().getWindow().getDecorView().getRootView().getTag(atws.shared.R.id.feature_key);
            return null == tag ? null : tag.toString();
        }
    }
}
