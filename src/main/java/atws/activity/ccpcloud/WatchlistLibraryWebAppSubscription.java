/*
 * Drives the watchlist library web page. It answers the handshake with the WATCHLIST component and
 * a DUAL list request, then routes traffic in both directions. Received messages, typed by their T
 * field (HS, IN, BT, PR), go through buildSubscriptionMessage, and sent actions go through
 * extractAction. Both hand work to WatchlistManager calls, whose callbacks reload the quote tabs,
 * show a snackbar or toast, and reply with an actionResponse keyed by requestID. closeHandler is
 * started before asynchronous work and finished from callbacks, mode decides what running a
 * scanner does, and BulkDeleteProcessor runs bulk deletes in two phases.
 */
package atws.activity.ccpcloud;

import scanners.InstrumentsRequest;
import scanners.Scanner;
import scanners.ScannerDefinition;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import utils.AppLog;

import com.connection.util.TextUtil;

import app.control.Control;

import messages.FeatureUpdateMessage;

import callback.JsonMessageCallback;

import text.TemplateFormatter;

import webapp.WebAppSubscriptionPayload;
import webapp.WebAppHandshakePayload;
import webapp.WebAppFileDescriptor;
import webapp.WebAppComponentType;
import webapi.WebAppRequest;

import atws.activity.base.ActivityTracker;
import atws.activity.menu.NavMenuController;
import atws.activity.quotes.QuotesSubscription;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.watchlist.QuotePageType;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.activity.scanner.ScannerInstrumentsHolder;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.InputValidator;
import atws.shared.util.StringResultCallback;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web driven subscription of the watchlist library screen
 */
public class WatchlistLibraryWebAppSubscription extends WebDrivenSubscription<WatchlistLibraryWebAppActivity> {

    public WatchlistLibraryWebAppSubscription(BaseSubscription.SubscriptionKey _createKey) {
        super(_createKey);
    }

    /**
     * The only type listed as bulk-deletable in the handshake payload that getHandshakeInfo
     * builds.
     */
    private final static List<String> bulkDeleteTypes = Arrays.asList("BULK_DEL");

