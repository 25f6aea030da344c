/*
 * Sorts the bars of a chart series source into two groups. Bars drawn over the main chart go in
 * series, with their combined time range in minTime/maxTime. Bars placed on a separate chart go in
 * separateSeries, with their own range. The constructor does all the sorting once. The label and
 * draw passes then walk only the overlay list, while reset and the visibility check walk both
 * lists. create returns null when chart studies are turned off in persistent settings, so callers
 * must handle a missing data set.
 */
package atws.shared.chart;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import atws.shared.persistent.PersistentSettings;
import app.chart.ChartData;
import app.chart.ChartSlice;
import charting.ChartSource;
import app.chart.ChartState;
import app.chart.ChartType;
import app.chart.LabelCallback;
import app.chart.LabelFormats;
import app.chart.LabelFormatter;
import common.graphics.Colors;
import study.StudyBarSettings.BarMode;
import study.StudyBarSettings.Placement;

public class ChartDataSet {
    private final List<ChartBar> series = new ArrayList<ChartBar>();
    /**
     * Both bounds start inverted so the first bar's range replaces them. With no overlay bars,
     * getMinTime stays Long.MAX_VALUE and getMaxTime stays Long.MIN_VALUE.
     */
    private long minTime = Long.MAX_VALUE;
    private long maxTime = Long.MIN_VALUE;
    /**
     * Null until the first separate-chart bar with a usable time range is seen, so callers of
     * getSeparateSeries must allow for null.
     */
    private List<ChartPaintable> separateSeries;

    private long minSeparateTime = Long.MAX_VALUE;
    private long maxSeparateTime = Long.MIN_VALUE;


    public ChartDataSet(ChartSource.SeriesSource dataSource) {

        final int count = dataSource.getSeriesCount();

        for (int i = 0; i < count; i++) {
            int seriesCount = dataSource.getBarCount(i);
            String seriesId = dataSource.getSeriesName(i);
            for (int j = 0; j < seriesCount; j++) {
                ChartData data = dataSource.getData(i, j);

                String barSizeId = dataSource.getBarSize(i, j);
                // A bar without its own bar size id falls back to the series name, which is then
                // parsed as minutes.
                if (barSizeId == null) {
                    barSizeId = seriesId;
                }

                int barSize = ChartSource.BarSizes.parseMinutes(barSizeId);
                BarMode bm = dataSource.getBarMode(i, j);
                if (bm == BarMode.ZERO_BAR) {
                    barSize = Colors.adjust(120, barSize);
                }

                int studyAux = dataSource.getStudyIndex(i, j);

                ChartBar item = new ChartBar(data, barSize, bm, studyAux);

                if (dataSource.getPlacement(i, j) == Placement.SEPARATE_CHART) {
                    ChartData d = item.getData();
                    long curMax = d.getMaxTime();
                    long curMin = d.getMinTime();
                    // A separate-chart bar whose max time is Long.MAX_VALUE or whose min time is
                    // Long.MIN_VALUE is dropped and added to neither list.
                    if (curMax != Long.MAX_VALUE && curMin != Long.MIN_VALUE) {
                        // The first qualifying bar also creates the frame entry, a SeparateSeries
                        // over that bar's data, so the frame sits at index 0 ahead of every bar.
                        if (separateSeries == null) {
                            separateSeries = new ArrayList<ChartPaintable>();
                            separateSeries.add(new SeparateSeries(data));
                        }

                        separateSeries.add(item);

                        minSeparateTime = Math.min(minSeparateTime, curMin);
                        maxSeparateTime = Math.max(maxSeparateTime, curMax);
                    }
                } else {
                    series.add(item);

                    minTime = Math.min(minTime, data.getMinTime());
                    maxTime = Math.max(maxTime, data.getMaxTime());
                }
            }
        }
    }

    public long getMaxTime() {
        return maxTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxSeparateTime() {
        return maxSeparateTime;
    }

    public long getMinSeparateTime() {
        return minSeparateTime;
    }

    public List<ChartBar> getSeries() {
        return series;
    }

    public List<ChartPaintable> getSeparateSeries() {
        return separateSeries;
    }

    /**
     * Returns true at the first overlay item for which the slice's trimLabels reports true;
     * separate-chart items are not consulted.
     */
    public boolean matchesAny(ChartSlice slice, ChartType chartType, LabelCallback callback) {
        for (ChartPaintable item : series) {
            if (slice.trimLabels(item, chartType, callback)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws overlay items in order and stops at the first one that reports false, returning false
     * and leaving later items undrawn.
     */
    public boolean drawAll(final Canvas canvas, final float xd, final ChartColors colors, final ChartState chartState, final ChartSlice slice) {
        for (ChartPaintable label : series) {
            if (!((ChartPaintable) label).draw(canvas, xd, colors, chartState, slice)) {
                return false;
            }
        }
        return true;
    }

    static ChartDataSet create(ChartSource.SeriesSource chartSeries) {
        return PersistentSettings.instance.showChartStudies() ? new ChartDataSet(chartSeries) : null;
    }

    /**
     * Resets both overlay and separate items; the separate list is walked only when it was
     * created.
     */
    public void resetAll() {
        for (ChartPaintable label : series) {
            label.reset();
        }
        if (separateSeries != null) {
            for (ChartPaintable label : separateSeries) {
                label.reset();
            }
        }
    }

    /**
     * Frame entry for the separate chart; it holds no bar of its own, only the data of the first
     * separate bar.
     */
    private static class SeparateSeries extends ChartPaintable {
        public SeparateSeries(ChartData data) {
            super(data, false, null);
        }

        /**
         * Bounds span the slice's x range from its y minimum with the slice height. It draws a
         * line at the data's minimum value, then the labels, then the frame; a false from either
         * drawing step returns before the frame is drawn.
         */
        @Override
        public boolean draw(float xd, ChartState chartState, ChartSlice slice) {
            int xs = slice.getXMin();
            int xe = slice.getXMax();

            int hh = slice.getHeight();
            int yy = slice.getYMin();

            setBounds(xs, yy, xe, hh);

            if (!drawLine(chartState, xd, getData().getMinValue(), slice)) {
                return false;
            }

            if (!drawLabels(chartState, xd, slice)) {
                return false;
            }

            drawFrame(xe, hh, xe, yy, false, true);

            return true;
        }

        @Override
        protected LabelFormatter createFormatter(long min, long max) {
            return LabelFormats.selectFormatter(min, max, null);
        }
    }

    /**
     * True when any ChartBar in either list has a visible style; the SeparateSeries frame entry is
     * skipped by the instanceof check.
     */
    public boolean hasFlaggedItems() {
        for (ChartBar series_ : series) {
            if (series_.getStyle().isVisible()) {
                return true;
            }
        }
        if (separateSeries != null) {
            for (ChartPaintable paintable : separateSeries) {
                if ((paintable instanceof ChartBar) && ((ChartBar) paintable).getStyle().isVisible()) {
                    return true;
                }
            }
        }
        return false;
    }
}
