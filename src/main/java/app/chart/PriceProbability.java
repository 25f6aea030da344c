/*
 * Holds one probability parsed from a message block, with a percent string built on first use. The
 * constructor throws if the probability field is not a number.
 */
package app.chart;

import utils.LocaleConfig;

import messages.MessageBlock;
import messages.fields.FieldKeys;

import java.text.NumberFormat;

public class PriceProbability {

    private String formatted;
    public String getFormatted() {
        // Formatted once and then cached. The percent format multiplies by 100, so 0.1234 shows as
        // 12.34 percent in the configured locale's style.
        if (formatted == null) {
            formatted = PERCENT_FORMAT.format(probability);
        }
        return formatted;
    }

    private static final NumberFormat PERCENT_FORMAT = NumberFormat.getPercentInstance(LocaleConfig.LOCALE);

    static {
        // Always exactly two fraction digits.
        PERCENT_FORMAT.setMaximumFractionDigits(2);
        PERCENT_FORMAT.setMinimumFractionDigits(2);
    }

    private final double probability;
    private final String label;

    PriceProbability(final MessageBlock block) {
        probability = Double.parseDouble(FieldKeys.PROBABILITY.get(block));
        label = FieldKeys.PROBABILITY_LABEL.get(block);
    }
}
