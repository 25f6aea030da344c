/*
 * Builds the handshake payload for the library web app. fillPayload nests a WL object that holds
 * TAB and, for every list type except DUAL, an SC entry with the type name.
 */
package atws.activity.ccpcloud;

import webapp.WebAppHandshakePayload;

import atws.shared.watchlist.WatchlistManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannersWatchlistRequest extends WebAppHandshakePayload {

    private final WatchlistManager.WatchlistSource tab;
    final private WatchlistLibraryWebAppSubscription.ScannerListType scanType;

    public ScannersWatchlistRequest(WatchlistManager.WatchlistSource aTab, WatchlistLibraryWebAppSubscription.ScannerListType aScanType) {
        super("1", null);
        tab = aTab;
        scanType = aScanType;
    }

    @Override
    protected void fillPayload(final JSONObject data) throws JSONException {
        JSONObject wlRequest =  new JSONObject();
        data.put("WL", wlRequest);
        // Any source other than SYSTEM, null included, is sent as USER.
        wlRequest.put("TAB", tab == WatchlistManager.WatchlistSource.SYSTEM ? "SYSTEM" : "USER");
        if (scanType != WatchlistLibraryWebAppSubscription.ScannerListType.DUAL) {
            // For example, SCANNERS yields WL containing TAB and SC; DUAL yields WL containing TAB
            // only.
            wlRequest.put("SC", scanType.getTypeName());
        }
    }
}
