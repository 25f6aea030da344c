package app.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import model.ActivityModel;
import study.StudyLoadDirection;

/**
 * What one chart request asks for: the contract (model) and symbol, a period or a bar size, the
 * chart type and the studies drawn with it. Tasks are equal when they would load the same data.
 */
public class ChartTask {

    /** A reset task always loads again, even when an equal task is already subscribed. */
    public enum RequestMode {
        NORMAL,
        RESET;

        public boolean isReset() {
            return this == RESET;
        }
    }

    /** Whether the chart area can show this task's messages itself. */
    public static class RenderSettings {
        private final boolean m_usable;

        RenderSettings(boolean usable) {
            m_usable = usable;
        }

        public boolean isUsable() {
            return m_usable;
        }
    }

    private final ActivityModel m_model;
    private final String m_symbol;
    private final String m_periodKey;
    private final String m_barSizeKey;
    private final ChartType m_chartType;
    private final String[] m_volumeStudy;
    private final String[] m_alertStudy;
    private final List<String> m_studies;
    private final boolean m_showStudies;
    private final Boolean m_defaultBarSize;
    private final StudyLoadDirection m_direction;
    private volatile Object m_data;

    public ChartTask(ActivityModel model, String symbol, String periodKey, String barSizeKey, ChartType chartType,
                     String[] volumeStudy, String[] alertStudy, List<String> studies, boolean showStudies,
                     Boolean defaultBarSize, StudyLoadDirection direction) {
        m_model = model;
        m_symbol = symbol;
        m_periodKey = periodKey;
        m_barSizeKey = barSizeKey;
        m_chartType = chartType;
        m_volumeStudy = volumeStudy;
        m_alertStudy = alertStudy;
        m_studies = studies;
        m_showStudies = showStudies;
        m_defaultBarSize = defaultBarSize;
        m_direction = direction == null ? StudyLoadDirection.NONE : direction;
    }

    public ActivityModel getModel() { return m_model; }

    public String getSymbol() { return m_symbol; }

    public String getPeriodKey() { return m_periodKey; }

    public String getBarSizeKey() { return m_barSizeKey; }

    /** The period asked for, else the bar size. */
    public String getPeriod() { return m_periodKey != null ? m_periodKey : m_barSizeKey; }

    public ChartType getChartType() { return m_chartType; }

    public Boolean isDefaultBarSize() { return m_defaultBarSize; }

    public StudyLoadDirection getDirection() { return m_direction; }

    /** Reloading backward (an explicit reload) resets; any other task may reuse loaded data. */
    public RequestMode getRequestMode() {
        return m_direction == StudyLoadDirection.BACKWARD ? RequestMode.RESET : RequestMode.NORMAL;
    }

    /** Volume and alert studies, then the chosen studies when they are shown. */
    public String[] getStudyNames() {
        List<String> names = new ArrayList<>();
        if (m_volumeStudy != null) {
            names.addAll(Arrays.asList(m_volumeStudy));
        }
        if (m_alertStudy != null) {
            names.addAll(Arrays.asList(m_alertStudy));
        }
        if (m_showStudies && m_studies != null) {
            names.addAll(m_studies);
        }
        return names.toArray(new String[0]);
    }

    /** The same task with another bar size or period and load direction. */
    public ChartTask withSelection(String barSizeKey, String periodKey, StudyLoadDirection direction) {
        return new ChartTask(m_model, m_symbol, periodKey, barSizeKey, m_chartType, m_volumeStudy, m_alertStudy,
                m_studies, m_showStudies, m_defaultBarSize, direction);
    }

    /** "conidEx|period|barSize|type": names the data this task loads. */
    public String getKey() {
        return m_model + "|" + m_periodKey + "|" + m_barSizeKey + "|" + (m_chartType == null ? null : m_chartType.getKey());
    }

    public String getName() {
        return m_symbol + " " + getPeriod();
    }

    /** The text under the chart title: the period or bar size. */
    public String getSubtitle() {
        return getPeriod();
    }

    public RenderSettings getRenderSettings() {
        return new RenderSettings(m_chartType != null && getPeriod() != null);
    }

    /** The data last loaded for this task, or null. */
    public Object getData() { return m_data; }

    public void setData(Object data) { m_data = data; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChartTask)) {
            return false;
        }
        ChartTask t = (ChartTask) o;
        return Objects.equals(m_model, t.m_model) && Objects.equals(m_periodKey, t.m_periodKey)
                && Objects.equals(m_barSizeKey, t.m_barSizeKey) && m_chartType == t.m_chartType
                && Arrays.equals(getStudyNames(), t.getStudyNames());
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_model, m_periodKey, m_barSizeKey, m_chartType);
    }

    @Override
    public String toString() {
        return "ChartTask[" + getKey() + " " + m_symbol + " studies=" + Arrays.toString(getStudyNames()) + "]";
    }
}
