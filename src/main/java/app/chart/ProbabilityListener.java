/*
 * Receives parsed price probabilities, or an error text.
 */
package app.chart;

import java.util.List;

public interface ProbabilityListener {
    void showProbabilities(List<PriceProbability> items);

    void showError(String error);
}
