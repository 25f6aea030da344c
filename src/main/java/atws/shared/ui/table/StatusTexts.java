package atws.shared.ui.table;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

/**
 * The labels of market data that is not real-time.
 */
public final class StatusTexts {
    public static final String DELAYED_LABEL = ResourceStrings.getString(R.string.DELAYED);
    public static final String FROZEN_LABEL = ResourceStrings.getString(R.string.FROZEN);

    private StatusTexts() {
    }
}
