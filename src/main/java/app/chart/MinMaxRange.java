/*
 * Lower and upper bound of a long range, both settable.
 */
package app.chart;

public interface MinMaxRange {

    void setMax(long range);

    void setMin(long range);

    long getMax();

    long getMin();

}
