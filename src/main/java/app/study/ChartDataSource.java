package app.study;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import charting.ChartSource;
import chart.StudyConfig;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;
import study.StudyBarSettings;

/**
 * The bars loaded for one chart task, as a ChartData, with the values of its studies as the
 * series of a ChartSource. Prices are kept as longs in units of 1/getScale() (10^precision).
 * A chart reply ("hd") is a study message (StudyData): PRECISION and PRICE_FORMAT, SYMBOL and UNIT,
 * then one block per bar starting at TIME (ms) with ITEM_VALUE "open,high,low,close,volume"
 * (decimal prices), then one group per study asked for (GROUP_ID: its place in the request) whose
 * items give the values of the study's lines at a bar (ITEM_SEQUENCE).
 */
public class ChartDataSource implements ChartData, ChartSource.SeriesSource {
    private final ChartTask m_task;
    private final ChartData.DataType m_type;
    private final List<Line> m_studyLines = new ArrayList<>();
    private final List<String> m_studyNames = new ArrayList<>();
    private final List<Integer> m_studyIndexes = new ArrayList<>();
    private final List<Integer> m_lineCounts = new ArrayList<>();
    private final List<String> m_annotations = new ArrayList<>();
    private Line m_price;
    private ContractOrder m_ruleHolder;
    private String m_unit;
    private String m_symbol;
    private String m_period;
    private int m_cursor;

    public ChartDataSource(StudyData study, ChartTask task, FixDateHolder dateHolder, ChartData.DataType type) {
        m_task = task;
        m_type = type;
        populate(study, dateHolder);
    }

    private ChartDataSource(StudyData study, ChartTask task, ChartBars bars, double scale) {
        m_task = task;
        m_type = ChartData.DataType.BARS;
        initSeries(decode(study.getUnit()), decode(study.getSymbol()), Long.MAX_VALUE, Integer.MAX_VALUE, new FixDateHolder(null), Long.MIN_VALUE,
                scale, study.getAlert(), bars, study.getItems());
        setPeriod(task.getPeriod());
        setUnit(decode(study.getUnit()));
        setSymbol(decode(study.getSymbol()));
    }

    /** The data of a chart reply. */
    public static ChartDataSource parse(ChartTask task, FeatureUpdateMessage reply) {
        StudyData study = StudyData.parseStudy(reply);
        Integer precision = FieldKeys.PRECISION.get(reply);
        double scale = Math.pow(10, precision == null ? 2 : precision);
        ChartBars bars = new ChartBars();
        int[] pivots = {FieldKeys.TIME.getKey(), FieldKeys.GROUP_ID.getKey(), FieldKeys.QUANTITY.getKey()};
        for (MessageBlock block : MessageParser.parse(pivots, reply.getBody())) {
            String time = FieldKeys.TIME.get(block);
            String[] v = String.valueOf(FieldKeys.ITEM_VALUE.get(block)).split(",");
            if (time == null || v.length < 5) {
                continue;
            }
            bars.add(new ChartBars.ChartBar(Long.parseLong(time.trim()), toValue(v[0], scale), toValue(v[1], scale),
                    toValue(v[2], scale), toValue(v[3], scale), Math.round(Double.parseDouble(v[4]))));
        }
        return new ChartDataSource(study, task, bars, scale);
    }

    private static long toValue(String price, double scale) {
        return Math.round(Double.parseDouble(price.trim()) * scale);
    }

    /**
     * Fills the series from the study: with no bars of its own, the first group's items are the
     * ticks (time, price) and the other groups the studies.
     */
    public void populate(StudyData study, FixDateHolder dateHolder) {
        initSeries(decode(study.getUnit()), decode(study.getSymbol()), Long.MAX_VALUE, Integer.MAX_VALUE, dateHolder, Long.MIN_VALUE, 0.0d,
                study.getAlert(), null, study.getItems());
        setPeriod(m_task.getPeriod());
    }

