/*
 * Keeps the user's quote pages, watchlists and scanners, in user persistent storage in step with
 * the cloud service, using watchlist and scanner requests sent through Control. Requests are built
 * from the stored pages. Responses are parsed by parseWatchlists into WatchlistPage objects,
 * merged into the stored list by processCcpWlResponse or processCcpScanners, saved with savePages,
 * and reported to a WatchlistListener, mostly from the worker thread. Static atomic flags hold
 * per-session state (initial setup, first list sent, scanner update in flight, ids the save queue
 * skips), and resetState clears them. getWatchlistFromCcpCloud starts a session's sync; a first
 * setup may stop until finishS3WatchlistsImport is called, while add, rename, copy and remove edit
 * the stored list directly.
 */
package atws.shared.watchlist;

import chart.ChartLegend;
import chart.ChartLegendParser;
import scanners.Scanner;
import chart.ScannerCallback;

import utils.AppLog;
import utils.DebugLogger;

import atws.shared.AppResources;
import atws.shared.activity.base.UrlFactory;
import atws.shared.activity.scanners.CloudScannersManager;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotePageType;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.activity.watchlist.WatchlistState;
import atws.shared.app.AccountInfo;
import atws.shared.app.WorkerThread;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.WatchlistPage;
import atws.shared.ui.table.RowPredicate;
import atws.shared.util.StringResultCallback;
import atws.shared.util.ViewUtils;

import callback.JsonMessageCallback;
import callback.ResponseCallback;

import ccp.CcpClient.ResponseListener;
import ccp.ScannerAction;
import ccp.ScannerDescriptor;
import ccp.ScannerRequest;
import ccp.WatchlistItem;
import ccp.WatchlistRequest;
import ccp.WatchlistRequest.WatchlistAction;

import com.connection.util.StringUtils;

import app.control.Control;

import model.ActivityModel;

