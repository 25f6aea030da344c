package app.chart;

import java.util.List;

/**
 * The labels of a chart being laid out: the time axis label (its text and the pixel range it may
 * take), and the row of period labels (the current period, the ones to pick from, and the size the
 * row took).
 */
public interface LabelCallback {
    String getText();

    int getMinX();

    int getMaxX();

    String getPeriod();

    List<String> getLabels();

    void setHeight(int height);

    void setWidth(int width);
}
