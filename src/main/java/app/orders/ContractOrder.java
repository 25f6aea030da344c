package app.orders;

import java.util.ArrayList;
import java.util.List;

import app.control.PriceFormatter;

/**
 * The order rules of one contract: how its prices are written (the price rule), the price
 * increment that applies from each price level up, and the rule message for its order fields.
 */
public class ContractOrder {
    private static final double DEFAULT_INCREMENT = 0.01;

    private final PriceFormatter m_priceRule;
    private final List<double[]> m_increments = new ArrayList<>();
    private OrderRulesHolder m_rulesHolder;

    /**
     * @param increments "fromPrice:increment" pairs separated by ';' (e.g. "0:0.01;1000:0.05"),
     *                   lowest price first; null or empty means 0.01 at every price
     */
    public ContractOrder(PriceFormatter priceRule, String increments) {
        m_priceRule = priceRule == null ? PriceFormatter.getDefault() : priceRule;
        if (increments != null) {
            for (String pair : increments.split(";")) {
                String[] parts = pair.split(":");
                if (parts.length == 2) {
                    try {
                        m_increments.add(new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
                    } catch (NumberFormatException e) {
                        // not a pair
                    }
                }
            }
        }
    }

    public PriceFormatter getPriceRule() {
        return m_priceRule;
    }

    public String format(double price) {
        return String.valueOf(m_priceRule.format(price));
    }

    /** The increment at this price, written by the price rule. */
    public String formatIncrement(double price) {
        double increment = DEFAULT_INCREMENT;
        for (double[] level : m_increments) {
            if (Math.abs(price) >= level[0] && level[1] > 0) {
                increment = level[1];
            }
        }
        return format(increment);
    }

    public OrderRulesHolder getRulesHolder() {
        return m_rulesHolder;
    }

}