    /**
     * Watchlist source passed to the request that getProtocol builds. It is read only there.
     */
    protected WatchlistManager.WatchlistSource scanner;
    /**
     * Created on first use by loadScannerConfig and reused for every later configuration load.
     */
    private StringResultCallback<Scanner> loadCallback;
    /**
     * Last task made by WatchlistLoadCallback.onResult. Each successful load replaces it.
     */
    private ActivityBase<WatchlistLibraryWebAppActivity>.UiTask loadTask;
    /**
     * Last failure task made by WatchlistLoadCallback.onFailure. Each failure replaces it.
     */
    private ActivityBase<WatchlistLibraryWebAppActivity>.UiTask failureTask;
    /**
     * COD of the single left header action from the latest native_header message. It is null when
     * that message had no left array or had more than one entry. When it is set, sendBackPress
     * sends it to the page instead of using the default back handling.
     */
    private String headerActionCode;
    /**
     * A native_header message kept because it arrived with no activity attached.
     * takePendingMessage hands it over once and clears it, and a header applied to a live activity
     * also clears it.
     */
    private JSONObject pendingMessage;
    /**
     * Shared pending action. Flows start it before asynchronous work and end it with
     * finishAction(closeHandler) in their callbacks. Its runnable finishes the attached activity
     * if there is one.
     */
    protected final ActivityBase.PendingAction closeHandler = new ActivityBase.PendingAction(true, new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    });

    /**
     * How the library was opened. runScanner and QuotesFromScannerTask branch on it, and it stays
     * FROM_MONITOR until setMode changes it.
     */
    OpenMode mode = OpenMode.FROM_MONITOR;
    /**
     * Updated from the root_menu value of each native_header message. It is true when that key is
     * absent.
     */
    protected boolean rootMenu = true;

    /**
     * Kind of list requested from the page. getProtocol asks only for DUAL.
     */
    public static enum ScannerListType {
        DUAL {
            @Override
            public String getTypeName() {
                return "";
            }
        },
        SCANNERS {
            @Override
            public String getTypeName() {
                return "SCANNER";
            }
        },
        WATCHLISTS {
            @Override
            public String getTypeName() {
                return "WATCHLIST";
            }
        };

        public abstract String getTypeName();
    }

    /**
     * Each mode carries the label that fromLabel matches against.
     */
    public static enum OpenMode {

        FROM_MONITOR("FromMonitor"),

        FROM_CONFIGURATION("FromConfiguration"),

        FROM_MANAGE_TABS("FromManageTabs");

        /**
         * Scans all modes in order and compares labels with AppLog.areEqual, so "FromManageTabs"
         * gives FROM_MANAGE_TABS. Returns null when no label matches, so callers must handle a
         * null mode.
         */
        public static OpenMode fromLabel(String _v) {
            for (OpenMode m : OpenMode.values()) {
                if (AppLog.areEqual(m.label, _v)) {
                    return m;
                }
            }
            return null;
        }

        public String getLabel() {
            return label;
        }

        private final String label;

        OpenMode(String _label) {
            label = _label;
        }
    }

    public void setScanner(WatchlistManager.WatchlistSource _scanner) {
        scanner = _scanner;
    }

    /**
     * Ends the closeHandler action. subscribe calls this before resubscribing.
     */
    public void closeActivity() {
        finishAction(closeHandler);
    }

    protected void setMode(OpenMode _mode) {
        mode = _mode;
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.WATCHLIST;
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        return new ScannersWatchlistRequest(scanner, ScannerListType.DUAL);
    }

    protected boolean isRootMenu() {
        return rootMenu;
    }

    /**
     * One-shot read: returns the stored native_header message and clears it. A second call returns
     * null until another message is stored.
     */
    protected JSONObject takePendingMessage() {
        JSONObject m = pendingMessage;
        pendingMessage = null;
        return m;
    }

    @Override
    protected WebAppSubscriptionPayload getHandshakeInfo() {

        // The handshake lists exactly one subscription descriptor, from createSubscriptionInfo,
        // alongside bulkDeleteTypes.
        ArrayList<WebAppFileDescriptor> subscriptionsInfo = new ArrayList<>();
        subscriptionsInfo.add(createSubscriptionInfo());

        return new WebAppSubscriptionPayload("1", subscriptionsInfo, bulkDeleteTypes);
    }

    @Override
    protected String getSubscriptionName() {
        return "watchlist.html";
    }

    @Override
    protected void handleSentData(JSONObject _dataJson) {
        // nothing to do here
    }

    @Override
    public void onFileList(JSONArray _fileList, WebDrivenCallbacks _cb) {
        // nothing to do here
    }

    /**
     * Turns a received message into the string to forward, or into null to consume it. T selects
     * the type and P holds the payload. BT and PR messages whose action is handled natively set
     * dataJson to null, so nothing is forwarded. Other BT and PR actions, including context, are
     * returned as the payload's JSON text.
     */
    @Override
    protected String buildSubscriptionMessage(JSONObject _dataJson) {
        try {
            // P is read before the type is checked. Any message without a P object, whatever its
            // type, therefore throws JSONException and ends in the catch below, which returns
            // null.
            JSONObject dataJson = _dataJson.getJSONObject("P");
            String type = _dataJson.getString("T");

            if (AppLog.isLogEnabled()) {
                AppLog.log(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: type=%s (data=%s)", type, _dataJson));
            }
            // HS is compared case-sensitively and IN ignoring case. Both are consumed here.
            if (AppLog.areEqual(type, "HS") || AppLog.areEqualIgnoreCase(type, "IN")) {
                return null;
            } else if (AppLog.areEqualIgnoreCase(type, "BT")) {
                String action = dataJson.getString("action");
                JSONObject data = dataJson.getJSONObject("data");
                if (AppLog.areEqual(action, "add_watchlist")) {
                    JSONObject watchlist = data.getJSONObject("watchlist");
                    String watchlistID = watchlist.optString("id");
                    String name = watchlist.optString("name");
                    boolean readOnly = watchlist.getBoolean("read_only");
                    String confirmText = data.optString("confirm_text");
                    final String reqId = data.optString("requestID");

                    // With no confirm text, the watchlist is added at once if a page slot is free.
                    // Otherwise the max-pages message is shown and the page gets no response.
                    if (AppLog.isEmpty(confirmText)) {
                        // No confirm text - no need to show dialog, just add watchlist
                        if (WatchlistManager.hasRoomForWatchlist()) {
                            addWatchlist(watchlistID, name, readOnly, reqId);
                        } else {
                            showMaxPagesError();
                        }
                    } else {
                        // Without an attached activity the confirmation dialog can't be shown. The
                        // message is then dropped, returning null before dataJson is cleared.
                        WatchlistLibraryWebAppActivity activity = getActivity();
                        if (activity == null) {
                            return null;
                        }

                        // The bundle passes the confirm text and every watchlist field, including
                        // requestID, to dialog 142.
                        final Bundle bundle = new Bundle();
                        bundle.putString("confirm_text", confirmText);
                        bundle.putString("id", watchlistID);
                        bundle.putString("name", name);
                        bundle.putBoolean("read_only", readOnly);
                        bundle.putString("requestID", reqId);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The pending action is ended before the dialog appears.
                                finishAction(closeHandler);
                                // id of the add watchlist confirmation dialog
                                activity.showDialog(142, bundle);
                            }
                        });
                    }
                    // Clearing dataJson marks the message as handled, so the check at the end
                    // returns null.
                    dataJson = null;
                } else if (AppLog.areEqual(action, "add_scanner")) {
                    JSONObject scanner = data.getJSONObject("scanner");
                    final String reqId = data.optString("requestID");
                    String disabledText = scanner.optString("disabled_text");
                    // A non-empty disabled_text blocks the add. It is reported through
                    // onAddScannerError, which sends FAIL only when requestID is present.
                    if (AppLog.isNotEmpty(disabledText)) {
                        onAddScannerError(reqId, disabledText);
                    } else {
                        addScanner(scanner.optString("id"), scanner.optString("name"), scanner.optBoolean("read_only"), reqId);
                    }
                    dataJson = null;
                } else if (AppLog.areEqual(action, "context")) {
                    // context carries either updated_watchlist or updated_scanner. The tabs reload
                    // only when both id and name are present and WatchlistManager finds a matching
                    // page. dataJson stays set, so this message is still forwarded.
                    JSONObject updatedState = data.optJSONObject("updated_watchlist");
                    if (updatedState == null) {
                        updatedState = data.optJSONObject("updated_scanner");
                    }

                    if (updatedState != null) {
                        String id = updatedState.optString("id");
                        String name = updatedState.optString("name");
                        if (TextUtil.isNotEmpty(id) && TextUtil.isNotEmpty(name) && WatchlistManager.findPage(id, name) != null) {
                            reloadQuotePages();
                        }
                    }
                }
            } else if (type.equals("PR")) {
                final String action = dataJson.getString("action");
                final JSONObject data = dataJson.getJSONObject("data");
                // Only the prompt action is consumed, by handleAlert. Other PR actions are
                // forwarded.
                if (AppLog.areEqual(action, "prompt")) {
                    handleAlert(data);
                    dataJson = null;
                }
            } else {
                // Unknown types are logged and dropped.
                AppLog.err(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", type, _dataJson));
                return null;
            }

            if (dataJson != null) {
                return dataJson.toString();
            }
        } catch (JSONException e) {
            AppLog.errWithStack(e.getMessage(), true);
        }
        return null;
    }

    /**
     * Ends closeHandler and closes the activity's open dialogs before the parent resubscribes. The
     * new-scanner callbacks call this on both outcomes.
     */
    @Override
    protected void subscribe() {
        closeActivity();
        Activity activity = getActivity();
        if (activity instanceof WatchlistLibraryWebAppActivity) {
            ((WatchlistLibraryWebAppActivity) activity).closeDialogsIfNeeded();
        }
        super.subscribe();
    }

    /**
     * Starts creating a scanner from a definition through AddWatchlistTask.
     */
    protected void executeTask(ScannerDefinition task) {
        new AddWatchlistTask(task).execute();
    }

    /**
     * Factory for the task run after a configuration load. WatchlistLoadCallback calls it, so an
     * override changes what happens with the loaded scanner.
     */
    protected ActivityBase<WatchlistLibraryWebAppActivity>.UiTask createScannerTask(Scanner scanner) {
        return new QuotesFromScannerTask(this, scanner);
    }

    /**
     * Both outcomes resubscribe first. On success the tabs then reload and scannerId is passed to
     * showScannerAdded. On failure the error is logged and its text shown.
     */
    protected StringResultCallback newScannerCallback(final String scannerId) {
        return new StringResultCallback() {
            @Override
            public void onResult(Object result) {
                subscribe();
                reloadQuotePages();
                showScannerAdded(scannerId);
            }

            @Override
            public void onFailure(String errorMessage) {
                subscribe();
                AppLog.err("WatchlistLibraryWebAppActivity: Create new scanner failed. Error occurred: " + errorMessage);
                showMessage(errorMessage, false);
            }
        };
    }

    /**
     * Handles actions sent from the page. A returned string is sent on and null drops the action.
     * Branches without their own return, such as manage_tabs and unknown actions, reach
     * super.extractAction at the end.
     */
    @Override
    protected String extractAction(JSONObject _json, final String _action) throws JSONException {
        // delete first closes any open tab for the item, then is forwarded like the other list
        // actions below.
        if (AppLog.areEqualIgnoreCase(_action, "delete")) {
            closeDeletedPage(_json.optJSONObject("data"));
        }
        if (AppLog.areEqualIgnoreCase(_action, "delete") || AppLog.areEqualIgnoreCase(_action, "get_scanner")
                || AppLog.areEqualIgnoreCase(_action, "rename_watchlist") || AppLog.areEqualIgnoreCase(_action, "rename_scanner")) {
            return buildWatchlistMessage(_json);
        } else if (AppLog.areEqualIgnoreCase(_action, "save_watchlist") || AppLog.areEqualIgnoreCase(_action, "save_scanner")) {
            // Saving needs a free page slot. Without one, the max-pages message is shown and
            // nothing is sent.
            if (WatchlistManager.hasRoomForWatchlist()) {
                return buildWatchlistMessage(_json);
            } else {
                showMessage(ResourceStrings.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                        Integer.toString(QuotesPageTracker.MAX_PAGES)), false);
                return null;
            }
        } else if (AppLog.areEqualIgnoreCase(_action, "add_scanner")) {
            // When data is missing or no slot is free, this branch returns nothing itself, so
            // control reaches super.extractAction after the chain.
            JSONObject jsonData = _json.optJSONObject("data");
            if (jsonData == null) {
                AppLog.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): unexpected data format:" + _json);
            } else if (WatchlistManager.hasRoomForWatchlist()) {
                // closeHandler starts before the add is sent. finishAction in onAddScannerSuccess
                // and onAddScannerError ends it.
                closeHandler.start();
                return buildWatchlistMessage(_json).toString();
            } else {
                showMaxPagesError();
                String reqId = jsonData.optString("requestID");
                // A FAIL response needs a requestID. Without one, only an error is logged.
                if (TextUtil.isNotEmpty(reqId)) {
                    sendFailResponse(reqId);
                } else {
                    AppLog.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): failed to send fail-callback since no requestID " + _json);
                }
            }
        } else if (AppLog.areEqualIgnoreCase(_action, "add_watchlist")) {
            JSONObject jsonData = _json.optJSONObject("data");
            if (jsonData == null) {
                AppLog.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add watchlist): unexpected data format:" + _json);
                return null;
            }
            if (WatchlistManager.hasRoomForWatchlist()) {
                closeHandler.start();
                // Only data is kept: it is rewrapped under a fresh add_watchlist action, so other
                // top-level keys of the sent JSON are not passed on.
                JSONObject newJsonData = new JSONObject();
                newJsonData.put("action", "add_watchlist");
                newJsonData.put("data", jsonData);
                return buildWatchlistMessage(newJsonData);
            } else {
                showMaxPagesError();
                String reqId = jsonData.optString("requestID");
                if (TextUtil.isNotEmpty(reqId)) {
                    sendFailResponse(reqId);
                } else {
                    AppLog.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): failed to send fail-callback since no requestID " + _json);
                }
                return null;
            }
        } else if (AppLog.areEqualIgnoreCase(_action, "new_watchlist")) {
            // The slot check and dialog 103 run on the UI thread. 103 is the same id that
            // createAddWatchlistDialog passes to its input dialog.
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (WatchlistManager.hasRoomForWatchlist()) {
                        if (getActivity() != null) {
                            // id of the new watchlist dialog
                            getActivity().showDialog(103);
                        } else {
                            AppLog.err(String.format("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: failed to process %s, no activity.", _action));
                        }
                    } else {
                        showMaxPagesError();
                    }
                }
            });
            return null;
        } else if (AppLog.areEqualIgnoreCase(_action, "close_watchlist")) {
            JSONObject jsonData = _json.optJSONObject("data");
            if (jsonData == null) {
                AppLog.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: close watchlist unexpected data format:" + _json);
                return null;
            }
            // Closing is handled natively, so this action is never sent on.
            closeWatchlist(jsonData.optString("id"), jsonData.optString("requestID"));
            return null;
        } else if (AppLog.areEqualIgnoreCase(_action, "manage_tabs")) {
            // Opens tab editing. Because there is no return here, control still falls through to
            // super.extractAction.
            QuoteTabEditActivity.openTabEditPage(getActivity());
        } else if (AppLog.areEqualIgnoreCase(_action, "new_scanner")) {
            newScanner();
            return null;
        } else if (AppLog.areEqualIgnoreCase(_action, "close_scanner")) {
            JSONObject jsonData = _json.optJSONObject("data");
            if (jsonData == null) {
                AppLog.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: close scanner unexpected data format:" + _json);
                return null;
            }
            closeScanner(jsonData.optString("id"), jsonData.optString("requestID"));
            return null;
        } else if (AppLog.areEqualIgnoreCase(_action, "run_scanner")) {
            JSONObject jsonData = _json.optJSONObject("data");
            // run_scanner is handled natively. What it does depends on mode (see runScanner).
            runScanner(jsonData.optString("id"), jsonData.optString("name"),
                    jsonData.optBoolean("read_only"), jsonData.optString("requestID"));
            return null;
        } else if (AppLog.areEqualIgnoreCase(_action, "native_header")) {
            JSONObject jsonData = _json.optJSONObject("data");
            WatchlistLibraryWebAppActivity activity = getActivity();
            if (jsonData != null) {
                JSONArray tabs = jsonData.optJSONArray("center");
                JSONArray rightActions = jsonData.optJSONArray("right");
                JSONArray leftActions = jsonData.optJSONArray("left");
                // rootMenu is updated even when no activity is attached.
                rootMenu = jsonData.optBoolean("root_menu", true);
                if (activity != null) {
                    // With a live activity the header is rebuilt from scratch. The root state,
                    // title, tabs and right-hand actions are each cleared before being set.
                    pendingMessage = null;
                    activity.onWebAppRootChange(rootMenu);
                    activity.resetHeaderTitle();
                    activity.removeTabs();

                    if (tabs != null) {
                        // One center entry becomes the plain title taken from its TXT. Any other
                        // count, including zero, goes through addTabs, so two entries give two
                        // TabEntry tabs.
                        if (tabs.length() == 1) {
                            String title = null;
                            JSONObject titleJson = tabs.optJSONObject(0);
                            if (titleJson != null) {
                                title = titleJson.optString("TXT");
                            }
                            activity.setHeaderTitle(title);
                        } else {
                            activity.addTabs(parseTabs(tabs));
                        }
                    }
                    activity.removeHeaderActions();
                    if (rightActions != null) {
                        activity.addHeaderActions(parseTabs(rightActions));
                    }
                } else {
                    // No activity yet, so the whole message is kept for takePendingMessage.
                    pendingMessage = _json;
                }
                // The left action code is kept only when exactly one left entry exists. Two
                // entries, for example, clear it, so back presses go to the parent instead.
                if (leftActions != null && leftActions.length() == 1) {
                    JSONObject code = leftActions.optJSONObject(0);
                    headerActionCode = code != null ? code.optString("COD") : null;
                } else {
                    headerActionCode = null;
                }
            }
            return null;
        } else if (AppLog.areEqualIgnoreCase(_action, "bulk_delete")) {
            // The constructor parses and starts the whole bulk delete, and nothing is kept here.
            new BulkDeleteProcessor(_json.optJSONObject("data"));
            return null;
        } else {
            AppLog.err(String.format("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: action=%s, data=%s", _action, _json));
        }
        return super.extractAction(_json, _action);
    }

    /**
     * Starts closeHandler, then adds the watchlist. Both callbacks end closeHandler, and a SUCCESS
     * or FAIL response goes out only when reqId is non-empty.
     */
    void addWatchlist(final String watchlistID, final String name, final boolean readOnly, final String reqId) {
        closeHandler.start();
        WatchlistManager.addWatchlist(watchlistID, name, readOnly, new StringResultCallback() {
            @Override
            public void onResult(Object result) {
                finishAction(closeHandler);
                showWatchlistAdded(name);
                reloadQuotePages();
                if (AppLog.isNotEmpty(reqId)) {
                    sendSuccessResponse(reqId);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                finishAction(closeHandler);
                if (AppLog.isNotEmpty(reqId)) {
                    sendFailResponse(reqId);
                }
            }
        });
    }

    void closeWatchlist(final String watchlistID, final String reqId) {
        // Unlike addWatchlist, the response is sent with reqId whether or not it is empty. The
        // result carries the removed watchlist's name for the confirmation message.
        WatchlistManager.removeWatchlistById(watchlistID, new StringResultCallback() {
            @Override
            public void onResult(Object result) {
                onRemoved((String) result);
            }

            public void onRemoved(String watchlistName) {
                sendSuccessResponse(reqId);
                reloadQuotePages();
                showWatchlistRemoved(watchlistName);
            }

            @Override
            public void onFailure(String errorMessage) {
                sendFailResponse(reqId);
                showMessage(errorMessage, false);
            }
        });
    }

    void runScanner(final String scannerID, final String scannerName,
                    final boolean readOnly, final String reqId) {
        // With CCP scanners disabled, the call returns silently: no response is sent and
        // closeHandler is not touched.
        if (!Control.getInstance().getReadOnlyState().isCcpScannersEnabled()) {
            return;
        }
        // FROM_CONFIGURATION loads the scanner for the results screen. The other modes add it to
        // the tabs.
        if (mode == OpenMode.FROM_CONFIGURATION) {
            loadScannerConfig(scannerID, readOnly, reqId);
        } else {
           WatchlistManager.addScannerFromLibrary(scannerID, scannerName, readOnly, new StringResultCallback<Scanner>() {
                @Override
                public void onResult(Scanner result) {
                    // FROM_MONITOR finishes the library activity, and FROM_MANAGE_TABS opens the
                    // main activity through the nav menu. Neither path sends a success response to
                    // the page.
                    if (mode == OpenMode.FROM_MONITOR) {
                        reloadQuotePages();
                        ViewUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // close the watchlist library screen
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        });
                    } else if (mode == OpenMode.FROM_MANAGE_TABS) {
                        reloadQuotePages();
                        ViewUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    Intent intent = new Intent(activity, AppHolder.instance().mainActivity());
                                    NavMenuController.startWithNavMenu(activity, intent);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    onAddScannerError(reqId, errorMessage);
                }
            });
        }
    }

    /**
     * closeHandler.start is posted to the UI thread while the scanner request starts right away.
     * The shared WatchlistLoadCallback ends closeHandler and runs the results task. A failure also
     * sends FAIL for reqId before delegating, and success sends no response.
     */
    protected void loadScannerConfig(String scannerID, boolean readOnly, final String reqId) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeHandler.start();
            }
        });
        if (loadCallback == null) {
            loadCallback = new WatchlistLoadCallback();
        }
        final StringResultCallback<Scanner> callback = loadCallback;
        WatchlistManager.runScanner(scannerID, readOnly, new StringResultCallback<Scanner>() {
            @Override
            public void onResult(Scanner result) {
                callback.onResult(result);
            }

            @Override
            public void onFailure(String errorMessage) {
                sendFailResponse(reqId);
                callback.onFailure(errorMessage);
            }
        });
    }

    /**
     * Gated like runScanner. Success reloads the tabs and goes through onAddScannerSuccess, and
     * failure goes through onAddScannerError.
     */
    void addScanner(final String scannerID, final String scannerName,
                    final boolean readOnly, final String reqId) {
        if (!Control.getInstance().getReadOnlyState().isCcpScannersEnabled()) {
            return;
        }

        AppLog.log("WatchlistLibraryWebAppSubscription.addScanner [id = " + scannerID + ", scannerName = " + scannerName
                + ", readOnly = " + readOnly + ", reqId = " + reqId + "]");

        WatchlistManager.addScannerFromLibrary(scannerID, scannerName, readOnly, new StringResultCallback() {
            @Override
            public void onResult(Object result) {
                reloadQuotePages();
                onAddScannerSuccess(scannerName, reqId);
            }

            @Override
            public void onFailure(String errorMessage) {
                onAddScannerError(reqId, errorMessage);
            }
        });
    }

    /**
     * Same gate as runScanner. The page gets no actionResponse on either outcome, and a failure
     * shows a fixed close-error text rather than the returned message.
     */
    void closeScanner(final String scannerID, final String reqId) {
        if (!Control.getInstance().getReadOnlyState().isCcpScannersEnabled()) {
            return;
        }

        AppLog.log("WatchlistLibraryWebAppSubscription.closeScanner [id = " + scannerID + ", reqId = " + reqId + "]");

        WatchlistManager.removeScanner(scannerID, new StringResultCallback() {
            @Override
            public void onResult(Object result) {
                onRemoved((String) result);
            }

            public void onRemoved(String scannerName) {
                reloadQuotePages();
                showScannerRemoved(scannerName);
            }

            @Override
            public void onFailure(String errorMessage) {
                onCloseScannerError(errorMessage);
            }
        });
    }

    /**
     * Ends closeHandler, shows the added message, and replies SUCCESS when reqId is non-empty.
     */
    protected void onAddScannerSuccess(final String scannerName, final String reqId) {
        finishAction(closeHandler);
        showScannerAdded(scannerName);
        if (AppLog.isNotEmpty(reqId)) {
            sendSuccessResponse(reqId);
        }
    }

    /**
     * Counterpart of onAddScannerSuccess: it logs, ends closeHandler, shows the raw error text and
     * replies FAIL when reqId is non-empty.
     */
    protected void onAddScannerError(final String reqId, final String errorMessage) {
        AppLog.err("Add scanner error: " + errorMessage);
        finishAction(closeHandler);
        showMessage(errorMessage, false);
        if (AppLog.isNotEmpty(reqId)) {
            sendFailResponse(reqId);
        }
    }

    /**
     * The detailed error goes only to the log. The user sees the generic SCANNER_CLOSE_ERROR
     * string.
     */
    protected void onCloseScannerError(final String errorMessage) {
        AppLog.err("Close scanner error: " + errorMessage);
        showMessage(ResourceStrings.getString(R.string.SCANNER_CLOSE_ERROR), false);
    }

    /**
     * Checks the gate and a free slot, then fetches scanner instruments with closeHandler running.
     * Once they load, it opens the new-scanner activity under NEW_SCANNER_REQUEST. An error ends
     * closeHandler and shows the message.
     */
    private void newScanner() {
        if (!Control.getInstance().getReadOnlyState().isCcpScannersEnabled()) {
            return;
        }

        if (WatchlistManager.hasRoomForWatchlist()) {
            AppLog.log("WatchlistLibraryWebAppSubscription.newScanner");
            closeHandler.start();
            ScannerInstrumentsHolder.instance().requestInstruments(new InstrumentsRequest.Listener() {
                @Override
                public void onError(String errorMessage) {
                    AppLog.err("Failed to get scanner instruments. Error occured: " + errorMessage);
                    finishAction(closeHandler);
                    showMessage(errorMessage, false);
                }

                @Override
                public void onLoaded() {
                    finishAction(closeHandler);
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Intent intent = new Intent(activity, AppHolder.instance().newScannerActivityClass());
                    activity.startActivityForResult(intent, ActivityRequestCodes.NEW_SCANNER_REQUEST);
                }
            });
        } else {
            showMaxPagesError();
        }
    }

    /**
     * A list or scanner that the page deletes closes as a tab first, as bulk_delete closes its open pages.
     */
    private void closeDeletedPage(JSONObject data) {
        if (data == null) {
            return;
        }
        // Failures are ignored, and only a successful removal reloads the tabs.
        StringResultCallback reload = new StringResultCallback() {
            @Override
            public void onResult(Object name) {
                reloadQuotePages();
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        };
        // Only SCANNER goes to removeScanner. Any other or unknown type is removed as a watchlist.
        if (QuotePageType.fromValue(data.optString("type")) == QuotePageType.SCANNER) {
            WatchlistManager.removeScanner(data.optString("id"), reload);
        } else {
            WatchlistManager.removeWatchlistById(data.optString("id"), reload);
        }
    }

    /**
     * Does nothing when no quotes subscription exists. Otherwise the reload is posted to the UI
     * thread.
     */
    private void reloadQuotePages() {
        final QuotesSubscription quotes = SubscriptionKeys.getQuotesSubscription();
        if (quotes != null) {
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    quotes.reloadPages(false);
                }
            });
        }
    }

    /**
     * Fills the page limit QuotesPageTracker.MAX_PAGES into the error text.
     */
    private void showMaxPagesError() {
        showMessage(ResourceStrings.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                QuotesPageTracker.MAX_PAGES), false);
    }

    /**
     * Replies to the page request reqId with an actionResponse of SUCCESS. sendFailResponse sends
     * FAIL the same way.
     */
    private void sendSuccessResponse(String _reqId) {
        sendDirectMessage(buildMessage(_reqId, "actionResponse", "SUCCESS"));
    }

    void sendFailResponse(String _reqId) {
        sendDirectMessage(buildMessage(_reqId, "actionResponse", "FAIL"));
    }

    /**
     * The message is shown only for a non-empty name, formatted into the resource template. The
     * other show helpers below follow the same rule.
     */
    private void showWatchlistAdded(String _name) {
        if (AppLog.isNotEmpty(_name)) {
            String text = String.format(ResourceStrings.getString(R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS), _name);
            showMessage(text, true);
        }
    }

    private void showWatchlistRemoved(String _name) {
        if (AppLog.isNotEmpty(_name)) {
            String text = String.format(ResourceStrings.getString(R.string.WATCHLIST_HAS_BEEN_REMOVED_FROM_YOUR_TABS), _name);
            showMessage(text, true);
        }
    }

    void showScannerAdded(String _name) {
        if (AppLog.isNotEmpty(_name)) {
            String text = String.format(ResourceStrings.getString(R.string.SCANNER_HAS_BEEN_ADDED_TO_YOUR_TABS), _name);
            showMessage(text, true);
        }
    }

    void showScannerRemoved(String _name) {
        if (AppLog.isNotEmpty(_name)) {
            String text = String.format(ResourceStrings.getString(R.string.SCANNER_HAS_BEEN_REMOVED_FROM_YOUR_TABS), _name);
            showMessage(text, true);
        }
    }

    /**
     * Posts to the UI thread. It shows a snackbar in this activity's coordinator view when that
     * view exists, otherwise a long toast on the activity ActivityTracker reports, and otherwise
     * nothing.
     */
    public void showMessage(final String _msg, final boolean _success) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WatchlistLibraryWebAppActivity activity = getActivity();

                View coordinator = null;
                if (activity != null) {
                    coordinator = activity.findViewById(R.id.coordinator);
                }
                if (coordinator != null) {
                    ViewUtils.showSnackbar(activity, coordinator, _msg, _success);
                } else {
                    Activity currentActivity = ActivityTracker.currentActivity();
                    if (currentActivity != null) {
                        Toast.makeText(currentActivity, _msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Shared callback for configuration loads. Both outcomes end closeHandler before running their
     * UI task. Success runs the task from createScannerTask, which is a QuotesFromScannerTask
     * unless overridden, and failure shows the error.
     */
    class WatchlistLoadCallback implements StringResultCallback<Scanner> {
        @Override
        public void onResult(Scanner _scanner) {
            loadTask = createScannerTask(_scanner);
            finishAction(closeHandler);
            loadTask.execute();
        }

        @Override
        public void onFailure(final String errorMessage) {
            failureTask = new ActivityBase<WatchlistLibraryWebAppActivity>.UiTask() {
                @Override
                protected void perform() {
                    showMessage(errorMessage, false);
                    complete();
                }
            };
            finishAction(closeHandler);
            failureTask.execute();
        }
    }

    /**
     * With a header action code set, back is sent to the page as that code and false is returned.
     * Otherwise the parent decides.
     */
    @Override
    public boolean sendBackPress() {
        if (headerActionCode != null) {
            sendHeaderAction(headerActionCode);
            return false;
        }
        return super.sendBackPress();
    }

    /**
     * Sends {action: native_header_action, data: {COD: code}}. If building fails, the error is
     * logged and whatever was built is still sent.
     */
    public void sendHeaderAction(String _code) {
        JSONObject res = new JSONObject();
        try {
            res.put("action", "native_header_action");
            JSONObject data = new JSONObject();
            data.put("COD", _code);
            res.put("data", data);
        } catch (JSONException e) {
            AppLog.errWithCause("WebDrivenSubscription.sendHeaderActionToWebApp: " + e, e);
        }

        sendDirectMessage(res);
    }

    /**
     * Entries that aren't JSON objects are skipped, so the result can be shorter than the array. A
     * missing SEL means not selected.
     */
    private ArrayList<TabEntry> parseTabs(JSONArray _tabs) {
        ArrayList<TabEntry> tabEntries = new ArrayList<>();
        for (int ai = 0; ai < _tabs.length(); ai++) {
            JSONObject json = _tabs.optJSONObject(ai);
            if (json != null) {
                String title = json.optString("TXT");
                String code = json.optString("COD");
                boolean isSelected = json.optBoolean("SEL", false);
                tabEntries.add(new TabEntry(title, code, isSelected));
            }
        }
        return tabEntries;
    }

    /**
     * One header tab or action parsed from TXT, COD and SEL. Its fields are set only by the
     * constructor.
     */
    class TabEntry {
        private String title;
        private String code;
        private boolean selected;

        String getTitle() {
            return title;
        }

        String getCode() {
            return code;
        }

        boolean isSelected() {
            return selected;
        }

        TabEntry(String _title, String _code, boolean _selected) {
            title = _title;
            code = _code;
            selected = _selected;
        }
    }

    /**
     * Creates the scanner from the definition's id and its content as text. The callback from
     * newScannerCallback resubscribes and reports the outcome.
     */
    class AddWatchlistTask extends ActivityBase<WatchlistLibraryWebAppActivity>.UiTask {
        private final ScannerDefinition task;

        AddWatchlistTask(ScannerDefinition _task) {
            super();
            task = _task;
        }

        @Override
        protected void perform() {
            if (task != null) {
                String scannerId = task.getId();
                WatchlistManager.createScanner(scannerId, false, null, task.getContent().toString(), newScannerCallback(scannerId));
                complete();
            }
        }
    }

    /**
     * Builds the new-watchlist input dialog with id 103. Names are checked after trimming: a blank
     * name shows an error and returns false. Otherwise the untrimmed name is added as a local
     * watchlist, the tabs reload on success, and a failure is ignored.
     */
    Dialog createAddWatchlistDialog(Activity _activity) {
        final InputValidator validator = new InputValidator() {
            @Override
            public boolean validate(final String name) {
                if (TextUtil.isNotEmpty(AppLog.notNull(name).trim())) {
                    WatchlistManager.addLocalWatchlist(name, new StringResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            showWatchlistAdded(name);
                            reloadQuotePages();
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                        }
                    });
                    return true;
                }
                showMessage(ResourceStrings.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                return false;
            }
        };

        InputValidator.DialogViews dv = ConfigItemsHelper.createInputDialog(R.layout.page_add_dialog, _activity, 103,
                ResourceStrings.getString(R.string.NEW_WATCHLIST), null, null, validator);
        // Restricts what can be typed with WatchlistNameFilter.
        dv.getEditText().setFilters(new InputFilter[]{new WatchlistNameFilter(getActivity())});
        return dv.getDialog();
    }

    /**
     * Runs a bulk delete in two phases. First every open item is closed as a tab. Only after all
     * of those callbacks have come back are delete requests sent for every listed item. Responses
     * are counted, and the totals are shown once all have been answered.
     */
    class BulkDeleteProcessor {

        /**
         * Holds open items of either type, despite the name. It empties as their removal callbacks
         * arrive.
         */
        private List<Pair<String, QuotePageType>> openWatchlistPages = new ArrayList<>();
        /**
         * Holds every listed item. It empties as server responses or errors arrive.
         */
        private List<Pair<String, QuotePageType>> allPages = new ArrayList<>();

        /**
         * Counted only from successful delete responses.
         */
        private int deletedWatchlists;
        private int deletedScanners;

        /**
         * Parsing is all or nothing: a missing field or an unknown type shows the error before
         * anything is removed. For example, a list of three whose second type is unknown removes
         * nothing. An empty list sends no requests and shows no totals.
         */
        BulkDeleteProcessor(JSONObject _msg) {
            if (_msg == null) {
                showDeleteError("No message to parse");
                return;
            }
            try {
                JSONArray list = _msg.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    String id = item.getString("id");
                    boolean isOpen = item.getBoolean("is_open");
                    String type = item.getString("type");
                    QuotePageType quotePageType = QuotePageType.fromValue(type);
                    if (quotePageType == null) {
                        showDeleteError("unknown page type " + type);
                        return;
                    }
                    Pair<String, QuotePageType> pair = new Pair<>(id, quotePageType);
                    allPages.add(pair);
                    if (isOpen) {
                        openWatchlistPages.add(pair);
                    }
                }
                deleteOpenPages();
            } catch (JSONException e) {
                showDeleteError("JSON Exception: " + e.getMessage());
            }
        }

        private void deleteOpenPages() {
            if (openWatchlistPages.size() > 0) {
                // Iterates a copy because each callback removes its pair from openWatchlistPages.
                // Failures count as done too, so one failing removal doesn't stall the batch.
                for (final Pair<String, QuotePageType> pair : new ArrayList<>(openWatchlistPages)) {
                    if (pair.second == QuotePageType.WATCHLIST) {
                        WatchlistManager.removeWatchlistById(pair.first, new StringResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                handleDeleted((String) result);
                            }

                            public void handleDeleted(String name) {
                                onOpenPageDeleted(pair);
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                onOpenPageDeleted(pair);
                            }
                        });
                    } else if (pair.second == QuotePageType.SCANNER) {
                        WatchlistManager.removeScanner(pair.first, new StringResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                handleDeleted((String) result);
                            }

                            public void handleDeleted(String name) {
                                onOpenPageDeleted(pair);
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                onOpenPageDeleted(pair);
                            }
                        });
                    }
                }
            } else {
                // Nothing is open, so the server deletes start at once.
                sendDeleteRequests();
            }
        }

        private void sendDeleteRequests() {
            // Iterates a copy, since responses remove pairs from allPages. Each request uses this
            // subscription's session id, market key and persistence, and gets its own
            // DeleteResponseHandler.
            for (Pair<String, QuotePageType> pair : new ArrayList<>(allPages)) {
                try {
                    String msg = buildWatchlistMessage(composeDeleteMessage(pair));
                    WebAppRequest req = WebAppRequest.create(getSessionId(),
                            msg, getMarketParams().getKey(), isPersistent());
                    Control.getInstance().sendRequest(req, new DeleteResponseHandler(pair));
                } catch (JSONException e) {
                    AppLog.err("WatchlistLibraryWebAppSubscription.BulkDeleteProcessor.composeDeleteMessage JSON exception: " + e.getMessage());
                }
            }
        }

        /**
         * Builds {action: delete, data: {id, type}}, using the page type's wire value for type.
         */
        private JSONObject composeDeleteMessage(Pair<String, QuotePageType> pair) throws JSONException {
            JSONObject row = new JSONObject();
            row.put("action", "delete");
            JSONObject data = new JSONObject();
            data.put("id", pair.first);
            data.put("type", pair.second.getValue());
            row.put("data", data);
            return row;
        }

        /**
         * Once the last open item reports back, the tabs reload once and the server deletes start.
         * For example, with two open items among five, both callbacks lead to one reload, then
         * five requests.
         */
        private void onOpenPageDeleted(Pair<String, QuotePageType> pair) {
            if (openWatchlistPages.contains(pair)) {
                openWatchlistPages.remove(pair);
            }
            if (openWatchlistPages.size() == 0) {
                reloadQuotePages();
                sendDeleteRequests();
            }
        }

        /**
         * When every request has been answered, whether or not it succeeded, the totals are shown.
         */
        private void onPageDeleted(Pair<String, QuotePageType> pair) {
            if (allPages.contains(pair)) {
                allPages.remove(pair);
            }
            if (allPages.size() == 0) {
                showDeleteResults();
            }
        }

        /**
         * With deletedWatchlists=2 and deletedScanners=1 the message has two lines, watchlists
         * first. When both counts are zero, the delete-error text is shown instead.
         */
        private void showDeleteResults() {
            new ActivityBase<WatchlistLibraryWebAppActivity>.UiTask() {
                @Override
                protected void perform() {
                    StringBuilder result = new StringBuilder();
                    if (deletedWatchlists > 0) {
                        result.append(TemplateFormatter.format(ResourceStrings.getString(R.string.WATCHLIST_DELETE_STAT), Integer.toString(deletedWatchlists)));
                    }
                    if (deletedScanners > 0) {
                        if (deletedWatchlists > 0) {
                            result.append("\n");
                        }
                        result.append(TemplateFormatter.format(ResourceStrings.getString(R.string.SCANNER_DELETE_STAT), Integer.toString(deletedScanners)));
                    }

                    if (deletedWatchlists > 0 || deletedScanners > 0) {
                        showMessage(result.toString(), true);
                    } else {
                        showMessage(ResourceStrings.getString(R.string.WATCHLIST_DELETE_ERROR), false);
                    }
                    complete();
                }
            }.execute();
        }

        /**
         * Logs the reason and shows the generic delete-error text from a UI task.
         */
        private void showDeleteError(String _msg) {
            AppLog.err("WatchlistLibraryWebAppSubscription.BulkDeleteProcessor: " + _msg);
            new ActivityBase<WatchlistLibraryWebAppActivity>.UiTask() {
                @Override
                protected void perform() {
                    showMessage(ResourceStrings.getString(R.string.WATCHLIST_DELETE_ERROR), false);
                    complete();
                }
            }.execute();
        }

        /**
         * Handles the response for one item. Any response counts as a deletion for the item's
         * type. An error only removes the item from allPages, so the batch can still finish.
         */
        private class DeleteResponseHandler extends JsonMessageCallback {

            final private Pair<String, QuotePageType> pair;

            DeleteResponseHandler(Pair<String, QuotePageType> _pair) {
                super();
                pair = _pair;
            }

            @Override
            protected void onResponse(JSONObject _json, FeatureUpdateMessage _eventInfo) {
                if (pair.second == QuotePageType.WATCHLIST) {
                    deletedWatchlists++;
                } else if (pair.second == QuotePageType.SCANNER) {
                    deletedScanners++;
                }
                onPageDeleted(pair);
            }

            @Override
            protected void onError(String _errMsg) {
                onPageDeleted(pair);
                AppLog.err("WatchlistLibraryWebAppSubscription.BulkDeleteProcessor failed to process response: " + _errMsg);
            }
        }
    }
}
