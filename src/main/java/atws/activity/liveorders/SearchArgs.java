/*
 * Static helpers that read and clear search extras in a Bundle. Each reader returns false for a
 * null bundle, and clearing a null bundle does nothing.
 */
package atws.activity.liveorders;

import android.os.Bundle;

import utils.AppLog;

public class SearchArgs {
    public static boolean isResetFilter(Bundle bundle) {
        return bundle != null && bundle.getBoolean("atws.activity.search.resetFilter", false);
    }

    public static boolean hasConidExchange(Bundle bundle) {
        return bundle != null && AppLog.isNotEmpty(bundle.getString("atws.activity.conidExchange"));
    }

    static boolean hasLocalSearchText(Bundle bundle) {
        return bundle != null && AppLog.isNotEmpty(bundle.getString("atws.selectcontract.local_search_text"));
    }

    /**
     * Removes only the contract-exchange and local-search-text keys; the reset-filter flag stays
     * in the bundle.
     */
    static void clearSearchArgs(Bundle out_) {
        if (out_ != null) {
            out_.remove("atws.activity.conidExchange");
            out_.remove("atws.selectcontract.local_search_text");
        }
    }
}
