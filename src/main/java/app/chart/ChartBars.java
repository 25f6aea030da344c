package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The bars of one chart series, in time order.
 */
public class ChartBars {
    private final List<ChartBar> m_bars = new ArrayList<>();

    public void add(ChartBar bar) {
        m_bars.add(bar);
    }

    public List<ChartBar> getBars() {
        return Collections.unmodifiableList(m_bars);
    }

    public int size() {
        return m_bars.size();
    }

    /**
     * One bar: its start time (ms; Long.MAX_VALUE for none), open, high, low, close (prices in the
     * chart's long units, see ChartData.getScale) and volume.
     */
    public static class ChartBar {
        private final long m_time;
        private final long m_open;
        private final long m_high;
        private final long m_low;
        private final long m_close;
        private final long m_volume;

        public ChartBar(long time, long open, long high, long low, long close, long volume) {
            m_time = time;
            m_open = open;
            m_high = high;
            m_low = low;
            m_close = close;
            m_volume = volume;
        }

        public long getTime() { return m_time; }

        public long getOpen() { return m_open; }

        public long getHigh() { return m_high; }

        public long getLow() { return m_low; }

        public long getClose() { return m_close; }

        public long getVolume() { return m_volume; }

        @Override
        public String toString() {
            return "Bar[" + m_time + " o=" + m_open + " h=" + m_high + " l=" + m_low + " c=" + m_close + " v=" + m_volume + "]";
        }
    }
}