    /**
     * @param maxTime  the last time kept (Long.MAX_VALUE: all)
     * @param maxCount the number of bars kept, the latest ones
     * @param dateFrom bars before its date are dropped (none: all)
     * @param minTime  bars before it are dropped
     * @param scale    value units per price; 0 for 10^decimals of the price rule
     * @param bars     the price bars; null takes them from the first group (ticks)
     */
    protected void initSeries(String unit, String symbol, long maxTime, int maxCount, FixDateHolder dateFrom, long minTime, double scale,
                              PriceFormatter priceRule, ChartBars bars, List<StudyGroup> groups) {
        PriceFormatter rule = priceRule != null ? priceRule : PriceFormatter.getDefault();
        double valueScale = scale > 0 ? scale : Math.pow(10, rule.getMaxDigits());
        List<StudyGroup> studies = groups == null ? new ArrayList<StudyGroup>() : new ArrayList<>(groups);
        if (bars == null) {
            bars = new ChartBars();
            if (!studies.isEmpty()) {
                for (StudyItem tick : studies.remove(0).getItems()) {
                    long v = Math.round(Double.parseDouble(tick.getValue().split(",")[0].trim()) * valueScale);
                    bars.add(new ChartBars.ChartBar(Long.parseLong(tick.getTime().trim()), v, v, v, v, 0));
                }
            }
        }
        long from = Math.max(minTime, dateFrom == null || dateFrom.getDate() == null ? Long.MIN_VALUE : dateFrom.getTimeMillis());
        ChartBars kept = new ChartBars();
        List<ChartBars.ChartBar> all = bars.getBars();
        int first = 0;
        for (int i = 0; i < all.size(); i++) {
            long t = all.get(i).getTime();
            if (t < from || t > maxTime) {
                first = i + 1;
            }
        }
        for (int i = Math.max(first, all.size() - maxCount); i < all.size(); i++) {
            kept.add(all.get(i));
        }
        m_price = new Line(symbol, kept, valueScale, rule, m_task != null ? m_task.getChartType() : ChartType.LINE);
        m_ruleHolder = new ContractOrder(rule, null);
        m_unit = unit;
        m_symbol = symbol;
        String[] names = m_task != null ? m_task.getStudyNames() : new String[0];
        for (StudyGroup group : studies) {
            int index = parseIndex(group.getId());
            String name = index >= 0 && index < names.length ? names[index] : group.getId();
            if (group.getError() != null && !group.getError().isEmpty()) {
                m_annotations.add(name + ": " + group.getError());
                continue;
            }
            addStudy(name, index, group, kept, all.size() - kept.size());
        }
    }