import search.result.SearchResultItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistManager {
    /**
     * True while the session's first list request should be an initial-setup message; set by
     * getWatchlistFromCcpCloud and consumed with getAndSet(false) when that request's response
     * arrives, which passes it on as wasInitialSetup.
     */
    private static final AtomicBoolean initialSetup = new AtomicBoolean();
    /**
     * Watchlist ids that WatchlistSaveQueue skips; trackPendingWatchlist adds them,
     * removeLocalWatchlists drops them and resetState clears them. A copy-on-write list, because
     * the worker thread reads it while response handling adds to it.
     */
    private static final List<String> pendingWatchlistIds = new CopyOnWriteArrayList<>();
    /**
     * Turned true by getAndSet in getWatchlistFromCcpCloud, so the session's first list request
     * goes out at most once until resetState clears it.
     */
    private static final AtomicBoolean ccpStorageSynced = new AtomicBoolean();
    /**
     * Holds whether the last updateScannersInCcp call sent its request; while it is true, further
     * calls return false and send nothing. Only resetState or a send that fails sets it back to
     * false.
     */
    private static final AtomicBoolean scannersUpdateInProgress = new AtomicBoolean();
    /**
     * Completion passed to savePages and runSaveQueue when nothing has to follow the save.
     */
    private static final Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };
    private static final DebugLogger log = new DebugLogger("WatchlistToCcpStorageMgr.");
    /**
     * Region default pages get ids counted up from this base by position: three predefined pages
     * become "10", "11" and "12".
     */
    private static int regionDefaultIdBase = 10;
    /**
     * Receiver for requests whose results no caller waits for, and the last fallback of
     * getActiveListener, so listener calls never meet null there.
     */
    public static final WatchlistListener noOpListener = new NoOpWatchlistListener();
    /**
     * Set when an upgrade migration starts or when the sync task wrapper sees an initial-setup
     * action; read and cleared by callers through the getter and setter.
     */
    private static final AtomicBoolean cloudSyncPending = new AtomicBoolean();
    /**
     * Volatile because setActive writes it from the caller's thread while response handling on
     * other threads reads it.
     */
    private static volatile WatchlistListener activeListener;
    /**
     * Session listeners told onFinished by resetState; copy-on-write so that iteration there
     * cannot clash with concurrent addListener calls.
     */
    private static final List<WatchlistListener> syncListeners = new CopyOnWriteArrayList<>();

    private static Control getClientApp() {
        return Control.getInstance();
    }

    private static boolean isCcpWatchlistsAllowed() {
        return getClientApp().getReadOnlyState().isAllowCcpWatchlist();
    }

    private static boolean isCcpScannersAllowed() {
        return getClientApp().getReadOnlyState().isCcpScannersEnabled();
    }

    public static void setInitialSetup(boolean value) {
        initialSetup.set(value);
    }

    public static boolean getCloudSyncPending() {
        return cloudSyncPending.get();
    }

    public static void setCloudSyncPending(boolean value) {
        cloudSyncPending.set(value);
    }

    /**
     * Sends the session's scanner request and returns true only when the request was sent
     * (sendScannerRequest returned a non-empty id). It does nothing and returns false when logged
     * out, when cloud scanners are off, or while an earlier call's request counts as in flight.
     */
    public static boolean updateScannersInCcp(final WatchlistListener listener) {
        final Control app = getClientApp();
        if (app.isLoggedIn() && app.getReadOnlyState().isCcpScannersEnabled() && !scannersUpdateInProgress.get()) {
            // True when some stored scanner already has a cloud id or hash, which tells a first
            // migration apart from a normal run.
            boolean alreadyUsed = hasWatchlistsWithValues(QuotePageType.SCANNER);
            final PersistentSettings2 settings = UserPersistentStorage.instance();
            boolean scannersMigrated = settings != null && settings.isScannersMigrated();
            log.info(String.format("updateScannersInCcpCloud: %s, Scanners migration flag=%s",
                    alreadyUsed ? "Some scanner already is as Watchlist" : "No any scanners as Watchlist",
                    scannersMigrated ? "DONE" : "Not Performed"), true);
            final ScannerRequest request;
            // First migration: no stored scanner has cloud values, the migrated flag is unset and
            // chart legends JSON is stored, so each parsed legend is wrapped as a
            // LegendWatchlistItem and sent as a list request. Otherwise the stored scanners go out
            // in a create request.
            if (!alreadyUsed && !scannersMigrated && !AppLog.isEmpty(PersistentSettings.instance.getLegendsJson())) {
                List<ChartLegend> legends = ChartLegendParser.parse(PersistentSettings.instance.getLegendsJson());
                List<WatchlistItem> items = new ArrayList<>();
                for (ChartLegend legend : legends) {
                    items.add(new LegendWatchlistItem(legend));
                }
                request = ScannerRequest.listRequest(items);
            } else {
                request = ScannerRequest.createRequest(getWatchlistsOfType(QuotePageType.SCANNER));
            }
            // The action is read back from the built request so the callback knows whether it
            // answers a SAVE, which is only reported, or another action, whose pages are merged.
            final ScannerAction action = ScannerAction.fromString(request.getString(FieldKeys.ACTION.getKey()));
            // Copied into a final local so the anonymous callback can read the flag as it was when
            // the request was built.
            final boolean migrateDone = scannersMigrated;
            boolean requestSent = AppLog.isNotEmpty(app.sendScannerRequest(
                    request, new ResponseCallback() {
                        @Override
                        protected void onResponse(FeatureUpdateMessage message) {
                            if (action != ScannerAction.SAVE) {
                                // keepLocalState is false here, so the cloud copy wins in each
                                // merge.
                                processCcpScanners(message, listener, false);
                            } else {
                                listener.onScannerAction(action);
                            }
                            // Any successful response marks the migration done, so legends are
                            // turned into cloud scanners at most once per user storage.
                            if (!migrateDone) {
                                if (settings != null) {
                                    settings.setScannersMigrated(true);
                                }
                            }
                        }

                        @Override
                        protected void onError(String errorMessage) {
                            AppLog.logError("updateScannersInCcpCloud error = " + errorMessage);
                            listener.onScannerError(action, errorMessage);
                            // Besides the listener, the cloud scanners manager is told of the
                            // failure so its own users can react.
                            CloudScannersManager.instance().notifyFailed();
                        }
                    }

            ));
            // Stays true after a sent request, so later calls in this session send nothing until
            // resetState.
            scannersUpdateInProgress.set(requestSent);
            return requestSent;
        } else {
            return false;
        }
    }

    /**
     * Merges scanner pages from a response into the stored pages. A stored page matched by indexOf
     * is removed when the response item is a placeholder, or else merged, with keepLocalState
     * deciding whether local content wins. Unmatched items are added only for a SAVE action and
     * are otherwise logged. A change saves the pages and reports onScannersLoaded after the save;
     * no change reports onScannerAction.
     */
    private static void processCcpScanners(final FeatureUpdateMessage message, final WatchlistListener listener, boolean keepLocalState) {
        final ScannerAction action = ScannerAction.fromString(message.getString(FieldKeys.ACTION.getKey()));
        final List<WatchlistPage> items = parseWatchlists(QuotePageType.SCANNER, message);
        AppLog.logDebug("processCcpScannersResponse:" + action + ":" + items);
        final UserPersistentStorage storage = UserPersistentStorage.instance();
        List<WatchlistPage> loadedItems = storage.getPages();
        boolean changed = false;
        List<WatchlistPage> removedItems = new ArrayList<>();
        for (WatchlistPage newItem : items) {
            // Matching uses WatchlistPage equality, so whatever fields that compares decide which
            // stored page a response item updates.
            int ind = loadedItems.indexOf(newItem);
            if (ind >= 0) {
                WatchlistPage existing = loadedItems.get(ind);
                if (WatchlistRequest.isPlaceholder(newItem)) {
                    removedItems.add(existing);
                    changed = true;
                } else {
                    if (existing.mergeWith(newItem, keepLocalState, null)) {
                        changed = true;
                    }
                }
            } else if (action == ScannerAction.SAVE) {
                if (!keepLocalState) {
                    // When the cloud wins, a newly saved scanner is added with an empty id instead
                    // of the id the response gave it.
                    newItem.setId("");
                }
                loadedItems.add(newItem);
                changed = true;
            } else {
                AppLog.logError(String.format("processCcpScannersResponse: failed to find %s with name='%s', id='%s'",
                        newItem.getType(), newItem.getName(), newItem.getId()));
            }
        }
        // Removal happens after the loop, so the indexes used for matching stay valid while the
        // response is walked.
        if (!AppLog.isEmpty(removedItems)) {
            loadedItems.removeAll(removedItems);
            log.info("processCcpWlResponse: removed watchlist:" + removedItems, true);
        }
        if (changed) {
            // The sync state of every stored page is cleared, not only of those this response
            // touched.
            for (WatchlistPage item : loadedItems) {
                item.clearSyncState();
            }
            // The listener is called from the save's completion, so it sees the pages already
            // stored; it gets the parsed response items, not the merged stored pages.
            storage.savePages(loadedItems, false, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onScannersLoaded(action, items);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onScannerAction(action);
            }
        }
    }

    /**
     * Chooses the session's first watchlist request. It returns null without user storage, an
     * initial-setup message on a fresh setup, an upgrade message when non-placeholder watchlists
     * are stored but no watchlist page has an id or hash, and otherwise a list message with the
     * non-placeholder watchlists. Example: two stored pages without id or hash after an app update
     * give an upgrade message with both, and the migrate and pending-sync flags are set.
     */
    private static WatchlistRequest createLocalWatchlist() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings == null) {
            return null;
        }

        boolean initialSetupFlag = initialSetup.get();
        log.info("createLocalWatchlist() initialSetup=" + initialSetupFlag);
        WatchlistRequest request;
        if (initialSetupFlag) {
            log.info("fresh setup: client starts from scratch");
            request = WatchlistRequest.initialSetupMessage();
        } else { // restarting app
            if (verboseLogging) {
                log.info("non fresh run.");
            }

            List<WatchlistItem> watchlists = getWatchlistsOfType(QuotePageType.WATCHLIST);
            List<WatchlistItem> placeholders = new ArrayList<>();
            for (WatchlistItem watchlist : watchlists) {
                if (watchlist.isPlaceholder()) {
                    placeholders.add(watchlist);
                }
            }

            // Placeholders are left out of the request so empty local pages are neither listed nor
            // uploaded.
            if (!AppLog.isEmpty(placeholders)) {
                watchlists.removeAll(placeholders);
            }

            // Placeholders still count here: a placeholder with an id or hash makes this a normal
            // list run.
            boolean hasCppCloudAttribute = hasWatchlistsWithValues(QuotePageType.WATCHLIST);
            if (verboseLogging) {
                log.info("hasCppCloudAttribute=" + hasCppCloudAttribute);
            }

            if (!hasCppCloudAttribute && !AppLog.isEmpty(watchlists)) { // - upgrade case
                if (verboseLogging) {
                    log.info("have watchlists but without CppCloudAttribute - upgrade case = saveWatchlistOnUpgrade");
                }
                // The migrate-done flag is set before the upgrade is answered, so
                // processCcpWlResponse takes the merging branch for the reply.
                setCcpMigrateFlag(true);
                setCloudSyncPending(true);
                request = WatchlistRequest.upgradeMessage(watchlists);
            } else {

                if (verboseLogging) {
                    log.info("no watchlists or have CppCloudAttribute - just normal listWatchlist");
                }

                request = WatchlistRequest.listMessage(watchlists);
            }
        }
        return request;
    }

    /**
     * Filters the stored pages by type; callers such as createLocalWatchlist and
     * applyRegionDefaults call removeAll on the result.
     */
    private static List<WatchlistItem> getWatchlistsOfType(final QuotePageType type) {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings == null) {
            // Without user storage an empty modifiable list is returned, so callers can still
            // iterate and call removeAll.
            return new ArrayList<>();
        }

        return ViewUtils.filter(settings.getPages(), new RowPredicate() {
            @Override
            public boolean accept(Object row) {
                return matchesType((WatchlistItem) row);
            }

            public boolean matchesType(WatchlistItem item) {
                return item.getType() == type;
            }
        });
    }

    /**
     * True as soon as one stored page of the type has a non-empty hash or id; false for no pages
     * and when user storage is missing.
     */
    public static boolean hasWatchlistsWithValues(QuotePageType watchlistType) {
        List<WatchlistItem> storedWatchlists = getWatchlistsOfType(watchlistType);
        for (WatchlistItem watchlist : storedWatchlists) {
            String hash = watchlist.getHash();
            String id = watchlist.getId();
            if (StringUtils.isNotEmpty(hash) || StringUtils.isNotEmpty(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests one page and subscribes to it. A scanner is asked for by id and hash and its answer
     * is merged keeping local state; a watchlist sends a get message and its answer goes through
     * sendUpdate on the worker thread. Returns the request id given by sendMessageRequest.
     */
    public static String getAndSubscribeWatchlist(final WatchlistItem item, final WatchlistListener listener) {
        final boolean scanner = item.getType() == QuotePageType.SCANNER;
        final MessageRequest message = scanner
                ? ScannerRequest.scannerRequest(item.getId(), item.getHash())
                : WatchlistRequest.getMessage(item);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onResponse(JSONObject data, FeatureUpdateMessage responseMessage) {
                if (scanner) {
                    processCcpScanners(responseMessage, listener, true);
                } else {
                    sendUpdate(listener, responseMessage);
                }
            }

            @Override
            public void onError(String errorMessage) {
                AppLog.logError("getAndSubscribeForWatchlist failed:" + errorMessage);
                // The failed request has no response, so the action reported with the error is
                // read from the message that was sent.
                String action = FieldKeys.ACTION.get(message);
                if (scanner) {
                    listener.onScannerError(ScannerAction.fromString(action), errorMessage);
                } else {
                    listener.onWatchlistError(WatchlistRequest.fromString(action), errorMessage);
                }
            }
        };
        return getClientApp().sendMessageRequest(message, responseListener);
    }

    /**
     * Asks for a current copy of one watchlist through sendSubscribe; the answer goes through
     * sendUpdate and processCcpWlResponse, so it is merged into storage before the listener hears
     * of it. WatchlistSaveQueue uses this with itself as the listener.
     */
    public static void getWatchlistSnapshot(WatchlistItem item, final WatchlistListener listener) {
        final WatchlistRequest message = WatchlistRequest.snapshotMessage(item);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onResponse(JSONObject data, FeatureUpdateMessage responseMessage) {
                sendUpdate(listener, responseMessage);
            }

            @Override
            public void onError(String errorMessage) {
                AppLog.logError("getWatchlistSnapshot failed:" + errorMessage);
                listener.onWatchlistError(message.getAction(), errorMessage);
            }
        };
        getClientApp().sendSubscribe(message, responseListener);
    }

    public static void saveWatchlist(WatchlistItem item) {
        // Only pages with an id are sent; a page without one is skipped silently.
        if (item == null || AppLog.isEmpty(item.getId())) {
            return;
        }
        WatchlistRequest message = WatchlistRequest.subscribeMessage(item);
        // The no-op listener only silences the reply: sendUpdate still merges the answer into
        // storage.
        sendWatchlistMessage(message, noOpListener);
    }

    /** The screen no longer shows the watchlist: the server stops sending its changes. */
    public static void releasePage(WatchlistItem item) {
        if (item == null || AppLog.isEmpty(item.getId())) {
            return;
        }
        // The reply to an unsubscribe is dropped by sendUpdate without any parsing.
        sendWatchlistMessage(WatchlistRequest.unsubscribeMessage(item), noOpListener);
    }

    /**
     * Handles a watchlist response on the worker thread. An unknown action is reported as an error
     * with a null action, UNSUBSCRIBE is ignored, an empty parsed list reports the response's
     * ERROR field, and other responses are merged by processCcpWlResponse as a non-initial setup.
     * Any exception thrown while parsing or merging is logged and reported as an error with its
     * message.
     */
    private static void sendUpdate(final WatchlistListener listener, final FeatureUpdateMessage message) {
        WorkerThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String actionValue = message.getString(FieldKeys.ACTION.getKey());
                WatchlistAction action = WatchlistRequest.fromString(actionValue);
                if (action == null) {
                    AppLog.logError("sendUpdate: unknown action =" + actionValue);
                    listener.onWatchlistError(null, "unknown action =" + actionValue);
                    return;
                }
                if (action == WatchlistAction.UNSUBSCRIBE) {
                    return;
                }

                try {
                    List<WatchlistPage> items = parseWatchlists(QuotePageType.WATCHLIST, message);
                    if (AppLog.isEmpty(items)) {
                        listener.onWatchlistError(action, message.getString(FieldKeys.ERROR.getKey()));
                    } else {
                        processCcpWlResponse(action, items, listener, false);
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                    listener.onWatchlistError(action, e.getMessage());
                }
            }
        });
    }

    /**
     * Uploads pages to the cloud, as an upgrade message when saveWatchlistOnUpgrade is set and as
     * a save message otherwise. An empty list returns at once without any listener call.
     */
    public static void saveWatchlists(final List<WatchlistItem> items, boolean saveWatchlistOnUpgrade) {
        if (AppLog.isEmpty(items)) {
            AppLog.logWarn("saveWatchList: nothing to to send to IServer");
            return;
        }
        log.info("saveWatchList() saveOnUpgrade=" + saveWatchlistOnUpgrade + "; watchlist=" + items);

        WatchlistListener listener = getActiveListener();
        // With cloud watchlists off, the active listener gets a SAVE error with a null message and
        // nothing is sent.
        if (!isCcpWatchlistsAllowed()) {
            listener.onWatchlistError(WatchlistAction.SAVE, null);
            return;
        }

        WatchlistRequest message = saveWatchlistOnUpgrade ? WatchlistRequest.upgradeMessage(items) : WatchlistRequest.saveMessage(items);
        sendWatchlistMessage(message, listener);
    }

    /**
     * Uploads scanners in a save request; nothing happens for an empty list or when cloud scanners
     * are off, and a failure is only logged.
     */
    public static void saveScanners(final List<WatchlistItem> items) {
        if (AppLog.isEmpty(items)) {
            AppLog.logWarn("saveScanners: nothing to to send to IServer");
            return;
        }
        log.info("saveWatchList() scanners=" + items);

        if (!isCcpScannersAllowed()) {
            return;
        }

        final ScannerRequest scannerRequest = ScannerRequest.saveRequest(items);
        getClientApp().sendScannerRequest(scannerRequest, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                // The active listener is looked up when the response arrives, so it reaches
                // whichever screen is current then; local state wins in the merge.
                processCcpScanners(message, getActiveListener(), true);
            }

            @Override
            protected void onError(String errorMessage) {
                log.info("saveScanners faeled:" + errorMessage);
            }
        });
    }

    private static WatchlistListener getActiveListener() {
        // The current watchlist state's filter comes first, so its listener gets results ahead of
        // the session listener set through setActive.
        WatchlistState state = AppHolder.instance().getWatchlistState();
        WatchlistListener listener = state != null ? state.getFilter() : null;
        // Never null; falls back to the listener set active (else the no-op one) when no watchlist
        // state or filter exists.
        return listener != null ? listener : activeListener != null ? activeListener : noOpListener;
    }

    /**
     * The listener of the session's cloud sync: it hears the results of the requests no screen
     * asked for while no quotes screen is open.
     */
    public static void setActive(WatchlistListener listener) {
        // Replaces any earlier listener; resetState sets it back to null.
        activeListener = listener;
    }

    /**
     * A listener of the session's cloud sync: it is told onFinished when the session's state is
     * reset.
     */
    public static void addListener(WatchlistListener listener) {
        // The contains check keeps each listener once, so resetState calls its onFinished once per
        // reset.
        if (!syncListeners.contains(listener)) {
            syncListeners.add(listener);
        }
    }

    /**
     * The name is read before removal so the callback can report it; it is null when no page
     * matched. The stored page is removed first, and a remove message goes to the cloud only when
     * a page was found. The callback gets onResult even when nothing matched.
     */
    public static void removeWatchlistById(String watchlistId, StringResultCallback callback) {
        List<WatchlistPage> pages = findWatchlistsById(watchlistId);
        String name = !AppLog.isEmpty(pages) ? pages.get(0).getName() : null;
        WatchlistPage page = removeWatchlist(watchlistId, null);
        if (page != null) {
            removeLocalWatchlists(new ArrayList((Arrays.asList(page))));
        }
        if (callback != null) {
            callback.onResult(name);
        }
    }

    public static WatchlistPage renameWatchlist(String watchlistId, String newName) {
        // Sets the new name on the stored page with that id and saves; returns null when no stored
        // page matches.
        return doActionInLocalStorage(LocalWatchlistAction.RENAME, watchlistId, newName);
    }

    /**
     * The page (a list or a scanner) that the library's context message names, with the name the message gives it
     * (the library renamed it); null when it is not among the pages.
     */
    public static WatchlistPage findPage(String id, String name) {
        return doActionInLocalStorage(LocalWatchlistAction.RENAME, id, name);
    }

    public static WatchlistPage removeWatchlist(String watchlistId, String name) {
        // Removes the matching stored page and saves; after the save the last remaining page
        // becomes current.
        return doActionInLocalStorage(LocalWatchlistAction.REMOVE, watchlistId, name);
    }

    /**
     * Finds a stored page by building a lookup page, with a null name for RENAME and the given
     * name for REMOVE, and locating it by WatchlistPage equality. REMOVE takes it out of the list
     * and RENAME sets its name; both then save the list. Returns the affected page, or null when
     * user storage is missing or nothing matches.
     */
    private static WatchlistPage doActionInLocalStorage(LocalWatchlistAction action, String watchlistId, String newName) {
        final PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings == null) {
            AppLog.logError("addWatchlistFromLibrary: user storage isn't initialized");
            return null;
        }
        List<WatchlistPage> watchlists = settings.getPages();
        QuotePage newPage;
        if (action == LocalWatchlistAction.RENAME) {
            newPage = new QuotePage(null, false, false, watchlistId, null, false);
        } else {
            newPage = new QuotePage(newName, false, false, watchlistId, null, false);
        }
        int ind = watchlists.indexOf(new WatchlistPage(newPage));
        if (ind < 0) {
            AppLog.logWarn(String.format("doActionInLocalStorage: watchlist with ID=%s wasn't found in storage", watchlistId));
            return null;
        }

        WatchlistPage result;
        if (action == LocalWatchlistAction.REMOVE) {
            result = watchlists.remove(ind);
        } else if (action == LocalWatchlistAction.RENAME) {
            result = watchlists.get(ind);
            result.setName(newName);
        } else {
            AppLog.logError("doActionInLocalStorage: unknown action=" + action);
            return null;
        }
        // Only a removal moves the current page, to the last one left: with three pages left,
        // index 2 becomes current. If none are left, the current page stays as it was.
        settings.savePages(watchlists, action == LocalWatchlistAction.REMOVE ? new Runnable() {
            @Override
            public void run() {
                int pagesNumber = settings.getPages().size();
                if (pagesNumber > 0) {
                    settings.setCurrentPage(pagesNumber - 1);
                }
            }
        } : emptyRunnable);
        return result;
    }

    /**
     * Sends a delete request for the given scanners; the reply and any error are only printed to
     * the error stream, and stored pages are left unchanged.
     */
    public static void sendScanners(List<WatchlistItem> items) {
        if (!isCcpScannersAllowed() || AppLog.isEmpty(items)) {
            return;
        }
        ScannerRequest message = ScannerRequest.deleteRequest(items);
        getClientApp().sendScannerRequest(message, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                System.err.println(">>> Mass scanner response = " + message);
            }

            @Override
            protected void onError(String errorMessage) {
                System.err.println(">>> Mass scanner response = " + errorMessage);
            }
        });
    }

    /**
     * Sends a remove message for the given pages and forgets their ids, so the save queue stops
     * skipping them. Stored pages are not edited here; removeWatchlistById removes the page before
     * calling this.
     */
    public static void removeLocalWatchlists(List<WatchlistItem> items) {
        if (!isCcpWatchlistsAllowed() || AppLog.isEmpty(items)) {
            return;
        }
        WatchlistRequest message = WatchlistRequest.removeMessage(items);
        sendWatchlistMessage(message, noOpListener);

        for (WatchlistItem item : items) {
            pendingWatchlistIds.remove(item.getId());
        }
        log.info("removeLocalWatchList: from local storage " + items);
    }

    /**
     * Sends a watchlist request whose reply is merged through sendUpdate on the worker thread; a
     * failure reaches the listener with the action of the request that was sent.
     */
    private static void sendWatchlistMessage(final WatchlistRequest message, final WatchlistListener listener) {
        log.info("sendWatchListMessage() message=" + message);

        getClientApp().sendWatchlistRequest(message, new ResponseListener() {
            @Override
            public void onResponse(JSONObject data, FeatureUpdateMessage message) {
                sendUpdate(listener, message);
            }

            @Override
            public void onError(String errorMessage) {
                AppLog.logError("saveWatchList failed:" + errorMessage);
                listener.onWatchlistError(message.getAction(), errorMessage);
            }
        });
    }

    /**
     * Starts a session's watchlist sync. It first decides from storage whether this is a fresh
     * setup and clears the new-user flag, so that holds for one call only. Then, once per session,
     * it sends the request chosen by createLocalWatchlist, parses the answer on the worker thread
     * and merges it. Returns true only when a request id came back.
     */
    public static boolean getWatchlistFromCcpCloud(final WatchlistListener listener) {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        boolean ccpWatchListsAllowed = isCcpWatchlistsAllowed();
        boolean ccpWatchlistStorageSynced = ccpStorageSynced.get();
        log.info("getWatchlistFromCcpCloud() ccpWatchListsAllowed=" + ccpWatchListsAllowed +
                " ccpWatchlistStorageSynced=" + ccpWatchlistStorageSynced + "; storage=" + settings);
        if (settings != null) {
            boolean ccpCloudMigrateDone = settings.isCcpMigrateDone();
            boolean isNewUserState = settings.isNewUserState();
            // Fresh setup only when cloud watchlists are allowed, migration was never done and the
            // storage is marked as a new user; any of these missing makes it a normal run.
            boolean markInitialSetup = ccpWatchListsAllowed && !ccpCloudMigrateDone && isNewUserState;
            if (verboseLogging) {
                log.info(" isNewUserState=" + isNewUserState + "; " +
                        "ccpCloudMigrateDone=" + ccpCloudMigrateDone + ";  markInitialSetup: " + markInitialSetup);
            }
            setInitialSetup(markInitialSetup);
            settings.clearNewUserFlag();
        }
        String morningReqID = null;
        // getAndSet is reached only when the user is logged in and cloud watchlists are allowed,
        // so the once-per-session flag is spent only when a request can be sent.
        if (getClientApp().isLoggedIn() && ccpWatchListsAllowed && !ccpStorageSynced.getAndSet(true)) {
            if (verboseLogging) {
                log.info("ccpWatchlistStorage not Synced");
            }
            final WatchlistRequest request = createLocalWatchlist();
            // Without user storage the listener gets a LIST_WATCHLIST load with a null list; the
            // session flag stays set, so later calls do not retry.
            if (request == null) {
                listener.onWatchlistLoaded(WatchlistAction.LIST_WATCHLIST, (List<WatchlistPage>) null);
                return false;
            }

            morningReqID = getClientApp().sendWatchlistRequest(request, new ResponseListener() {
                @Override
                public void onResponse(JSONObject data, final FeatureUpdateMessage messageProxy) {
                    // Consumed when the reply arrives rather than when the request is sent, so
                    // only this first reply is treated as the initial setup.
                    final boolean wasInitialSetup = initialSetup.getAndSet(false);
                    log.info(" .onReceiveData() wasInitialSetup=" + wasInitialSetup + "; messageProxy=" + messageProxy);
                    WorkerThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<WatchlistPage> items = parseWatchlists(QuotePageType.WATCHLIST, messageProxy);
                                // The action comes from the request, since the reply to an
                                // initial-setup or upgrade request is merged according to what was
                                // asked.
                                processCcpWlResponse(request.getAction(), items, listener, wasInitialSetup);
                            } catch (Exception e) {
                                AppLog.logException(e);
                                if (listener != null) {
                                    listener.onWatchlistError(request.getAction(), e.getMessage());
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    AppLog.logError("getWatchlistFromCcpCloud failed:" + errorMessage);
                    if (listener != null) {
                        listener.onWatchlistError(request.getAction(), errorMessage);
                    }
                }
            });
            if (listener != null) {
                // onStarted follows the send but may still come after the reply, because the reply
                // is handled on other threads.
                listener.onStarted();
            }
        } else if (listener != null) {
            // No request was sent; the default onWatchlistAction turns this into an error with a
            // null message.
            listener.onWatchlistAction(WatchlistAction.LIST_WATCHLIST);
        }
        return !AppLog.isEmpty(morningReqID);
    }

    public static void addLocalWatchlist(String name, StringResultCallback callback) {
        // No id, and upgrade is true, so the page's reset() is skipped and nothing goes to the
        // cloud.
        addWatchlistOfType(QuotePageType.WATCHLIST, null, name, false, callback, true);
    }

    public static void addWatchlist(String watchlistId, String watchlistName, boolean global, StringResultCallback callback) {
        // The page is stored locally first; then a snapshot of it is requested through the save
        // queue, which skips it when the id is empty or already pending.
        addWatchlistOfType(QuotePageType.WATCHLIST, watchlistId, watchlistName, global, callback, false);

        runSaveQueue(Arrays.asList((WatchlistItem) new WatchlistPage(new QuotePage(
                watchlistName, false, false, watchlistId, null, global))), emptyRunnable);
    }

    /**
     * Creates a cloud scanner from a page without an id. The response's ID and SERVER_NAME are
     * then passed to addScannerFromLibrary to store it locally; a response without an id is
     * handled as an error carrying the response's ERROR field.
     */
    public static void createScanner(final String serverName, final boolean readOnly, final String hash, final String params, final StringResultCallback callback) {
        List<WatchlistItem> items = new ArrayList<>();
        items.add(new WatchlistPage(QuotePage.createScanner(null, serverName, readOnly, hash, params)));
        Control.getInstance().sendScannerRequest(ScannerRequest.saveRequest(items), new JsonMessageCallback() {
            @Override
            protected void onResponse(JSONObject data, FeatureUpdateMessage message) {
                String id = message.getString(FieldKeys.ID.getKey());
                String name = message.getString(FieldKeys.SERVER_NAME.getKey());
                if (AppLog.isNotEmpty(id)) {
                    addScannerFromLibrary(id, name, readOnly, callback);
                } else {
                    onError(message.getString(FieldKeys.ERROR.getKey()));
                }
            }

            @Override
            protected void onError(String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorMessage);
                }
            }
        });
    }

    /**
     * Adds an existing cloud scanner. The page limit is checked first; then one request fetches
     * the scanner's hash and parameters, and a create request with its id and hash follows. Only
     * when that succeeds is a scanner page stored, with the first response's JSON text as its
     * parameters. Failures go to the callback.
     */
    public static void addScannerFromLibrary(final String id, final String name, final boolean readOnly, final StringResultCallback callback) {
        if (!hasRoomForWatchlist()) {
            callback.onFailure(ResourceStrings.getString(AppResources.StringKey.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                    new Object[]{Integer.toString(QuotesPageTracker.MAX_PAGES)}));
            return;
        }

        Control.getInstance().sendScannerRequest(ScannerRequest.scannerRequest(id, null), new JsonMessageCallback() {
            @Override
            protected void onResponse(final JSONObject data, FeatureUpdateMessage messageProxy) {
                String serverName = messageProxy.getString(FieldKeys.SERVER_NAME.getKey());
                final String hash = messageProxy.getString(FieldKeys.HASH.getKey());
                AppLog.logDebug("addScannerFromLibrary Scanner parameters for Scanner id = " + id + " Server name = " + serverName + " Hash = " + hash + " data = " + data);
                List<WatchlistItem> items = new ArrayList<>();
                // A descriptor carrying only the id and the hash fetched just before is enough for
                // the create request.
                items.add(new ScannerDescriptor() {
                    @Override
                    public String getId() {
                        return id;
                    }

                    @Override
                    public String getHash() {
                        return hash;
                    }
                });
                getClientApp().sendScannerRequest(ScannerRequest.createRequest(items), new ResponseCallback() {
                    @Override
                    protected void onResponse(FeatureUpdateMessage message) {
                        saveWatchlistIntoPersistence(QuotePageType.SCANNER, id, name, readOnly, callback, false, hash, data.toString());
                    }

                    @Override
                    protected void onError(String errorMessage) {
                        if (callback != null) {
                            callback.onFailure(errorMessage);
                        }
                    }
                });
            }

            @Override
            protected void onError(String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorMessage);
                }
            }
        });
    }

    /**
     * Removes a scanner in the cloud first and then from storage, only after the cloud answers.
     * The name is looked up before local removal so the callback can report it; it is null when no
     * page matched.
     */
    public static void removeScanner(final String id, final StringResultCallback callback) {
        Control.getInstance().sendScannerRequest(ScannerRequest.removeRequest(id, null), new JsonMessageCallback() {
            @Override
            protected void onResponse(JSONObject data, FeatureUpdateMessage message) {
                List<WatchlistPage> items = findWatchlistsById(id);
                String name = !AppLog.isEmpty(items) ? items.get(0).getName() : null;
                removeWatchlist(id, null);
                if (callback != null) {
                    callback.onResult(name);
                }
            }

            @Override
            protected void onError(String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorMessage);
                }
            }
        });
    }

    /**
     * Runs a cloud scanner. Its parameters are fetched by id and turned into a ChartLegend, the
     * scan is requested, and its models are wrapped in a Scanner for the callback. Scan failures
     * are logged with all reasons, while the callback gets only the generic localized failure
     * text.
     */
    public static void runScanner(final String id, final boolean viewerOnly, final StringResultCallback<Scanner> callback) {
        getClientApp().sendScannerRequest(ScannerRequest.paramsRequest(id), new JsonMessageCallback() {
            @Override
            protected void onResponse(JSONObject data, FeatureUpdateMessage messageProxy) {
                final String name = messageProxy.getString(FieldKeys.SERVER_NAME.getKey());
                String hash = messageProxy.getString(FieldKeys.HASH.getKey());
                AppLog.logDebug("runScanner Scanner parameters for Scanner id = " + id + " Server name = " + name + " Hash = " + hash + " data = " + data);
                final ChartLegend legend = ChartLegend.create(name, data);
                Control.getInstance().requestScanner(legend, new ScannerCallback() {
                    @Override
                    public void onFailure(String[] reasons) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("runScanner Scanner request fail. Reasons: ");
                        for (String reason : reasons) {
                            builder.append(reason).append(" ");
                        }
                        AppLog.logError(builder.toString());
                        callback.onFailure(ResourceStrings.getString(AppResources.StringKey.SCANNER_REQUEST_FAILED));
                    }

                    @Override
                    public void onSuccess(List<ActivityModel> models) {
                        Scanner toolbar = new Scanner(id, name, viewerOnly, models);
                        callback.onResult(toolbar);
                    }
                });
            }

            @Override
            protected void onError(String errorMessage) {
                callback.onFailure(errorMessage);
            }
        });
    }

    /**
     * Appends a copy of a page under a numbered name and makes it current. With C as the localized
     * copy word, copying "Tech" gives "Tech (C)"; once that exists the next copy is "Tech (C 1)",
     * then "Tech (C 2)", because every stored name containing "Tech (C" is counted.
     */
    public static void copyWatchlist(QuotePage page, final StringResultCallback<String> callback) {
        if (!hasRoomForWatchlist()) {
            callback.onFailure(ResourceStrings.getString(AppResources.StringKey.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                    new Object[]{Integer.toString(QuotesPageTracker.MAX_PAGES)}));
            return;
        }
        final WatchlistPage copy = WatchlistPage.fromPage(page);
        // The name stays open after the copy word until the count is known, so the counting below
        // matches both "(C)" and numbered forms.
        copy.setName(copy.getName() + " (" + ResourceStrings.getString(AppResources.StringKey.COPY));
        final PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings == null) {
            AppLog.logError("addWatchlistFromLibrary: user storage isn't initialized");
            if (callback != null) {
                callback.onFailure("addWatchlistFromLibrary: user storage isn't initialized");
            }
            return;
        }
        List<WatchlistPage> watchlists = settings.getPages();
        int index = 0;
        // Counting runs before the copy is added, so the copy never counts itself.
        for (WatchlistPage watchlist : watchlists) {
            if (watchlist.getName().contains(copy.getName())) {
                index++;
            }
        }
        if (index > 0) {
            copy.setName(copy.getName() + " " + index + ")");
        } else {
            copy.setName(copy.getName() + ")");
        }

        watchlists.add(copy);
        settings.savePages(watchlists, new Runnable() {
            @Override
            public void run() {
                // The copy was appended last, so the last index selects it.
                settings.setCurrentPage(settings.getPages().size()-1);
                if (callback != null) {
                    callback.onResult(copy.getName());
                }
            }
        });
    }

    private static void addWatchlistOfType(QuotePageType type, String id, String name, boolean global, StringResultCallback callback, boolean upgrade) {
        // Stores a page with no hash and no parameters; for a scanner the global flag is passed on
        // as its read-only flag.
        saveWatchlistIntoPersistence(type, id, name, global, callback, upgrade, null, null);
    }

    /**
     * Appends a new page of the given type to storage and makes it current. A matching stored page
     * that is not a placeholder stops the add with the already-used message. A matching
     * placeholder is removed first and then replaced. The callback gets onResult(null) after the
     * save.
     */
    private static void saveWatchlistIntoPersistence(QuotePageType type, String id,
                                                     String name, boolean global, final StringResultCallback callback, boolean upgrade, String hash, Object data) {

        final PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings == null) {
            AppLog.logError("addWatchlistFromLibrary: user storage isn't initialized");
            if (callback != null) {
                callback.onFailure("User storage isn't initialized");
            }
            return;
        }
        List<WatchlistPage> watchlists = settings.getPages();
        QuotePage newPage;
        if (type == QuotePageType.WATCHLIST) {
            newPage = new QuotePage(name, false, false, id, null, global);
        } else {
            // For scanners, data holds the parameter text and is cast to String, so callers must
            // pass a String or null.
            newPage = QuotePage.createScanner(id, name, global, hash, (String) data);
        }
        int ind = watchlists.indexOf(new WatchlistPage(newPage));
        if (ind > -1) {
            WatchlistPage existing = watchlists.get(ind);
            if (!existing.isPlaceholder()) {
                AppLog.logError("Attempt to add duplicated watchlist " + newPage);
                if (callback != null) {
                    callback.onFailure(ResourceStrings.getString(AppResources.StringKey.PAGE_NAME_ALREADY_USED));
                }
                return;
            }
            AppLog.logWarn(String.format("saveWatchlistIntoPersistence: replaced local empty watchlist by [id=%s, name=%s]",
                    id, name));
            // The placeholder is removed by name with a null id, through the same lookup
            // doActionInLocalStorage uses, which also saves storage.
            removeWatchlist(null, existing.getName()); // replace
        }
        if (!upgrade) {
            // upgrade is true only from addLocalWatchlist, so every other add calls reset() on the
            // page before storing it.
            newPage.reset();
        }
        watchlists.add(new WatchlistPage(newPage));
        settings.savePages(watchlists, new Runnable() {
            @Override
            public void run() {
                // The new page was appended last, so it becomes the current page.
                settings.setCurrentPage(settings.getPages().size()-1);
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Counts pages of every type against QuotesPageTracker.MAX_PAGES; missing storage counts as
     * zero pages, so it returns true.
     */
    public static boolean hasRoomForWatchlist() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        List<WatchlistPage> watchlists = settings != null ? settings.getPages() : null;
        int size = AppLog.isEmpty(watchlists) ? 0 : watchlists.size();
        return size < QuotesPageTracker.MAX_PAGES;
    }

    /**
     * Merges a watchlist response into the stored pages and reports the result. INIT_SETUP goes to
     * processCcpWlResponseInit. Other actions merge item by item once migration is done; before
     * that, the local pages are kept as they are and the migration is started. A change saves the
     * list and then calls onWatchlistLoaded with the pages that really changed; no change calls
     * onWatchlistAction.
     */
    private static void processCcpWlResponse(final WatchlistAction wlAction,
                                             List<WatchlistPage> respItems, final WatchlistListener listener,
                                             boolean wasInitialSetup) {
        log.info("processCcpWlResponse() wasInitialSetup=" + wasInitialSetup + "; wlAction=" + wlAction + "; respItems=" + respItems);

        final UserPersistentStorage storage = UserPersistentStorage.instance();
        List<WatchlistPage> localWlList = storage.getPages();

        PersistentSettings2 settings = UserPersistentStorage.instance();
        // Missing user storage counts as a finished migration, so responses are merged instead of
        // starting an upgrade.
        boolean ccpCloudMigrateDone = settings == null || settings.isCcpMigrateDone();
        log.info(" ccpCloudMigrateDone=" + ccpCloudMigrateDone + "; localWlList=" + localWlList);

        final List<WatchlistPage> syncedPages = new ArrayList<>();
        List<WatchlistPage> removedItems = new ArrayList<>();
        boolean changed;
        boolean reset = false;
        // set when the sync state of the local pages has to stay as it is
        boolean keepSyncState = false;
        if (wlAction == WatchlistAction.INIT_SETUP) {
            if (verboseLogging) {
                log.info("  process INIT_SETUP message");
            }
            changed = processCcpWlResponseInit(respItems, localWlList, listener);
            // On a change every local page is reported, and the sync state from the import stays
            // as it is.
            if (changed) {
                syncedPages.addAll(localWlList);
                keepSyncState = true;
            }
        } else {
            if (verboseLogging) {
                log.info("  process other message: " + wlAction.name() + ";  ccpCloudMigrateDone=" + ccpCloudMigrateDone);
            }
            if (ccpCloudMigrateDone) {
                changed = false;
                for (final WatchlistPage respItem : respItems) {
                    // Matching uses WatchlistPage equality; for a SAVE reply the page may have
                    // been renamed meanwhile, hence the second lookup by name below.
                    int ind = localWlList.indexOf(respItem);
                    if (ind < 0 && wlAction == WatchlistAction.SAVE) { // renamed since its save was sent
                        ind = TableStateManager.getInstance().indexOfRenamed(localWlList, respItem.getName());
                    }
                    if (ind >= 0) {
                        final WatchlistPage existing = localWlList.get(ind);

                        // A placeholder in the response deletes the stored page it matches;
                        // removal waits until after the loop.
                        if (WatchlistRequest.isPlaceholder(respItem)) {
                            removedItems.add(existing);
                            changed = true;
                        } else {
                            // The action decides whether local content wins in the merge. Only
                            // pages that really changed are reported in syncedPages. A listed page
                            // whose cloud copy is still the one it was stored with, or that has no id yet (its save's answer
                            // was lost at a logout), or a saved page changed since its save was sent, holds a change that
                            // never reached the cloud: it is sent.
                            boolean unsent = (wlAction == WatchlistAction.LIST_WATCHLIST && (AppLog.isEqual(existing.getHash(), respItem.getHash()) || AppLog.isEmpty(existing.getId()))
                                    || wlAction == WatchlistAction.SAVE) && !(AppLog.areEqual(existing.getName(), respItem.getName()) && existing.getRows().equals(respItem.getRows()));
                            // Example: a LIST_WATCHLIST reply with the same hash as the stored
                            // page, where the stored page has three rows and the reply two, gives
                            // unsent true. The merge then keeps the local rows, and the page is
                            // saved back to the cloud. With equal names and rows, unsent is false.
                            if (existing.mergeWith(respItem, wlAction.keepsLocalState() || unsent, null)) {
                                syncedPages.add(existing);
                                changed = true;
                            }
                            if (unsent) {
                                // saveWatchlist sends nothing for a page whose id is still empty.
                                saveWatchlist(existing);
                            }
                        }
                        // Runs for placeholders too, so a GET_AND_SUBSCRIBE reply marks its id
                        // even when the stored page is being removed.
                        trackPendingWatchlist(existing, respItem, wlAction);
                    } else {
                        AppLog.logError(String.format("processCcpWlResponse: failed to find watchlist with name='%s', id='%s'",
                                respItem.getName(), respItem.getId()));
                    }
                }
            } else {
                // Before migration the response items are ignored: all local pages are reported,
                // storage is saved with reset, and the migrate and pending-sync flags are set, so
                // the next reply takes the merging branch.
                reset = true;
                keepSyncState = true;
                changed = true;
                log.info(" upgrading to CCP watchlists");
                syncedPages.addAll(localWlList);
                setCcpMigrateFlag(true);
                setCloudSyncPending(true);
            }
        }
        if (changed) {
            // Removal waits until there is a change to save, so placeholders are only dropped
            // together with a save.
            if (!AppLog.isEmpty(removedItems)) {
                localWlList.removeAll(removedItems);
                log.info("processCcpWlResponse: removed watchlist:" + removedItems, true);
            }
            // When local pages were just merged, their sync state is cleared; the init and upgrade
            // paths keep it.
            if (!keepSyncState) {
                for (WatchlistPage item : localWlList) {
                    item.clearSyncState();
                }
            }
            // Listeners are told only after the save and notifyPagesChanged, so they read the
            // stored list as saved.
            storage.savePages(localWlList, reset, new Runnable() {
                @Override
                public void run() {
                    storage.notifyPagesChanged();
                    if (listener != null) {
                        listener.onWatchlistLoaded(wlAction, syncedPages);
                    }
                }
            });
        } else {
            if (listener != null) {
                // No change still reaches the listener; the default onWatchlistAction reports it
                // as an error with a null message.
                listener.onWatchlistAction(wlAction);
            }
        }
    }

    /**
     * Handles the INIT_SETUP response; returns false while the S3 import still has to be finished.
     */
    private static boolean processCcpWlResponseInit(List<WatchlistPage> respItems,
                                                    List<WatchlistPage> localWlList,
                                                    WatchlistListener listener) {
        log.info("INIT_SETUP - processCcpWlResponseInit");
        // The server's pages are handed to TableStateManager before any choice below, whatever
        // source wins.
        TableStateManager.setServerLists(respItems);
        boolean isImportFromS3;
        // Response pages whose ID passes isValidPageNumber (1..99) take priority over every other
        // source. They replace the local WATCHLIST pages, but those whose save is awaited, and go to
        // the front; scanner pages are kept.
        List<WatchlistPage> reserved = new ArrayList<>();
        for (final WatchlistPage item : respItems) {
            log.info(" page=" + item);
            if (isValidPageNumber(item.getId())) {
                reserved.add(item);
            }
        }

        log.info(" reservedIdPages=" + reserved);
        boolean rv;
        PersistentSettings2 settings = UserPersistentStorage.instance();
        // Without reserved pages, an S3 import is chosen only when the recorded migration source
        // is one of the two cloud URLs and the local list is not empty; every other case falls
        // back to region defaults.
        if (reserved.isEmpty()) {
            if (settings != null) {
                String migrateSource = settings.getWatchlistMigrateSource();
                log.info(" watchlistMigrateSource=" + migrateSource);
                if (AppLog.isNotEmpty(migrateSource)) {
                    UrlFactory source = UrlFactory.fromString(migrateSource);
                    if (source == UrlFactory.LIVE_CLOUD || source == UrlFactory.PAPER_CLOUD) {
                        int pageSize = localWlList.size();
                        log.info(" watchlists Migrated from s3, pages size = " + pageSize);
                        if (pageSize > 0) {
                            isImportFromS3 = true;
                        } else {
                            isImportFromS3 = false;
                            AppLog.logError("  no watchlists downloaded from s3 - will use RegionDefaults");
                        }
                    } else {
                        isImportFromS3 = false;
                    }
                } else {
                    isImportFromS3 = false;
                }
            } else {
                isImportFromS3 = false;
            }
            log.info(" fromS3=" + isImportFromS3);
            if (isImportFromS3) {
                // The imported pages are held until finishS3WatchlistsImport; removing the stored
                // watchlist pages leaves only scanners in the working list, and returning false
                // leaves storage unsaved for now.
                s3ImportedWatchlists = new ArrayList<>(localWlList);
                localWlList.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));
                // settings is not null here, because the import is chosen only inside the settings
                // check.
                settings.setImportedFromS3(true);
                rv = false;
            } else {
                // With no listener, region defaults also persist the region-defaults-imported
                // flag.
                applyRegionDefaults(localWlList, null, true);
                rv = true;
            }
        } else {
            List<WatchlistItem> replaced = getWatchlistsOfType(QuotePageType.WATCHLIST);
            replaced.removeIf(p -> TableStateManager.getInstance().unanswered().containsKey(p.getName())); // saved by the user meanwhile: kept beside them
            localWlList.removeAll(replaced);
            // Reserved pages go to the front in response order; the kept local pages follow them.
            localWlList.addAll(0, reserved);
            rv = true;
            log.info("added watchlists with reserved IDs from CCP cloud " + reserved);
            setCcpMigrateFlag(true);
            if (settings != null) {
                settings.setReservedIdImported(true);
            }
        }
        return rv;
    }

    /**
     * Marks a response item's id for the save queue to skip. Empty ids and ids already marked are
     * ignored. GET_AND_SUBSCRIBE always marks, while LIST_WATCHLIST marks only when the stored and
     * response hashes are equal; && binds before ||, so the hash test applies only to
     * LIST_WATCHLIST.
     */
    private static void trackPendingWatchlist(WatchlistItem existing, WatchlistItem respItem, WatchlistAction wlAction) {
        String watchlistId = respItem.getId();
        if (AppLog.isEmpty(watchlistId) || pendingWatchlistIds.contains(watchlistId)) {
            return;
        }
        if (wlAction == WatchlistAction.GET_AND_SUBSCRIBE
                || wlAction == WatchlistAction.LIST_WATCHLIST && AppLog.isEqual(existing.getHash(), respItem.getHash())) {
            pendingWatchlistIds.add(watchlistId);
        }
    }



    /**
     * Returns the storage's watchlist-import-from-library flag; false when user storage is
     * missing.
     */
    public static boolean isWatchlistSyncedFromCcp() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings == null) {
            AppLog.logError("continueWithS3ImportIfNeeded() Can't get user persistence");
            return false;
        }

        boolean result = settings.isWatchlistImportFromLibrary();
        log.info("continueWithS3ImportIfNeeded() watchlistImportFromLibrary=" + result);
        return result;
    }

    /**
     * Returns the reserved-id-imported flag set by processCcpWlResponseInit; false when user
     * storage is missing.
     */
    public static boolean isReservedIdWatchlistsImported() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings == null) {
            AppLog.logError("isReservedIdWatchlistsImported() Can't get user persistence");
            return false;
        }
        boolean result = settings.isReservedIdImported();
        log.info("isReservedIdWatchlistsImported() watchlistReservedIdImported=" + result);
        return result;
    }

    /**
     * Returns the region-defaults-imported flag set by applyRegionDefaults when no listener is
     * passed; false when user storage is missing.
     */
    public static boolean isRegionDefaultWatchlistsImported() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings == null) {
            AppLog.logError("isRegionDefaultWatchlistsImported() Can't get user persistence");
            return false;
        }
        boolean result = settings.isRegionDefaultsImported();
        log.info("isRegionDefaultWatchlistsImported() watchlistRegionDefaultsImported=" + result);
        return result;
    }

    /**
     * Finishes an initial setup that stopped for an S3 import. Without confirmation, or with no
     * held pages, region defaults are applied; otherwise the held S3 pages replace the stored
     * watchlist pages at the front. Every page is then marked synced and saved, with reset equal
     * to confirmed, and the listener gets an INIT_SETUP load. It always returns false.
     */
    public static boolean finishS3WatchlistsImport(final boolean confirmed, final WatchlistListener listener) {
        log.info("finishS3WatchlistsImport() confirmed=" + confirmed, true);
        // onFinished is called before any page is changed, ahead of the onWatchlistLoaded sent
        // after the save.
        listener.onFinished();

        final UserPersistentStorage storage = UserPersistentStorage.instance();
        // Works on a copy, so the stored list changes only through savePages.
        final List<WatchlistPage> pages = new ArrayList(storage.getPages());
        if (!confirmed || s3ImportedWatchlists == null) {
            // With a listener and firstTime false, region defaults here neither call
            // onSourceChanged nor persist the region-defaults-imported flag.
            applyRegionDefaults(pages, listener, false);
        } else {
            pages.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));
            pages.addAll(0, s3ImportedWatchlists);
            setCcpMigrateFlag(true);
        }

        for (WatchlistPage page : pages) {
            page.getSyncFlags().setSynced(true);
        }

        log.info(" to save: localWlList=" + pages);
        storage.savePages(pages, confirmed, new Runnable() {
            @Override
            public void run() {
                storage.notifyPagesChanged();
                listener.onWatchlistLoaded(WatchlistAction.INIT_SETUP, pages);
            }
        });

        return false;
    }

    /**
     * Replaces the watchlist pages in the given list with the predefined pages for the current
     * account id, placed at the front, and marks migration done. Scanner pages in the list are
     * kept after them.
     */
    private static void applyRegionDefaults(List<WatchlistPage> localWlList, WatchlistListener listener, boolean firstTime) {
        String predefined = getClientApp().getAccountId();
        log.info("applyRegionDefaults() predefined=" + predefined);
        Vector<WatchlistPage> predefinedWatchlists = TableStateManager.getPredefined(predefined);
        log.info(" predefinedWatchlists=" + predefinedWatchlists);

        localWlList.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));
        localWlList.addAll(0, predefinedWatchlists);

        for (int i = 0; i < predefinedWatchlists.size(); i++) {
            // Ids are set after insertion on the same objects, so the pages in the list carry
            // them: the first predefined page gets "10", the second "11".
            predefinedWatchlists.get(i).setDefaultId(String.valueOf((regionDefaultIdBase + i)));
        }
        log.info(String.format("applyRegionDefaults:added RegionDefaults watchlists %s", predefinedWatchlists));

        setCcpMigrateFlag(true);
        // A null listener means the first-setup path, which persists the imported flag; with a
        // listener, only a first-time call reports the SYSTEM source.
        if (listener == null) {
            PersistentSettings2 settings = UserPersistentStorage.instance();
            if (settings != null) {
                settings.setRegionDefaultsImported(true);
            }
        } else {
            if (firstTime) {
                listener.onSourceChanged(WatchlistSource.SYSTEM);
            }
        }
    }

    /**
     * Missing user storage makes this a no-op, so the flag is simply not recorded.
     */
    private static void setCcpMigrateFlag(boolean value) {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings != null) {
            settings.setCcpMigrateDone(value);
        }
    }

    /**
     * Reserved watchlist IDs are numbers from 1 to 99
     */
    public static boolean isValidPageNumber(String id) {
        boolean rv;
        if (AppLog.isNotEmpty(id)) {
            try {
                // parseInt accepts a leading sign and leading zeros: "+5" and "007" pass, "0" and
                // "100" fail the range, and "abc" fails through the exception.
                int value = Integer.parseInt(id);
                rv = value >= 1 && value <= 99;
            } catch (NumberFormatException e) {
                rv = false;
            }
        } else {
            rv = false;
        }
        return rv;
    }

    /**
     * Splits a response body into blocks on a pivot field and turns each block into a page of the
     * given type. The pivot is the ID field when the message's block has one, and SERVER_NAME
     * otherwise. Each page takes its id, hash, name and kind code from the block.
     */
    private static List<WatchlistPage> parseWatchlists(QuotePageType type, FeatureUpdateMessage respMsg) {
        String response = respMsg.getBody();
        int id = FieldKeys.ID.getKey();
        int pivot = respMsg.getBlock().hasField(id) ? id : FieldKeys.SERVER_NAME.getKey();
        List<MessageBlock> watchlists = MessageParser.parse(pivot, response);
        List<WatchlistPage> result = new ArrayList<>();
        MessageParser.parse(new int[]{FieldKeys.SERVER_NAME.getKey()}, response, false);
        for (MessageBlock block : watchlists) {
            String blockId = block.getString(id);
            String hash = block.getString(FieldKeys.HASH.getKey());
            String name = block.getString(FieldKeys.SERVER_NAME.getKey());
            long typeCode = block.getLong(FieldKeys.TYPE_CODE.getKey());
            String params = block.getString(FieldKeys.PARAMS.getKey());

            QuotePage page = new QuotePage(type, name, false, false, blockId, hash, WatchlistRequest.typeFromCode(typeCode));

            // Scanner parameters are stored unparsed as the page's source; watchlist parameters
            // are read as JSON whose "I" array holds one row per element.
            if (AppLog.isNotEmpty(params)) {
                if (type == QuotePageType.SCANNER) {
                    page.setSource(params);
                } else {
                    try {
                        JSONArray items = new JSONObject(params).optJSONArray("I");
                        // optJSONArray gives null when "I" is missing, and the null check ends the
                        // loop at once.
                        for (int i = 0; items != null && i < items.length(); i++) {
                            page.addRow(SearchResultItem.fromJson(items.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is logged and the page is still returned, with the rows
                        // added before the failure.
                        AppLog.logException(e);
                    }
                }
            }
            result.add(new WatchlistPage(page));
        }
        return result;
    }

    private static boolean verboseLogging = true;
    /**
     * Held between processCcpWlResponseInit and finishS3WatchlistsImport; null there makes
     * finishS3WatchlistsImport fall back to region defaults. resetState does not clear it.
     */
    private static List<WatchlistPage> s3ImportedWatchlists;

    /**
     * Ends a session's sync state: the active listener is dropped, each session listener gets
     * onFinished and is removed, and all flags and skipped ids are cleared. The next
     * getWatchlistFromCcpCloud and updateScannersInCcp calls then send their requests again.
     */
    public static void resetState() {
        activeListener = null;
        for (WatchlistListener listener : syncListeners) {
            listener.onFinished();
        }
        syncListeners.clear();
        initialSetup.set(false);
        cloudSyncPending.set(false);
        ccpStorageSynced.set(false);
        scannersUpdateInProgress.set(false);
        pendingWatchlistIds.clear();
    }


    /**
     * Clears the three import markers; the migrate-done flag is left as it is.
     */
    public static void clearMigrationFlags() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings != null) {
            settings.setRegionDefaultsImported(false);
            settings.setReservedIdImported(false);
            settings.setImportedFromS3(false);
        }
    }

    /**
     * Requests snapshots of the given pages one at a time. onDone runs at once on the calling
     * thread when cloud watchlists are off or the list is empty; otherwise it runs on the worker
     * thread after the last page.
     */
    public static void runSaveQueue(List<? extends WatchlistItem> watchlists, Runnable onDone) {
        if (!Control.getInstance().getReadOnlyState().isAllowCcpWatchlist() || AppLog.isEmpty(watchlists)) {
            onDone.run();
            return;
        }
        // The queue starts itself in its constructor and keeps itself alive as the listener of its
        // own requests, so no reference is kept here.
        new WatchlistSaveQueue(watchlists, onDone);
    }

    /**
     * Passed to onSourceChanged; applyRegionDefaults reports SYSTEM.
     */
    public enum WatchlistSource {
        USER,
        SYSTEM
    }

    /**
     * Chooses between the two branches of doActionInLocalStorage; any other value would be logged
     * there and return null.
     */
    private enum LocalWatchlistAction {
        REMOVE,
        RENAME
    }

    /**
     * Searches TableStateManager's pages, not the stored list. A page with an id matches on that
     * id; a page without one matches when its name equals the given string, so a page with an
     * empty id named "X" matches "X".
     */
    public static List<WatchlistPage> findWatchlistsById(final String id) {
        return ViewUtils.filter(TableStateManager.getInstance().getPages(), new RowPredicate() {
            @Override
            public boolean accept(Object row) {
                return matchesId((WatchlistPage) row);
            }

            public boolean matchesId(WatchlistPage watchlist) {
                String watchlistId = watchlist.getId();
                return AppLog.isNotEmpty(watchlistId) ? StringUtils.isEqual(watchlistId, id) : StringUtils.isEqual(watchlist.getName(), id);
            }
        });
    }

    /**
     * Wraps a target listener for the session sync. Loads and errors are moved to the UI thread
     * before reaching the target, while onWatchlistAction is forwarded on the calling thread. All
     * three first set cloudSyncPending for initial-setup actions. onStarted, the scanner callbacks
     * and onFinished fall to the no-op base and do not reach the target.
     */
    public static WatchlistListener createWatchlistSyncTask(final WatchlistListener target) {
        log.info("createWatchlistSyncTask()");
        return new NoOpWatchlistListener() {
            @Override
            public void onWatchlistLoaded(final WatchlistAction action, final List<WatchlistPage> pages) {
                log.info(String.format("onWatchlistUpdate: action=%s, data:%s", action, pages));
                ViewUtils.runOnUiThread(() -> notifyLoaded(action, target, pages));
            }

            private void notifyLoaded(WatchlistAction action, WatchlistListener listener, List<WatchlistPage> pages) {
                updateCloudSyncState(action);
                listener.onWatchlistLoaded(action, pages);
            }

            @Override
            public void onWatchlistError(final WatchlistAction action, final String error) {
                AppLog.logWarn("IWatchlistFromCcpListener.onError: action=" + action + ", error: " + error);
                ViewUtils.runOnUiThread(() -> notifyError(action, target, error));
            }

            private void notifyError(WatchlistAction action, WatchlistListener listener, String error) {
                updateCloudSyncState(action);
                listener.onWatchlistError(action, error);
            }

            public void updateCloudSyncState(WatchlistAction action) {
                // A null action, which sendUpdate reports for unknown actions, leaves the flag
                // unchanged.
                if (action != null && action.isInitialSetup()) {
                    setCloudSyncPending(true);
                }
            }

            @Override
            public void onWatchlistAction(WatchlistAction action) {
                updateCloudSyncState(action);
                target.onWatchlistAction(action);
            }
        };
    }

    /**
     * Receiver of the sync's results; most calls come from the worker thread or network callbacks,
     * so implementations move UI work to the UI thread themselves.
     */
    public interface WatchlistListener {
        void onStarted();

        void onSourceChanged(WatchlistSource source);

        void onWatchlistLoaded(WatchlistAction action, List<WatchlistPage> pages);

        /**
         * By default a result without a change is reported as an error with a null message, so
         * implementers that only handle errors still hear of it.
         */
        default void onWatchlistAction(WatchlistAction action) {
            onWatchlistError(action, null);
        }

        void onWatchlistError(WatchlistAction action, String errorMessage);

        void onScannersLoaded(ScannerAction action, List<WatchlistPage> items);

        /**
         * By default a scanner result without a change is ignored.
         */
        default void onScannerAction(ScannerAction action) {
        }

        void onScannerError(ScannerAction action, String errorMessage);

        void onFinished();
    }

    /**
     * Listener with empty callbacks.
     */
    public static class NoOpWatchlistListener implements WatchlistListener {

        @Override
        public void onStarted() {
        }

        @Override
        public void onSourceChanged(WatchlistSource source) {

        }

        @Override
        public void onWatchlistLoaded(WatchlistAction action, List<WatchlistPage> pages) {
        }

        @Override
        public void onWatchlistError(WatchlistAction action, String errorMessage) {
        }

        @Override
        public void onScannersLoaded(ScannerAction action, List<WatchlistPage> items) {
        }

        @Override
        public void onScannerError(ScannerAction action, String errorMessage) {
        }

        @Override
        public void onFinished() {
        }
    }

    /**
     * Requests snapshots of queued pages one after another, so at most one request is open at a
     * time. Each step is posted to the worker thread. Pages with an empty id or an id in
     * pendingWatchlistIds are skipped. Because the snapshot's reply goes through
     * processCcpWlResponse, a load, a no-change result or an error each move on to the next page.
     */
    private static class WatchlistSaveQueue extends NoOpWatchlistListener {
        private final List<WatchlistItem> queue = new ArrayList<>();
        /**
         * The page whose snapshot was last requested.
         */
        private WatchlistItem currentWatchlist;
        private final Runnable onDone;

        WatchlistSaveQueue(List<? extends WatchlistItem> watchlists, Runnable onDone) {
            queue.addAll(watchlists);
            this.onDone = onDone;
            processNext();
        }

        private void processNext() {
            WorkerThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    saveNext();
                }
            });
        }

        private void saveNext() {
            if (AppLog.isEmpty(queue)) {
                // onDone runs on the worker thread once every page has been taken from the queue.
                onDone.run();
                return;
            }
            // The page leaves the queue before its request, so an error moves on to the next page
            // instead of sending this one again.
            WatchlistItem toSave = queue.remove(0);
            String id = toSave.getId();
            if (AppLog.isEmpty(id) || pendingWatchlistIds.contains(id)) {
                // Skipped pages are handled in the same call without posting again, so a run of
                // skipped pages ends in a single worker task.
                saveNext();
                return;
            }
            currentWatchlist = toSave;
            getWatchlistSnapshot(currentWatchlist, this);
        }

        @Override
        public void onWatchlistLoaded(WatchlistAction action, List<WatchlistPage> pages) {
            processNext();
        }

        @Override
        public void onWatchlistError(WatchlistAction action, String errorMessage) {
            // Goes straight on to the next page; the failed one was already taken off the queue.
            retryProcessing();
        }

        private void retryProcessing() {
            processNext();
        }
    }

    /**
     * Gathers the watchlist and scanner results of a session sync and calls onBothResults on the
     * UI thread when both are known, or when the 5000 ms timeout forces it. Loads count as
     * success; errors and no-change results count as failure. Once the completed flag is set,
     * further results no longer report.
     */
    public static abstract class AsyncWatchlistListener extends NoOpWatchlistListener {
        private AtomicBoolean winlistResult;  // false means error
        /**
         * Null until a scanner result arrives; true means the scanners loaded.
         */
        private AtomicBoolean scannerResult;
        /**
         * Stops further reports after onBothResults; resetResults clears it for the next run.
         */
        private AtomicBoolean completed = new AtomicBoolean();

        public void runAsync() {
            // Sets the completed flag in a later UI-thread task rather than at once.
            ViewUtils.runOnUiThread(() -> markCompleted());
        }

        private void markCompleted() {
            completed.set(true);
        }

        @Override
        public void onWatchlistLoaded(WatchlistAction action, List<WatchlistPage> pages) {
            postResults(true, null);
        }

        @Override
        public void onWatchlistAction(WatchlistAction action) {
            postResults(false, null);
        }

        @Override
        public void onWatchlistError(WatchlistAction action, String errorMessage) {
            postResults(false, null);
        }

        @Override
        public void onScannersLoaded(ScannerAction action, List<WatchlistPage> items) {
            postResults(null, true);
        }

        @Override
        public void onScannerError(ScannerAction action, String errorMessage) {
            postResults(null, false);
        }

        @Override
        public void onScannerAction(ScannerAction action) {
            postResults(null, false);
        }

        public void runDelayed() {
            // After 5000 ms a report is forced even when a result is still missing, unless one was
            // already made.
            AccountInfo.postDelayed(() -> onDelayedTimeout(), 5000L);
        }

        private void onDelayedTimeout() {
            tryFinish(true);
        }

        private void postResults(Boolean watchlistResult, Boolean scannerResult) {
            // Results may come from worker or network threads; they are applied on the UI thread,
            // so the two fields are written from one thread.
            ViewUtils.runOnUiThread(() -> applyResults(watchlistResult, scannerResult));
        }

        private void applyResults(Boolean watchlistResult, Boolean scannerResult) {
            if (watchlistResult != null) {
                // A new AtomicBoolean replaces the field, and a later result of the same kind
                // overwrites an earlier one.
                this.winlistResult = new AtomicBoolean(watchlistResult);
            }
            if (scannerResult != null) {
                this.scannerResult = new AtomicBoolean(scannerResult);
            }
            tryFinish(false);
        }

        private void tryFinish(boolean force) {
            if (completed.get()) {
                return;
            }
            // Reports when forced or when both results are set; a forced report passes a missing
            // result through AppLog.getValue.
            if (force || winlistResult != null && scannerResult != null) {
                runAsync();
                onBothResults(AppLog.getValue(winlistResult), AppLog.getValue(scannerResult));
            }
        }

        public abstract void onBothResults(boolean successfulWatchlist, boolean successfulScanner);

        /**
         * Asks for the cloud watchlists and scanners with this listener as the receiver of both
         * results (the watchlists' through the listener set active, its createWatchlistSyncTask wrapper);
         * what was not sent reports at once, and after 5000 ms a report is forced.
         */
        public void start() {
            getWatchlistFromCcpCloud(activeListener != null ? activeListener : this);
            // A scanner request that was not sent is recorded at once as a failed scanner result.
            if (!updateScannersInCcp(this)) {
                onScannerAction(null);
            }
            // The timeout is started after both requests, so the 5000 ms count from then on.
            runDelayed();
        }

        /**
         * Clears both results and the completed flag on the UI thread, so the listener can be
         * started again.
         */
        public void runSynced() {
            ViewUtils.runOnUiThread(() -> resetResults());
        }

        private void resetResults() {
            winlistResult = null;
            scannerResult = null;
            completed.set(false);
        }
    }
}
