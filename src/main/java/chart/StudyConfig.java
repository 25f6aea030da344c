package chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chart.ChartParams;
import app.control.Control;
import atws.shared.persistent.PersistentSettings;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.fields.FieldKeys;
import study.StudyBarSettings;
import utils.AppLog;

/**
 * The studies (indicators) the server offers for charts, loaded once per session with the
 * snapshot command "studies": ITEM = one entry per study joined by ENTRY_SEPARATOR, each its name,
 * placement ("main"/"separate"), bar mode ("line"/"histogram"/"zero_bar") and parameters
 * (ChartParams' form) joined by FIELD_SEPARATOR; KEY = the primary and secondary default study keys
 * joined by FIELD_SEPARATOR. The studies the user turned on are kept in the settings as their
 * request texts ("SMA(20)") joined by ENTRY_SEPARATOR.
 */
public final class StudyConfig {
    /** The default study keys; replaced by the loaded configuration. */
    public static volatile String KEY_PRIMARY = "SMA";
    public static volatile String KEY_SECONDARY = "EMA";

    private static volatile Map<String, String[]> s_studies;
    private static volatile boolean s_loading;
    private static final List<Runnable> s_waiting = new CopyOnWriteArrayList<>();

    private StudyConfig() {
    }

    public static boolean isLoaded() {
        return s_studies != null;
    }

    /** The names of the studies offered (none before loading). */
    public static List<String> getOffered() {
        Map<String, String[]> studies = s_studies;
        return studies == null ? Collections.<String>emptyList() : new ArrayList<>(studies.keySet());
    }

    /**
     * The studies the user turned on that are offered for a symbol, as a chart request names them;
     * before the configuration is loaded (its loading starts here), all the user turned on.
     */
    public static List<String> getStudies(String symbol) {
        if (!isLoaded()) {
            whenLoaded(() -> { });
            return getChosen();
        }
        List<String> result = new ArrayList<>();
        for (String request : getChosen()) {
            if (getOffered().contains(ChartParams.studyOf(request))) {
                result.add(request);
            }
        }
        return result;
    }

    private static List<String> getChosen() {
        String chosen = PersistentSettings.instance.getChartStudies();
        List<String> result = new ArrayList<>();
        if (chosen != null) {
            for (String s : chosen.split(MessageConstants.ENTRY_SEPARATOR)) {
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /** The parameters of an offered study with the values the user gave it. */
    public static ChartParams params(String study) {
        Map<String, String[]> studies = s_studies;
        String[] spec = studies == null ? null : studies.get(study);
        ChartParams params = new ChartParams(study, spec != null && spec.length > 3 ? spec[3] : null);
        for (String request : getChosen()) {
            if (ChartParams.studyOf(request).equals(study)) {
                params.applyRequest(request);
            }
        }
        return params;
    }

    public static boolean isChosen(String study) {
        for (String request : getChosen()) {
            if (ChartParams.studyOf(request).equals(study)) {
                return true;
            }
        }
        return false;
    }

    /** Turns a study on (with its parameters' values) or off; charts show the studies turned on. */
    public static void choose(ChartParams params, boolean on) {
        List<String> chosen = new ArrayList<>();
        for (String request : getChosen()) {
            if (!ChartParams.studyOf(request).equals(params.getStudy())) {
                chosen.add(request);
            }
        }
        if (on) {
            chosen.add(params.toRequest());
        }
        PersistentSettings.instance.setChartStudies(chosen.isEmpty() ? null : String.join(MessageConstants.ENTRY_SEPARATOR, chosen));
        PersistentSettings.instance.setStudyListEnabled(!chosen.isEmpty());
        PersistentSettings.instance.setShowIndicators(!chosen.isEmpty());
    }

    /** Where a study (a request text or a name) is drawn. */
    public static StudyBarSettings.Placement placement(String study) {
        String[] spec = spec(study);
        return StudyBarSettings.Placement.fromKey(spec != null && spec.length > 1 ? spec[1] : null);
    }

    public static StudyBarSettings.BarMode barMode(String study) {
        String[] spec = spec(study);
        return StudyBarSettings.BarMode.fromKey(spec != null && spec.length > 2 ? spec[2] : null);
    }

    private static String[] spec(String study) {
        Map<String, String[]> studies = s_studies;
        return studies == null ? null : studies.get(ChartParams.studyOf(study));
    }

    /** Runs the task once the configuration is loaded: now when it is, else after loading (started here if needed). */
    public static void whenLoaded(Runnable task) {
        synchronized (StudyConfig.class) {
            if (!isLoaded()) {
                s_waiting.add(task);
                load();
                return;
            }
        }
        task.run();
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
                Map<String, String[]> studies = new LinkedHashMap<>();
                if (items != null) {
                    for (String s : items.split(MessageConstants.ENTRY_SEPARATOR)) {
                        if (!s.isEmpty()) {
                            String[] spec = s.split(MessageConstants.FIELD_SEPARATOR);
                            studies.put(spec[0], spec);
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
                loaded(new LinkedHashMap<String, String[]>());
            }
        });
    }

    /** A new session loads the configuration again. */
    public static synchronized void reset() {
        s_studies = null;
        s_loading = false;
        s_waiting.clear();
    }

    private static void loaded(Map<String, String[]> studies) {
        synchronized (StudyConfig.class) {
            s_studies = studies;
            s_loading = false;
        }
        for (Runnable task : s_waiting) {
            s_waiting.remove(task);
            task.run();
        }
    }
}
