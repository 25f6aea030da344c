/*
 * Builds a fixed map of app-defined messages once, in a static initializer at class load, and find
 * returns entries from it by id. Texts are resolved from string resources at that moment, not on
 * each lookup. The insured-deposit entries carry no confirmation text.
 */
package atws.shared.dialog;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;

import marketdata.DataItem;

import java.util.HashMap;
import java.util.Map;

import params.RequestParams;

import utils.AppLog;

/**
 * Registry of messages defined in the application itself, keyed by message id.
 *
 * <p>Each entry holds the message text and an optional confirmation text.
 */
public class PredefinedMessages {

    /**
     * Keyed by each message's getKey(); a second entry with the same key would replace the first.
     */
    private static final Map<String, PredefinedMessage> messages;

    static {
        messages = new HashMap<>();

        PredefinedMessage m;

        m = new PredefinedMessage(
            "o10151",
            ResourceStrings.getString(R.string.GUARD_RAILS_MKT_WARNING_O10151),
            ResourceStrings.getString(R.string.MARKET_ORDER_CONFIRMATION));
        messages.put(m.getKey(), m);

        m = new PredefinedMessage(
            "o10152",
            ResourceStrings.getString(R.string.GUARD_RAILS_STP_WARNING_O10152),
            ResourceStrings.getString(R.string.STOP_VARIANT_ORDER_CONFIRMATION));
        messages.put(m.getKey(), m);

        m = new PredefinedMessage(
            "o10153",
            ResourceStrings.getString(R.string.GUARD_RAILS_PRICE_CAP_WARNING_O10153, "${companyName}"),
            ResourceStrings.getString(R.string.CONFIRM_MANDATORY_CAP_PRICE));
        messages.put(m.getKey(), m);

        // This and the next three entries have a null confirmation, so callers reading
        // getConfirmation must handle null.
        m = new PredefinedMessage(
                "a10160",
                ResourceStrings.getString(R.string.INSURED_DEPOSIT_BALANCES_MOBILE_POPUP),
                null);
        messages.put(m.getKey(), m);

        m = new PredefinedMessage(
                "a10161",
                ResourceStrings.getString(R.string.INSURED_DEPOSIT_BALANCES_FDIC_MOBILE_POPUP),
                null);
        messages.put(m.getKey(), m);

        m = new PredefinedMessage(
                "a10162",
                ResourceStrings.getString(R.string.INSURED_DEPOSIT_BALANCES_MOBILE_ACCOUNT_MSG),
                null);
        messages.put(m.getKey(), m);

        m = new PredefinedMessage(
                "a10163",
                ResourceStrings.getString(R.string.INSURED_DEPOSIT_BALANCES_FDIC_MOBILE_ACCOUNT_MSG),
                null);
        messages.put(m.getKey(), m);
    }

    /**
     * Looks up a predefined message by dialog id; returns null when lookup is disabled or the id is empty.
     */
    public static PredefinedMessage find(String id) {
        // An unknown id also yields null, so callers cannot tell a disabled lookup from a missing
        // entry.
        if (RequestParams.skipLookup || AppLog.isEmpty(id)) {
            return null;
        }
        return messages.get(id);
    }

    /**
     * Predefined message with its text and optional confirmation text.
     */
    public static class PredefinedMessage extends DataItem {
        /**
         * Null for entries that need no confirmation step.
         */
        final private String confirmation;

        public String getConfirmation() {
            return confirmation;
        }

        public PredefinedMessage(String id, String title, String confirmation) {
            super(id, title);
            this.confirmation = confirmation;
        }
    }
}
