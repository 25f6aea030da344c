package app.chart;

/**
 * Paints one ChartData; stop() ends a paint that is in progress. The offset is the horizontal
 * space (pixels) kept free at the chart edges.
 */
public class ChartPainter {
    public final ChartData data;
    private final int m_offset;
    private volatile boolean m_running = true;

    public ChartPainter(ChartData data, int offset) {
        this.data = data;
        m_offset = offset;
    }

    public int getOffset() {
        return m_offset;
    }

    public boolean isRunning() {
        return m_running;
    }

    public void stop() {
        m_running = false;
    }
}
