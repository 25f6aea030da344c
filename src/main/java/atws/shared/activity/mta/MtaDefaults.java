package atws.shared.activity.mta;

import alert.AlertSpec;
import alert.AlertSpec.AlertSpecBuilder;
import alerts.AlertCategory;

/**
 * The trading assistant's default settings for its first alert: a warning when the margin cushion of the account
 * falls to 10%.
 */
public class MtaDefaults {

    @SuppressWarnings("unchecked")
    public static void applyDefaults(AlertSpec alert) {
        for (Object c : alert.getConditions()) {
            if (((AlertSpecBuilder) c).getType() == AlertCategory.MARGIN.getId()) {
                return;
            }
        }
        alert.getConditions().add(new AlertSpecBuilder(AlertCategory.MARGIN.getId(), "*", null, "<=", "10", "o"));
    }
}
