/*
 * Mutable min and max pair that widens to cover the values passed to extend.
 */
package app.chart;

public class MinMax implements MinMaxRange {

    private long min;
    private long max;

    @Override
    public long getMin() {
        return min;
    }

    @Override
    public long getMax() {
        return max;
    }

    @Override
    public void setMin(long min) {
        this.min = min;
    }

    @Override
    public void setMax(long max) {
        this.max = max;
    }

    public MinMax() {
        // An empty range starts inverted, with min at Long.MAX_VALUE and max at Long.MIN_VALUE, so
        // the first extend sets both ends.
        this(Long.MAX_VALUE, Long.MIN_VALUE);
    }

    public MinMax(long min, long max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Long.MAX_VALUE in either argument means no value and is ignored. Example: new MinMax() then
     * extend(5, 9) gives 5..9, and a later extend(3, Long.MAX_VALUE) gives 3..9.
     */
    public void extend(long minVal, long maxVal) {
        if (minVal != Long.MAX_VALUE) {
            if (minVal < min) {
                min = minVal;
            }
        }
        if (maxVal != Long.MAX_VALUE) {
            if (maxVal > max) {
                max = maxVal;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MinMax{min=");
        buf.append(min);
        buf.append(", max=");
        buf.append(max);
        buf.append('}');
        return buf.toString();
    }
}
