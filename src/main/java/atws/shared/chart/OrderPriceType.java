/*
 * Kinds of order price a line can represent, each with a localized label resolved once when the
 * enum initializes; ChartTraderLine.setOrderType uses that label as the line's description.
 */
package atws.shared.chart;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;

public enum OrderPriceType {
    limit(AppResources.StringKey.LIMIT), 
    stop(AppResources.StringKey.STOP), 
    trigger(AppResources.StringKey.TRIGGER_PRICE),
    priceCap(AppResources.StringKey.CAP);

    private final String label;

    public String getLabel() {
        return label;
    }

    OrderPriceType(int keyLabel) {
        label = ResourceStrings.getString(keyLabel);
    }
}
