/*
 * Builds a chart-settings dialog with one radio button per chart type, each tagged with its key.
 * Once the chart subscription reports its studies loaded, it adds a check box per offered study,
 * followed by one editor row per parameter. Apply writes the checked type to persistent settings,
 * pushes each editor's value into its parameter, records each study's on/off state and asks the
 * subscription to reload the chart. Nested enums map server bar-size and period keys to
 * study-request text and labels, which Primary and Secondary turn into tab labels, falling back to
 * the raw key.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.chart.ChartParams;
import app.chart.ChartType;
import atws.shared.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import chart.StudyConfig;

/**
 * Chart settings: the chart type, and the studies the server offers, each turned on or off with
 * the editors of its parameters; Apply keeps them and the chart loads again. Also the bar sizes and
 * periods a chart can be shown with, and the labels of the chart toolbar's tabs (primary tabs are
 * periods, secondary tabs bar sizes).
 */
public class ChartSettingsDialog extends AppCompatDialog {
    /**
     * Null when built by the one-argument constructor; then subscription() is null, so no studies
     * are ever listed and Apply skips the chart reload.
     */
    private final ChartController m_chart;
    /**
     * Linked so that apply walks the studies in the order StudyConfig offered them; each box maps
     * to the parameters that StudyConfig.choose receives.
     */
    private final Map<CheckBox, ChartParams> m_studies = new LinkedHashMap<>();
    /**
     * Flat list of every study's parameter editors, rebuilt together with m_studies in
     * showStudies.
     */
    private final List<ParamEditor> m_editors = new ArrayList<>();

    public ChartSettingsDialog(Context context) {
        this(context, null, null, null, false);
    }

    /** The settings of a screen's chart, of the record's contract. */
    public ChartSettingsDialog(Context context, ChartController chart, app.control.OrderRecord record, atws.shared.activity.base.BaseSubscription<?> subscription, boolean lightIcon) {
        super(context);
        m_chart = chart;
        setContentView(R.layout.chart_settings);
        RadioGroup types = (RadioGroup) findViewById(R.id.chart_type_group);
        for (ChartType type : ChartType.values) {
            RadioButton b = new RadioButton(context);
            b.setText(type.getLabel());
            // The tag carries the type's key; refresh compares it with the stored key to check a
            // button, and apply stores it back.
            b.setTag(type.getKey());
            types.addView(b);
        }
        findViewById(R.id.chart_settings_apply).setOnClickListener(v -> apply());
        prepare();
        // Must come after the buttons are added above, since refresh finds the button to check by
        // its tag.
        refresh();
    }

    /** Before showing: the title. */
    public void prepare() {
        setTitle(atws.shared.resources.ResourceStrings.getString(atws.app.R.string.CHART_SETTINGS_2));
    }

    private ChartSubscription<?> subscription() {
        return m_chart != null ? m_chart.getSubscription() : null;
    }

    /** Shows the settings as they are now; the studies once their configuration is loaded. */
    public void refresh() {
        RadioGroup types = (RadioGroup) findViewById(R.id.chart_type_group);
        String key = PersistentSettings.instance.getChartTypeKey();
        // With no stored key, the button tagged with ChartType.BAR's key is checked; a stored key
        // that matches no tag leaves every button unchecked.
        for (int i = 0; i < types.getChildCount(); i++) {
            View b = types.getChildAt(i);
            ((RadioButton) b).setChecked(b.getTag().equals(key != null ? key : ChartType.BAR.getKey()));
        }
        ChartSubscription<?> subscription = subscription();
        if (subscription != null) {
            // Posting to the dialog's decor view makes showStudies run on the UI thread, where it
            // may touch views.
            subscription.runWhenStudiesLoaded(() -> getWindow().getDecorView().post(this::showStudies));
        }
    }

