package app.chart;

/**
 * A named series of a chart (the price series or a study), with its bars.
 */
public class ChartSeries {
    private final String m_name;
    private final ChartBars m_bars;

    public ChartSeries(String name, ChartBars bars) {
        m_name = name;
        m_bars = bars;
    }

    public String getName() {
        return m_name;
    }

    public ChartBars getBars() {
        return m_bars;
    }

    @Override
    public String toString() {
        return m_name + "(" + m_bars.size() + ")";
    }
}
