/*
 * Tooltip kinds, each with a key stored in a semicolon-joined list in per-user persistent storage
 * once the tooltip is closed. isDismissed checks the list for the key and markDismissed appends
 * it, skipping keys already present. PRESET_ERROR_HELP and DUMMY override both so they are never
 * recorded and always count as not dismissed.
 */
package atws.shared.ui.tooltip;

import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;

public enum TooltipType {
    TAXOPT("taxopt_web"),
    TAXOPT_IN_TRADE("taxopt_in_trade"),
    WATCHLIST_LIBRARY("watchlist_library"),
    PRESET_ERROR_HELP("preset_error_help") {
        @Override
        public boolean isDismissed() {
            return false;
        }

        @Override
        public void markDismissed() {
        }
    },
    CHART_TRADER("chart_trader"),
    CASH_ROW("cash_row"),
    DUMMY("DUMMY") {
        @Override
        public boolean isDismissed() {
            return false;
        }

        @Override
        public void markDismissed() {
        }
    };



    private final String key;

    TooltipType(String key) {
        this.key = key;
    }

    public boolean isDismissed() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings != null) {
            // A containment check on the joined string; with no user storage every type counts as
            // not dismissed.
            return settings.getDismissedTooltips().contains(key);
        }
        return false;
    }

    public void markDismissed() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings != null && !settings.getDismissedTooltips().contains(key)) {
            // Appends the key after a separator, e.g. "cash_row" plus "taxopt_web" gives
            // "cash_row;taxopt_web". Nothing is recorded when there is no storage.
            settings.setDismissedTooltips(settings.getDismissedTooltips() + ";" + key);
        }
    }

}