    private void showStudies() {
        ViewGroup list = (ViewGroup) findViewById(R.id.chart_studies);
        // Clearing the views and both collections first lets refresh run again without duplicated
        // rows or editors left over from an earlier list.
        list.removeAllViews();
        m_studies.clear();
        m_editors.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ChartEditorOptions options = new ChartEditorOptions(false, null);
        for (String study : StudyConfig.getOffered()) {
            ChartParams params = StudyConfig.params(study);
            CheckBox box = new CheckBox(getContext());
            box.setText(study);
            // The box starts from StudyConfig's stored choice, so toggles the user did not apply
            // are lost when the list is rebuilt.
            box.setChecked(StudyConfig.isChosen(study));
            list.addView(box);
            m_studies.put(box, params);
            for (ChartParams.Param param : params.getParams()) {
                View row = inflater.inflate(R.layout.study_param_row, list, false);
                ((TextView) row.findViewById(R.id.study_param_name)).setText(param.getKey());
                list.addView(row);
                // Numeric parameters get a numeric editor; every other parameter is cast to a
                // choice parameter and edited with a spinner.
                m_editors.add(param instanceof ChartParams.NumericParam
                        ? new NumericParamEditor(getContext(), row, (ChartParams.NumericParam) param, options)
                        : new SpinnerParamEditor(row, (ChartParams.ChoiceParam) param, options));
            }
        }
    }

    /** Keeps the chart type and the studies with their parameters' values, and loads the chart again. */
    private void apply() {
        RadioGroup types = (RadioGroup) findViewById(R.id.chart_type_group);
        // getCheckedRadioButtonId gives -1 when nothing is checked, so the lookup finds no view
        // and the stored chart type stays as it was.
        View checked = types.findViewById(types.getCheckedRadioButtonId());
        if (checked != null) {
            PersistentSettings.instance.setChartTypeKey((String) checked.getTag());
        }
        // Editors apply before the studies are chosen, so StudyConfig.choose receives parameters
        // that already hold the edited values.
        for (ParamEditor editor : m_editors) {
            editor.applySelection();
        }
        for (Map.Entry<CheckBox, ChartParams> e : m_studies.entrySet()) {
            StudyConfig.choose(e.getValue(), e.getKey().isChecked());
        }
        ChartSubscription<?> subscription = subscription();
        if (subscription != null) {
            // Reloads only after every setting is stored, so the new chart request uses them.
            subscription.refreshChart();
        }
        dismiss();
    }

    /**
     * Bar sizes: key as sent by the server, text for the study request.
     */
    public enum BarSize {
        /**
         * Key and study text can differ: the server's 5min becomes 5mins in a study request, while
         * 1h stays 1h.
         */
        MIN_1("1min", "1min", "1 min"),
        MIN_5("5min", "5mins", "5 min"),
        MIN_15("15min", "15mins", "15 min"),
        HOUR_1("1h", "1h", "1 hour"),
        HOUR_4("4h", "4h", "4 hours"),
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

        /**
         * Linear search over the seven sizes; an unknown key, or null, gives null.
         */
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
        /**
         * Here the key and the study text are the same for every period.
         */
        DAY_1("1d", "1d", "1 day"),
        WEEK_1("1w", "1w", "1 week"),
        MONTH_1("1m", "1m", "1 month"),
        MONTH_3("3m", "3m", "3 months"),
        MONTH_6("6m", "6m", "6 months"),
        YEAR_1("1y", "1y", "1 year"),
        YEAR_5("5y", "5y", "5 years");

        private final String m_key;
        private final String m_study;
        private final String m_label;

        ChartPeriod(String key, String study, String label) {
            m_key = key;
            m_study = study;
            m_label = label;
        }

        /**
         * Returns null for an unknown key such as 2y, which the tab label then shows unchanged.
         */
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
            // Falls back to the raw key: 3m gives 3 months, while an unlisted 2y stays 2y.
            return new TabLabel(p != null ? p.label() : key);
        }
    }

    /**
     * Secondary tabs: bar sizes.
     */
    public static class Secondary {
        public static TabLabel forKey(String key) {
            BarSize b = BarSize.find(key);
            // Same fallback over bar sizes: 4h gives 4 hours, and a null key gives a label whose
            // text is null.
            return new TabLabel(b != null ? b.label() : key);
        }
    }
}
