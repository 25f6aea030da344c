package charting;

/**
 * A value of a chart that an editor changes: its text, and setting it from text (refused, with an
 * IllegalArgumentException, when the text is no value it can take).
 */
public interface ChartEditorTarget {
    String getValue();

    void setValue(String text);

    /** A whole number between a minimum and a maximum. */
    interface Editable extends ChartEditorTarget {
        int getMinValue();

        int getMaxValue();

        void applyText(String text);
    }
}
