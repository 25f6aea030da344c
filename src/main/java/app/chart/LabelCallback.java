package app.chart;

/**
 * The time axis label being laid out: its text and the pixel range it may take.
 */
public interface LabelCallback {
    String getText();

    int getMinX();

    int getMaxX();
}
