/*
 * Read-only access to a chart's data for the painting code: value and time ranges, bars and
 * per-bar high and offset values by index, series, label format, price settings and fix dates.
 * updateRange is the only method here that takes new values, a pair of stamps.
 */
package app.chart;

import app.control.PriceFormatter;

import java.util.List;

public interface ChartData {
    /** What the data holds: bars of a period, or the single prices (ticks) of a study. */
    enum DataType {
        BARS,
        TICK
    }

    ChartType getChartType();

    long getMinValue();

    long getMaxValue();

    int getBarCount();

    ChartBars.ChartBar getBarAt(int step);

    LabelCallback getFormat();

    FixDateHolder getFixDateFrom();

    List<ChartBars.ChartBar> getBars(int series, PriceFormatter settings);

    long getMinStamp();

    long getMaxStamp();

    long getStepValue();

    double getScale();

    void updateRange(long minStamp, long maxStamp);

    FixDateHolder getFixDateTo();

    PriceFormatter getSettings();

    long getHighAt(int step);

    long getOffsetAt(int step);

    long getMinTime();

    long getMaxTime();

    int getSeriesCount();

    ChartSeries getSeriesAt(int step);
}
