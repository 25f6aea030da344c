/*
 * Builds the intent that opens the contract query screen from the given activity; the caller
 * starts it.
 */
package atws.shared.activity.search;

import android.app.Activity;
import android.content.Intent;

import atws.activity.selectcontract.QueryContractActivity;

/**
 * Intents that open the contract search.
 */
public class SearchIntentFactory {
    private SearchIntentFactory() {
    }

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, QueryContractActivity.class);
    }
}
