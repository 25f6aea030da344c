/*
 * Receives the estimated min and max price text, or an error.
 */
package app.chart;

public interface PriceRangeView {

    void showRange(String min, String max);

    void showError(String error);
}
