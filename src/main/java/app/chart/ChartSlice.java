/*
 * Holds the pixel rectangle and two scalers of one chart panel, and works out which bars fall
 * inside it. primaryScaler maps bar indexes to x pixels and never changes. The second scaler can
 * be replaced through rescale, setScaler or trimLabels. firstVisible and lastVisible both start at
 * 0 and mean nothing until computeVisibleRange or setVisibleRange runs. withBounds copies the
 * slice onto a new rectangle, keeping both scalers and the visible range.
 */
package app.chart;

import utils.AppLog;

public class ChartSlice {

    private final int seriesId;
    private final boolean reversed;
    private final int barWidth;
    private final int startOffset;
    private final int endOffset;
    private final int lowPixel;
    private final int highPixel;
    private final Scaler primaryScaler;
    private final int xMin;
    private final int xMax;
    private final int width;
    private final int yMin;
    private final int height;
    private final int yMax;
    /**
     * Enabled starts true, while the label and grid flags start false.
     */
    private boolean enabled = true;
    private boolean labelsVisible;
    private boolean gridVisible;
    private long timestamp;
    private int firstVisible;
    private int lastVisible;
    private LabelFormatter labelFormatter;
    private Scaler scaler;

    /**
     * The y extent comes in the order yMax, yMin, height, unlike the field order; withBounds
     * passes yMin + height as yMax.
     */
    public ChartSlice(
            int xMin, int xMax, int width,
            int yMax, int yMin, int height,
            long timestamp, int seriesId, boolean reversed,
            int barWidth, int startOffset, int endOffset,
            int lowPixel, int highPixel,
            Scaler primaryScaler, Scaler scaler
    ) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.width = width;
        this.yMin = yMin;
        this.height = height;
        this.yMax = yMax;
        this.timestamp = timestamp;
        this.seriesId = seriesId;
        this.reversed = reversed;
        this.barWidth = barWidth;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.lowPixel = lowPixel;
        this.highPixel = highPixel;
        this.primaryScaler = primaryScaler;
        this.scaler = scaler;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public int getXMin() {
        return xMin;
    }

    public int getXMax() {
        return xMax;
    }

    public int getWidth() {
        return width;
    }

    public int getYMax() {
        return yMax;
    }

    public int getYMin() {
        return yMin;
    }

    public int getHeight() {
        return height;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSeriesId() {
        return seriesId;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getLowPixel() {
        return lowPixel;
    }

    public int getHighPixel() {
        return highPixel;
    }

    public Scaler getPrimaryScaler() {
        return primaryScaler;
    }

    public Scaler getScaler() {
        return scaler;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLabelsVisible() {
        return labelsVisible;
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    public int getFirstVisible() {
        return firstVisible;
    }

    public int getLastVisible() {
        return lastVisible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabelsVisible(boolean labelsVisible) {
        this.labelsVisible = labelsVisible;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    public void setLabelFormatter(LabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
    }

    public void setScaler(Scaler scaler) {
        this.scaler = scaler;
    }

    // Returns true if painting stopped; when a bar falls left of minX the scaler is rebuilt flipped
    public boolean trimLabels(ChartPainter painter, ChartType chartType, LabelCallback cb) {
        ChartData data = painter.data;
        final String text = cb.getText();
        if (AppLog.isNotEmpty(text)) {
            int minX = cb.getMinX();
            int maxX = cb.getMaxX();
            int count = data.getBarCount();
            for (int i = 0; i < count; i++) {
                if (!painter.isRunning()) {
                    return true;
                }
                // Bars run in increasing x along primaryScaler, so the first one past maxX ends
                // the scan.
                if (primaryScaler.toPixel(i) > maxX) {
                    break;
                }
                final ChartBars.ChartBar bar = data.getBarAt(i);
                // Line and ZBAR charts take the time from getOffsetAt; other chart types use the
                // bar's own time.
                long time = ChartType.LINE.equals(chartType) || ChartType.ZBAR.equals(chartType) ? data.getOffsetAt(i) : bar.getTime();
                // Long.MAX_VALUE marks a bar with no time, so that bar is skipped.
                if (time != Long.MAX_VALUE) {
                    if (scaler.toPixel(time) < minX) {
                        final double srcMin = scaler.getSrcMin();
                        final double srcMax = scaler.getSrcMax();
                        final long trgMax = scaler.getTrgMax();
                        // The new target start sits half the painter offset right of minX. For
                        // example, minX 40 with offset 10 gives trgMin 45, while the source range
                        // and trgMax stay the same.
                        final long trgMin = (long) (minX + painter.getOffset() / 2f);
                        scaler = new Scaler(srcMin, srcMax, trgMin, trgMax, true);
                        // The rebuild happens only for the first bar that maps left of minX, and
                        // the method returns at once, so later bars are never checked against the
                        // new scaler.
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public ChartSlice withBounds(int xMin, int yMin, int width, int height) {
        // The enabled, label and grid flags and the label formatter are not carried over. The copy
        // therefore starts with enabled true, the two flags false and no formatter.
        ChartSlice chartSlice = new ChartSlice(xMin, xMin + width, width, yMin + height, yMin, height, timestamp, seriesId, reversed, barWidth, startOffset, endOffset, lowPixel, highPixel, primaryScaler, scaler);
        chartSlice.setVisibleRange(firstVisible, lastVisible);
        return chartSlice;
    }

    void rescale(MinMax minMax) {
        // withRange keeps the drag offset and zoom, so only the value range changes.
        scaler = scaler.withRange(minMax);
    }

    // Finds the first and last bars whose half width reaches into [xMin, xMax]
    public void computeVisibleRange(int count) {
        // If no bar passes a test, first stays 0 and last stays count - 1. With count 0 the range
        // comes out as 0 to -1.
        int last = count - 1;
        int first = 0;
        float barHalfWidth = primaryScaler.getScale() / 2;
        for (int i = 0; i < count; i++) {
            // Example: a scale of 10 gives a half width of 5. With xMin 0, a bar centred at -8
            // ends at -3 and is skipped, while a bar centred at 2 reaches 7 and becomes first.
            if (primaryScaler.toPixelFloat(i) + barHalfWidth >= xMin) {
                first = i;
                break;
            }
        }
        firstVisible = first;
        for (int i = last; i >= 0; i--) {
            if (primaryScaler.toPixelFloat(i) - barHalfWidth <= xMax) {
                last = i;
                break;
            }
        }
        lastVisible = last;
    }

    public void setVisibleRange(int firstVisible, int lastVisible) {
        this.firstVisible = firstVisible;
        this.lastVisible = lastVisible;
    }
}
