/*
 * Turns a scaled long value and its divisor into label text.
 */
package app.chart;

public interface LabelFormatter {
    String format(long value, long scale);
}