    private static int parseIndex(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The lines of a study: one value a bar (missing: Long.MAX_VALUE), at the bars' times. */
    private void addStudy(String name, int index, StudyGroup group, ChartBars bars, int dropped) {
        List<long[]> lines = new ArrayList<>();
        int n = bars.size();
        for (StudyItem item : group.getItems()) {
            Integer seq = item.getSequence();
            int bar = seq == null ? -1 : seq - dropped;
            if (bar < 0 || bar >= n || item.getValue() == null) {
                continue;
            }
            String[] values = item.getValue().split(",");
            for (int j = 0; j < values.length; j++) {
                while (lines.size() <= j) {
                    long[] line = new long[n];
                    java.util.Arrays.fill(line, Long.MAX_VALUE);
                    lines.add(line);
                }
                if (!values[j].trim().isEmpty()) {
                    lines.get(j)[bar] = Math.round(Double.parseDouble(values[j].trim()) * m_price.m_scale);
                }
            }
        }
        for (long[] values : lines) {
            ChartBars lineBars = new ChartBars();
            for (int i = 0; i < n; i++) {
                long v = values[i];
                lineBars.add(new ChartBars.ChartBar(bars.getBars().get(i).getTime(), v, v, v, v, 0));
            }
            m_studyLines.add(new Line(name, lineBars, m_price.m_scale, m_price.m_rule, ChartType.LINE));
        }
        m_studyNames.add(name);
        m_studyIndexes.add(index);
        m_lineCounts.add(lines.size());
    }

    /** Server text as it was before the transport escaped it. */
    protected static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    public ChartTask getTask() { return m_task; }

    public ChartTask getChartTask() { return m_task; }

    public ChartData.DataType getDataType() { return m_type; }

    public String getPeriod() { return m_period; }

    public void setPeriod(String period) { m_period = period; }

    public String getUnit() { return m_unit; }

    public void setUnit(String unit) { m_unit = unit; }

    public String getSymbol() { return m_symbol; }

    public void setSymbol(String symbol) { m_symbol = symbol; }

    /** The price bars. */
    public List<ChartBars.ChartBar> getTicks() { return m_price.m_bars.getBars(); }

    /** What the server said of the studies it could not give. */
    public List<String> getAnnotations() { return Collections.unmodifiableList(m_annotations); }

    /** The lines of the studies. */
    public List<? extends ChartData> getStudiesData() { return Collections.unmodifiableList(m_studyLines); }

    /** The order rules (price rule) the chart's order lines use. */
    public ContractOrder getRuleHolder() { return m_ruleHolder; }

    /** Rewinds the reading position (next()) to the first bar. */
    public void reset() { m_cursor = 0; }

    /** The bar at the reading position, moving it on; null after the last. */
    public ChartBars.ChartBar next() {
        return m_cursor < getBarCount() ? getBarAt(m_cursor++) : null;
    }

    public String describe() {
        return getBarCount() + " bars " + (getBarCount() == 0 ? "" : "from " + dateText(getMinTime()) + " to " + dateText(getMaxTime()))
                + " of " + m_task + " studies " + m_studyNames;
    }

    static String dateText(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    // --- ChartData: the price bars ---

    @Override public ChartType getChartType() { return m_price.getChartType(); }

    @Override public int getBarCount() { return m_price.getBarCount(); }

    @Override public ChartBars.ChartBar getBarAt(int step) { return m_price.getBarAt(step); }

    @Override public long getMinValue() { return m_price.getMinValue(); }

    @Override public long getMaxValue() { return m_price.getMaxValue(); }

    @Override public long getHighAt(int step) { return m_price.getHighAt(step); }

    @Override public LabelCallback getFormat() { return null; }

    @Override public FixDateHolder getFixDateFrom() { return m_price.getFixDateFrom(); }

    @Override public FixDateHolder getFixDateTo() { return m_price.getFixDateTo(); }

    @Override public List<ChartBars.ChartBar> getBars(int series, PriceFormatter settings) {
        return series == 0 ? m_price.m_bars.getBars() : m_studyLines.get(series - 1).m_bars.getBars();
    }

    @Override public ChartSeries getSeriesAt(int step) {
        return new ChartSeries(m_studyNames.get(step), m_studyLines.get(firstLine(step)).m_bars);
    }

    @Override public long getMinTime() { return m_price.getMinTime(); }

    @Override public long getMaxTime() { return m_price.getMaxTime(); }

    @Override public long getMinStamp() { return m_price.getMinStamp(); }

    @Override public long getMaxStamp() { return m_price.getMaxStamp(); }

    @Override public void updateRange(long minStamp, long maxStamp) { m_price.updateRange(minStamp, maxStamp); }

    @Override public long getStepValue() { return m_price.getStepValue(); }

    @Override public long getOffsetAt(int step) { return m_price.getOffsetAt(step); }

    @Override public double getScale() { return m_price.m_scale; }

    @Override public PriceFormatter getSettings() { return m_price.m_rule; }

    // --- ChartSource.SeriesSource: the studies ---

    @Override public int getSeriesCount() { return m_studyNames.size(); }

    @Override public String getSeriesName(int series) { return m_studyNames.get(series); }

    @Override public int getBarCount(int series) { return m_lineCounts.get(series); }

    private int firstLine(int series) {
        int first = 0;
        for (int i = 0; i < series; i++) {
            first += m_lineCounts.get(i);
        }
        return first;
    }

    @Override public ChartData getData(int series, int line) { return m_studyLines.get(firstLine(series) + line); }

    @Override public String getBarSize(int series, int line) { return m_task.getBarSizeKey(); }

    @Override public StudyBarSettings.BarMode getBarMode(int series, int line) { return StudyConfig.barMode(m_studyNames.get(series)); }

    @Override public StudyBarSettings.Placement getPlacement(int series, int line) { return StudyConfig.placement(m_studyNames.get(series)); }

    @Override public int getStudyIndex(int series, int line) { return m_studyIndexes.get(series); }

    @Override
    public String toString() {
        return "ChartDataSource[" + describe() + "]";
    }

    /**
     * One series of values at the chart's bars: the price bars or a line of a study. Bars are
     * placed at equal distances (step * index); a missing value is Long.MAX_VALUE.
     */
    public static class Line implements ChartData {
        private final String m_name;
        private final ChartBars m_bars;
        private final double m_scale;
        private final PriceFormatter m_rule;
        private final ChartType m_type;
        private long m_minStamp;
        private long m_maxStamp;

        Line(String name, ChartBars bars, double scale, PriceFormatter rule, ChartType type) {
            m_name = name;
            m_bars = bars;
            m_scale = scale;
            m_rule = rule;
            m_type = type;
            m_minStamp = getMinTime();
            m_maxStamp = getMaxTime();
        }

        @Override public ChartType getChartType() { return m_type; }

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
                if (bar.getHigh() != Long.MAX_VALUE) {
                    max = Math.max(max, bar.getHigh());
                }
            }
            return max;
        }

        @Override public long getHighAt(int step) { return getBarAt(step).getHigh(); }

        @Override public LabelCallback getFormat() { return null; }

        @Override public FixDateHolder getFixDateFrom() { return new FixDateHolder(m_bars.size() == 0 ? null : dateText(getMinTime())); }

        @Override public FixDateHolder getFixDateTo() { return new FixDateHolder(m_bars.size() == 0 ? null : dateText(getMaxTime())); }

        @Override public List<ChartBars.ChartBar> getBars(int series, PriceFormatter settings) { return m_bars.getBars(); }

        @Override public int getSeriesCount() { return 1; }

        @Override public ChartSeries getSeriesAt(int step) { return new ChartSeries(m_name, m_bars); }

        /** The time of the first bar with a value; Long.MAX_VALUE with none. */
        @Override public long getMinTime() {
            for (ChartBars.ChartBar bar : m_bars.getBars()) {
                if (bar.getClose() != Long.MAX_VALUE) {
                    return bar.getTime();
                }
            }
            return Long.MAX_VALUE;
        }

        /** The time of the last bar with a value; Long.MIN_VALUE with none. */
        @Override public long getMaxTime() {
            List<ChartBars.ChartBar> bars = m_bars.getBars();
            for (int i = bars.size() - 1; i >= 0; i--) {
                if (bars.get(i).getClose() != Long.MAX_VALUE) {
                    return bars.get(i).getTime();
                }
            }
            return Long.MIN_VALUE;
        }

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

        @Override public long getOffsetAt(int step) { return step * Math.max(1, getStepValue()); }

        @Override public double getScale() { return m_scale; }

        @Override public PriceFormatter getSettings() { return m_rule; }

        @Override public String toString() { return m_name + "(" + m_bars.size() + ")"; }
    }
}
