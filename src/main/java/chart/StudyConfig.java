package chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.control.Control;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.fields.FieldKeys;
import utils.AppLog;

/**
 * The studies (indicators) the server offers for charts, loaded once per session with the
 * snapshot command "studies": ITEM = the study names joined by ENTRY_SEPARATOR, KEY = the primary
 * and secondary default study keys joined by FIELD_SEPARATOR.
 */
public final class StudyConfig {
    /** The default study keys; replaced by the loaded configuration. */
    public static volatile String KEY_PRIMARY = "SMA";
    public static volatile String KEY_SECONDARY = "EMA";

    private static volatile List<String> s_studies;
    private static volatile boolean s_loading;
    private static final List<Runnable> s_waiting = new CopyOnWriteArrayList<>();

    private StudyConfig() {
    }

    public static boolean isLoaded() {
        return s_studies != null;
    }

    /** The studies offered for a symbol: all loaded ones (none before loading). */
    public static List<String> getStudies(String symbol) {
        List<String> studies = s_studies;
        return studies == null ? Collections.<String>emptyList() : new ArrayList<>(studies);
    }

    /** Runs the task once the configuration is loaded: now when it is, else after loading (started here if needed). */
    public static void whenLoaded(Runnable task) {
        if (isLoaded()) {
            task.run();
            return;
        }
        s_waiting.add(task);
        load();
    }

    private static synchronized void load() {
        if (s_loading || isLoaded()) {
            return;
        }
        s_loading = true;
        Control.getInstance().requestSnapshotCommand("studies", new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                String items = FieldKeys.ITEM.get(message);
                List<String> studies = new ArrayList<>();
                if (items != null) {
                    for (String s : items.split(MessageConstants.ENTRY_SEPARATOR)) {
                        if (!s.isEmpty()) {
                            studies.add(s);
                        }
                    }
                }
                String keys = FieldKeys.KEY.get(message);
                if (keys != null) {
                    String[] k = keys.split(MessageConstants.FIELD_SEPARATOR);
                    KEY_PRIMARY = k[0];
                    if (k.length > 1) {
                        KEY_SECONDARY = k[1];
                    }
                }
                loaded(studies);
            }

            @Override
            protected void onError(String error) {
                AppLog.warning("StudyConfig: studies not loaded: " + error);
                s_loading = false;
            }
        });
    }

    private static void loaded(List<String> studies) {
        s_studies = studies;
        s_loading = false;
        for (Runnable task : s_waiting) {
            s_waiting.remove(task);
            task.run();
        }
    }
}
