package app.study;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.chart.ChartBars;
import app.chart.ChartData;
import app.chart.ChartSeries;
import app.chart.ChartTask;
import app.chart.ChartType;
import app.chart.FixDateHolder;
import app.chart.LabelCallback;
import app.control.PriceFormatter;
import app.orders.ContractOrder;
import messages.BaseMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

/**
 * The bars loaded for one chart task, as a ChartData. Prices are kept as longs in units of
 * 1/getScale() (10^precision). A chart reply carries PRECISION and PRICE_FORMAT, then one block per
 * bar starting at TIME (ms) with ITEM_VALUE "open,high,low,close,volume" (decimal prices).
 */
public class ChartDataSource implements ChartData {
    private final ChartTask m_task;
    private final ChartBars m_bars;
    private final PriceFormatter m_priceRule;
    private final ContractOrder m_ruleHolder;
    private final double m_scale;
    private long m_minStamp;
    private long m_maxStamp;
    private int m_cursor;

    public ChartDataSource(ChartTask task, ChartBars bars, PriceFormatter priceRule, double scale) {
        m_task = task;
        m_bars = bars;
        m_priceRule = priceRule;
        m_ruleHolder = new ContractOrder(priceRule, null);
        m_scale = scale;
        m_minStamp = getMinTime();
        m_maxStamp = getMaxTime();
    }

    public static ChartDataSource parse(ChartTask task, BaseMessage reply) {
        Integer precision = FieldKeys.PRECISION.get(reply);
        int digits = precision == null ? 2 : precision;
        double scale = Math.pow(10, digits);
        ChartBars bars = new ChartBars();
        for (MessageBlock block : MessageParser.parse(FieldKeys.TIME.getKey(), reply.getBody())) {
            String[] v = String.valueOf(FieldKeys.ITEM_VALUE.get(block)).split(",");
            if (v.length < 5) {
                continue;
            }
            bars.add(new ChartBars.ChartBar(Long.parseLong(FieldKeys.TIME.get(block).trim()),
                    Math.round(Double.parseDouble(v[0]) * scale), Math.round(Double.parseDouble(v[1]) * scale),
                    Math.round(Double.parseDouble(v[2]) * scale), Math.round(Double.parseDouble(v[3]) * scale),
                    Math.round(Double.parseDouble(v[4]))));
        }
        return new ChartDataSource(task, bars, PriceFormatter.create(digits, FieldKeys.PRICE_FORMAT.get(reply)), scale);
    }

    public ChartTask getTask() { return m_task; }

    /** The order rules (price rule) the chart's order lines use. */
    public ContractOrder getRuleHolder() { return m_ruleHolder; }

    /** Rewinds the reading position (next()) to the first bar. */
    public void reset() { m_cursor = 0; }

    /** The bar at the reading position, moving it on; null after the last. */
    public ChartBars.ChartBar next() {
        return m_cursor < m_bars.size() ? m_bars.getBars().get(m_cursor++) : null;
    }

    public String describe() {
        return m_bars.size() + " bars " + getPeriodText() + " of " + m_task;
    }

    private String getPeriodText() {
        return m_bars.size() == 0 ? "" : "from " + dateText(getMinTime()) + " to " + dateText(getMaxTime());
    }

    private static String dateText(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    @Override public ChartType getChartType() { return m_task.getChartType(); }

    @Override public int getBarCount() { return m_bars.size(); }

    @Override public ChartBars.ChartBar getBarAt(int step) { return m_bars.getBars().get(step); }

    @Override public long getMinValue() {
        long min = Long.MAX_VALUE;
        for (ChartBars.ChartBar bar : m_bars.getBars()) {
            min = Math.min(min, bar.getLow());
        }
        return min;
    }

    @Override public long getMaxValue() {
        long max = Long.MIN_VALUE;
        for (ChartBars.ChartBar bar : m_bars.getBars()) {
            max = Math.max(max, bar.getHigh());
        }
        return max;
    }

    @Override public long getHighAt(int step) { return getBarAt(step).getHigh(); }

    /** No fixed time label. */
    @Override public LabelCallback getFormat() { return null; }

    @Override public FixDateHolder getFixDateFrom() { return new FixDateHolder(m_bars.size() == 0 ? null : dateText(getMinTime())); }

    @Override public FixDateHolder getFixDateTo() { return new FixDateHolder(m_bars.size() == 0 ? null : dateText(getMaxTime())); }

    /** Series 0 is the price bars; there are no study series. */
    @Override public List<ChartBars.ChartBar> getBars(int series, PriceFormatter settings) {
        return series == 0 ? m_bars.getBars() : Collections.<ChartBars.ChartBar>emptyList();
    }

    @Override public int getSeriesCount() { return 1; }

    @Override public ChartSeries getSeriesAt(int step) { return new ChartSeries(m_task.getSymbol(), m_bars); }

    @Override public long getMinTime() { return m_bars.size() == 0 ? Long.MAX_VALUE : getBarAt(0).getTime(); }

    @Override public long getMaxTime() { return m_bars.size() == 0 ? Long.MIN_VALUE : getBarAt(m_bars.size() - 1).getTime(); }

    @Override public long getMinStamp() { return m_minStamp; }

    @Override public long getMaxStamp() { return m_maxStamp; }

    @Override public void updateRange(long minStamp, long maxStamp) {
        m_minStamp = minStamp;
        m_maxStamp = maxStamp;
    }

    /** The time between two bars (ms), taken from the first two; 0 with fewer. */
    @Override public long getStepValue() {
        return m_bars.size() < 2 ? 0 : getBarAt(1).getTime() - getBarAt(0).getTime();
    }

    /** Bars placed at equal distances: step * index. */
    @Override public long getOffsetAt(int step) { return step * Math.max(1, getStepValue()); }

    @Override public double getScale() { return m_scale; }

    @Override public PriceFormatter getSettings() { return m_priceRule; }

    @Override
    public String toString() {
        return "ChartDataSource[" + describe() + "]";
    }
}
