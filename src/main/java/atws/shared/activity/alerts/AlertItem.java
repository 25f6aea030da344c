package atws.shared.activity.alerts;

import java.io.Serializable;

import alert.AlertSpec;

/**
 * One condition of an alert the alert screen is opened with (see AlertRequest).
 */
public class AlertItem implements Serializable {
    private final AlertSpec.Builder m_condition;

    public AlertItem(AlertSpec.Builder condition) {
        m_condition = condition;
    }

    public AlertSpec.Builder getCondition() {
        return m_condition;
    }
}
