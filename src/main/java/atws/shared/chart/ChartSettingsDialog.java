package atws.shared.chart;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Chart settings: the bar sizes and periods a chart can be shown with, and the labels of the
 * chart toolbar's tabs (primary tabs are periods, secondary tabs bar sizes).
 */
public class ChartSettingsDialog extends AppCompatDialog {

    public ChartSettingsDialog(Context context) {
        super(context);
    }

    /** The settings of a screen's chart, of the record's contract. */
    public ChartSettingsDialog(Context context, ChartController chart, app.control.OrderRecord record, atws.shared.activity.base.BaseSubscription<?> subscription, boolean lightIcon) {
        this(context);
    }

    /** Before showing: the title. */
    public void prepare() {
        setTitle(atws.shared.resources.ResourceStrings.getString(atws.app.R.string.CHART_SETTINGS_2));
    }

    /**
     * Bar sizes: key as sent by the server, text for the study request.
     */
    public enum BarSize {
        MIN_1("1m", "1min", "1 min"),
        MIN_5("5m", "5mins", "5 min"),
        MIN_15("15m", "15mins", "15 min"),
        HOUR_1("1h", "1h", "1 hour"),
        DAY_1("1d", "1d", "1 day"),
        WEEK_1("1w", "1w", "1 week");

        private final String m_key;
        private final String m_study;
        private final String m_label;

        BarSize(String key, String study, String label) {
            m_key = key;
            m_study = study;
            m_label = label;
        }

        public static BarSize find(String key) {
            for (BarSize b : values()) {
                if (b.m_key.equals(key)) {
                    return b;
                }
            }
            return null;
        }

        public String toStudyString() {
            return m_study;
        }

        public String label() {
            return m_label;
        }
    }

    /**
     * Periods a chart covers.
     */
    public enum ChartPeriod {
        DAY_1("1D", "1d", "1 day"),
        WEEK_1("1W", "1w", "1 week"),
        MONTH_1("1M", "1m", "1 month"),
        MONTH_3("3M", "3m", "3 months"),
        MONTH_6("6M", "6m", "6 months"),
        YEAR_1("1Y", "1y", "1 year"),
        YEAR_5("5Y", "5y", "5 years");

        private final String m_key;
        private final String m_study;
        private final String m_label;

        ChartPeriod(String key, String study, String label) {
            m_key = key;
            m_study = study;
            m_label = label;
        }

        public static ChartPeriod find(String key) {
            for (ChartPeriod p : values()) {
                if (p.m_key.equals(key)) {
                    return p;
                }
            }
            return null;
        }

        public String toStudyString() {
            return m_study;
        }

        public String label() {
            return m_label;
        }
    }

    /**
     * Label of a toolbar tab.
     */
    public static class TabLabel {
        private final String m_text;

        TabLabel(String text) {
            m_text = text;
        }

        public CharSequence create() {
            return m_text;
        }
    }

    /**
     * Primary tabs: periods.
     */
    public static class Primary {
        public static TabLabel forKey(String key) {
            ChartPeriod p = ChartPeriod.find(key);
            return new TabLabel(p != null ? p.label() : key);
        }
    }

    /**
     * Secondary tabs: bar sizes.
     */
    public static class Secondary {
        public static TabLabel forKey(String key) {
            BarSize b = BarSize.find(key);
            return new TabLabel(b != null ? b.label() : key);
        }
    }
}
