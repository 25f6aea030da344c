/*
 * Formats and parses chart prices using a price rule and an optional increment rule from a
 * contract order. A formatter can be built from either rule and takes the other from a parent
 * formatter. Prices are rounded to the increment before formatting. normalizePrice round-trips a
 * price through text so that it matches what the rule can show.
 */
package atws.shared.chart;

import atws.shared.activity.order.PriceEditor;
import utils.AppLog;
import app.control.OffsetValue;
import app.orders.ContractOrder;

public class PriceFormatter {
    private final app.control.PriceFormatter priceRule;
    private final ContractOrder incrementRule;

    public app.control.PriceFormatter getPriceRule() {
        return priceRule;
    }

    public Double parsePrice(String text) {
        try {
            // Returns null when the rule yields no result or throws NumberFormatException; other
            // exceptions propagate.
            OffsetValue result = priceRule.parse(text, true);
            if (result != null) {
                return result.getValue();
            }
        } catch (NumberFormatException ex) {
            AppLog.error("price '" + text + "' parsing error : " + ex);
        }
        return null;
    }

    PriceFormatter(app.control.PriceFormatter rule, PriceFormatter parent) {
        priceRule = rule;
        // Only the increment rule is inherited; with no parent it stays null and prices are not
        // rounded.
        incrementRule = parent == null ? null : parent.incrementRule;
    }

    PriceFormatter(ContractOrder incrementRule, PriceFormatter parent) {
        this.incrementRule = incrementRule;

        // The order's own price rule wins, and the parent's is used only when it has none.
        // incrementRule must not be null.
        app.control.PriceFormatter rule = incrementRule.getPriceRule();

        if (rule == null) {
            rule = parent == null ? null : parent.priceRule;
        }

        priceRule = rule;
    }

    public String format(double value) {
        if (priceRule != null) {
            double v = roundPrice(value);
            return priceRule.format(v).toString();
        } else {
            String v = Double.toString(value);
            AppLog.warn("no price rule - using Double formatter: " + v);
            return v;
        }
    }

    private double roundPrice(double value) {
        if (incrementRule != null) {
            String priceIncrementStr = incrementRule.formatIncrement(value);
            double increment = priceRule.parseIncrement(priceIncrementStr).getValue();

            // Rounds to the nearest multiple of the increment, with ties going to even through
            // Math.rint. For example, 1.25 with increment 0.5 gives 2.5, then 2, then 1.0; 1.75
            // gives 3.5, then 4, then 2.0.
            double result = value / increment;
            result = Math.rint(result);

            result *= increment;

            if (ChartTraderModel.isDebugEnabled()) { AppLog.debug("round price=" + value + "; priceIncrementStr=" + priceIncrementStr + "; rounded=" + result); }

            return result;
        } else {
            return value;
        }
    }

    double normalizePrice(double price_) {
        // Missing and invalid prices pass through unchanged. Others are rounded, formatted and
        // parsed back, giving INVALID_PRICE if the text does not parse.
        if (!app.control.PriceFormatter.isMissingPrice(price_)) {
            if (!app.control.PriceFormatter.isInvalidPrice(price_)) {
                double n = roundPrice(price_);
                Double price = Double.valueOf(n);

                String priceStr = PriceEditor.formatWithRules(price, priceRule).trim();
                OffsetValue parsed = priceRule.parse(priceStr);

                if (parsed != null) {
                    return parsed.getValue();
                } else {
                    return app.control.PriceFormatter.INVALID_PRICE;
                }
            } else {
                return price_;
            }
        } else {
            return price_;
        }
    }

    public boolean isFractional() {
        return priceRule.isFractional();
    }

    public boolean isNegativeAllowed() {
        return priceRule.isNegativeAllowed();
    }

    /**
     * The increment depends on the price, since it is formatted for that value; 0 means there is
     * no increment rule.
     */
    public double getIncrement(double price) {
        if (incrementRule != null) {
            String priceIncrementStr = incrementRule.formatIncrement(price);
            return priceRule.parseIncrement(priceIncrementStr).getValue();
        } else {
            return 0;
        }
    }
}
