package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import charting.ChartEditorTarget;

/**
 * The parameters of a study, as the server's study configuration describes them
 * ("period:num:20:2:200:1;source:choice:close:close/open/high/low"), and their values, which a
 * chart request names as "SMA(20,close)".
 */
public class ChartParams {
    private final String m_study;
    private final List<Param> m_params = new ArrayList<>();

    public ChartParams(String study, String specs) {
        m_study = study;
        if (specs != null) {
            for (String spec : specs.split(";")) {
                String[] p = spec.split(":");
                if (p.length >= 3 && "num".equals(p[1]) && p.length >= 6) {
                    m_params.add(new NumericParam(p[0], p[2], Double.parseDouble(p[3]), Double.parseDouble(p[4]), Double.parseDouble(p[5])));
                } else if (p.length >= 4 && "choice".equals(p[1])) {
                    m_params.add(new ChoiceParam(p[0], p[2], p[3].split("/")));
                }
            }
        }
    }

    public String getStudy() {
        return m_study;
    }

    public List<Param> getParams() {
        return Collections.unmodifiableList(m_params);
    }

    /** The study as a chart request names it: its name, with its values in brackets when it has any. */
    public String toRequest() {
        if (m_params.isEmpty()) {
            return m_study;
        }
        StringBuilder sb = new StringBuilder(m_study).append('(');
        for (int i = 0; i < m_params.size(); i++) {
            sb.append(i > 0 ? "," : "").append(m_params.get(i).getValue());
        }
        return sb.append(')').toString();
    }

    /** Takes the values of a request text ("SMA(30)"); values it refuses keep the default. */
    public void applyRequest(String request) {
        int open = request == null ? -1 : request.indexOf('(');
        if (open < 0 || !request.endsWith(")")) {
            return;
        }
        String[] values = request.substring(open + 1, request.length() - 1).split(",");
        for (int i = 0; i < values.length && i < m_params.size(); i++) {
            try {
                m_params.get(i).setValue(values[i]);
            } catch (IllegalArgumentException e) {
                // the default stays
            }
        }
    }

    /** The study's name in a request text: "SMA" of "SMA(20)". */
    public static String studyOf(String request) {
        int open = request.indexOf('(');
        return open < 0 ? request : request.substring(0, open);
    }

    /** One parameter: its key and its value's text. */
    public abstract static class Param implements ChartEditorTarget {
        private final String m_key;
        protected String m_value;

        Param(String key, String value) {
            m_key = key;
            m_value = value;
        }

        public String getKey() {
            return m_key;
        }

        @Override
        public String getValue() {
            return m_value;
        }
    }

    /** A number from min to max in steps. */
    public static class NumericParam extends Param {
        private final double m_min;
        private final double m_max;
        private final double m_step;

        NumericParam(String key, String value, double min, double max, double step) {
            super(key, value);
            m_min = min;
            m_max = max;
            m_step = step;
        }

        public double getMin() {
            return m_min;
        }

        public double getMax() {
            return m_max;
        }

        public double getStep() {
            return m_step;
        }

        /** Refuses a text that is no number or lies outside min..max. */
        @Override
        public void setValue(String text) {
            double v = Double.parseDouble(text.trim());
            if (v < m_min || v > m_max) {
                throw new IllegalArgumentException(getKey() + " " + text + " is outside " + m_min + ".." + m_max);
            }
            m_value = v == Math.rint(v) && m_step == Math.rint(m_step) ? Long.toString((long) v) : Double.toString(v);
        }
    }

    /** One of a set of choices. */
    public static class ChoiceParam extends Param {
        private final ChoiceSet m_choices;

        ChoiceParam(String key, String value, String[] choices) {
            super(key, value);
            m_choices = new ChoiceSet(choices);
        }

        /** The choices offered along with the value. */
        public ChoiceSet getChoiceSet(String value) {
            return m_choices;
        }

        public int indexOf(String value) {
            String[] items = m_choices.getItems();
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(value)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void setValue(String text) {
            if (indexOf(text) < 0) {
                throw new IllegalArgumentException(getKey() + " has no choice " + text);
            }
            m_value = text;
        }
    }

    public static class ChoiceSet {
        private final String[] m_items;

        ChoiceSet(String[] items) {
            m_items = items;
        }

        public String[] getItems() {
            return m_items.clone();
        }
    }
}
