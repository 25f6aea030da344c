/*
 * Keeps a quote screen's market data subscribed, and keeps its page in step with cloud watchlists
 * and scanners. subscribeRows walks the rows and subscribes visible ones through the pager and
 * hidden ones through the pager's account target, gathering the records whose state changed into
 * one snapshot request. onDataStart first asks WatchlistManager for a cloud sync; subscribe then
 * runs at once, or later from the sync listener's onBothResults. The shown page is tied to a cloud
 * watchlist subscription whose request runs on the worker thread, and its answers come back
 * through a listener that moves the work onto the UI thread. Scanner pages get a
 * ScannerSubscription that is paused and resumed with the fragment, and the shared m_loadPending
 * flag lets only one caller claim a deferred page refresh.
 */
package atws.activity.quotes;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import utils.AppLog;
import common.FeatureSetting;
import utils.ItemList;

import atws.activity.base.ActivityListener;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.ActivityModelHandler;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.activity.watchlist.WatchlistRow;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.activity.watchlist.WatchlistState;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.app.AccountInfo;
import atws.shared.app.WorkerThread;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.WatchlistPage;
import atws.shared.ui.table.RowPredicate;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistManager;

import app.control.Control;
import app.control.OrderRecord;
import control.PageInfo;

import search.result.SearchResultItem;

import ccp.WatchlistRequest.WatchlistAction;
import atws.shared.persistent.WatchlistPage;
import ccp.ScannerAction;

import model.ActivityModel;

import scanner.ScannerSaveRequest;

import ui.state.ViewState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Market data subscription controller for Quote View. 
 */
public class QuotesSubscription extends DelegatingActivityController<QuotesActivity, ActivityModel, ViewState> implements WatchlistState {
	/**
	 * Null until setRows is called, which is what isLoaded reports; subscribeRows, onDataStop and
	 * the row add and remove methods use it without a null check, so they need it set first.
	 */
	private List<WatchlistRow> m_rows; // all combo chain rows of one market data
										// subscription controller
	private final List<WatchlistRow> m_subscribedVisibleRows = new ArrayList<WatchlistRow>(); // visible
																							// rows
																							// with
																							// subscribed
																							// market
																							// data
	private final List<WatchlistRow> m_subscribedInvisibleRows = new ArrayList<WatchlistRow>(); // invisible
																							// rows
																							// with
																							// subscribed
																							// market
																							// data
	private QuotesPageTracker m_model;
	/**
	 * Set through setAdapter; onListenerAdded and onListenerRemoved call attach on it without a
	 * null check, and insertRow attaches each new row to it.
	 */
	private RowListener m_adapter;
	/**
	 * Visible rows subscribe through the pager itself and hidden rows through its
	 * getSubscriptionTarget; onListenerRemoved resets it without a null check.
	 */
	private QuotesPager m_pager;
	/**
	 * The fragment given to onListenerAdded, cleared in onListenerRemoved; the listener callbacks
	 * and the progress methods check it for null because they can run after the fragment is gone.
	 */
	private QuotesView m_quotesView;
	private boolean m_active;
	/**
	 * The cloud watchlist page whose subscription is live; it is swapped together with
	 * m_subscriptionId under this object's lock, and subscribeWatchlist compares against it to
	 * tell whether its request is still current.
	 */
	private WatchlistPage m_currentWatchlist;
	/**
	 * Id returned by getAndSubscribeWatchlist; releaseSubscription sends it as a raw message and
	 * then clears it.
	 */
	private String m_subscriptionId;
	/**
	 * Marks a deferred page refresh: compareAndSet(false, true) lets only the first of several
	 * callers act on it, and flushPendingLoad turns it back to false and refreshes once.
	 */
	private final AtomicBoolean m_loadPending = new AtomicBoolean();
	/**
	 * Read and written as the editable flag of WatchlistState; the methods here set it true after
	 * they change a page's rows or name.
	 */
	private boolean m_refreshing;
	private boolean m_needsReload;
	private boolean m_autoSubscribe;
	/** The shown page's symbols when its cloud list was asked for. */
	private String[] m_symbolsAtGet;
	private boolean m_scrolledToAddedItem;
	
	/**
	 * Hands out the same listener this controller passes to WatchlistManager for its watchlist and
	 * scanner requests.
	 */
	@Override
	public WatchlistManager.WatchlistListener getFilter() {
		return m_watchlistListener;
	}

	/** when true, unsubscribing keeps market data instead of releasing it **/
	private boolean m_stopped;
	/**
	 * Created in subscribe for a scanner page and kept while that page id stays the same; paused
	 * when the fragment pauses or an activity attaches, and started again when the listener is
	 * removed.
	 */
	private ScannerSubscription m_scannerSubscription;

	/**
	 * The deferred half of onDataStart: when either sync was sent, the pages are reloaded without
	 * a default page and the activity refreshes, and subscribe runs in every case.
	 */
	private final WatchlistManager.AsyncWatchlistListener m_subscriptionListener = new WatchlistManager.AsyncWatchlistListener() {
		@Override public void onBothResults(final boolean isCcpSyncing, final boolean isWatchlistSyncing) {
			if (isCcpSyncing || isWatchlistSyncing) {
				reloadPages(false);
				final QuotesActivity activity = (QuotesActivity) getActivity();
				if (activity != null) {
					activity.refreshIfNeeded();
				}
			}
			subscribe();
		}
	};
	/**
	 * Receives WatchlistManager results; most handlers move their work onto the UI thread, because
	 * they touch the pager, the view and the page tracker.
	 */
	private final WatchlistManager.WatchlistListener m_watchlistListener = new WatchlistManager.WatchlistListener() {

		// Finds the current watchlist in the answer using WatchlistPage equality; on a match the
		// page takes the persisted data, and the name falls back to the id when the name is blank.
		@Override public void onScannersLoaded(final ScannerAction requestType, final List<WatchlistPage> data) {
			ViewUtils.runOnUiThread(new Runnable() {
				@Override public void run() {
					final int pageIndex = data.indexOf(m_currentWatchlist);
					if (AppLog.isDebugEnabled()) {
						AppLog.debug(String.format("QuotesSubscription.onScannersUpdate:%s/data=%s/page index=%s", requestType,
																								   data, pageIndex));
					}
					if (pageIndex >= 0) {
						final WatchlistPage fetchPage = data.get(pageIndex);
						final QuotePage quotesPage = getSorter().getCurrentPage();
						quotesPage.applyPersisted(fetchPage);
						final String watchlistId = fetchPage.getId();
						if (AppLog.isNotBlank(watchlistId)) {
							quotesPage.setName(AppLog.isNotBlank(fetchPage.getName()) ? fetchPage.getName() : watchlistId);
						}

						if(m_scannerSubscription != null) {
							m_scannerSubscription.refresh();
						}
					}
					else if (m_loadPending.compareAndSet(false, true)) {
						refreshQuotes();
					}
				}
			});
		}

		// Shows the error on the first fragment of the host's fragment manager; with no host or no
		// fragments, nothing is shown.
		@Override public void onScannerError(final ScannerAction requestType, final String data) {
			final QuotesActivity host = (QuotesActivity) getActivity();
			final List<Fragment> fragments = host != null ? host.getSupportFragmentManager().getFragments() : null;
			final Fragment quotesFragment = AppLog.isEmpty(fragments) ? null : fragments.get(0);
			if (quotesFragment != null) {
				ViewUtils.showMessage(host, quotesFragment.getView(), ResourceStrings.getString(R.string.SCANNER_SYSTEM_ERROR), false);
			}
		}

		// For subscribe actions the cloud sync is marked pending before the update is handled,
		// because subscribeForCurrentWatchlist returns early unless that flag is set.
		@Override
		public void onWatchlistLoaded(final WatchlistAction req, final List<WatchlistPage> data) {
			AppLog.debug(String.format("QuotesSubscription.onWatchlistUpdate: action=%s, data:%s", req, data));
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgress();
					final boolean subscribe = req.isSubscribe();
					if (subscribe) {
						WatchlistManager.setCloudSyncPending(true);
					}
					handleWatchlistUpdate(req, data);
					if (subscribe) {
						subscribeForCurrentWatchlist();
					}
				}
			});
		}

		// The pages are reloaded without adding a default page before the library opens for the
		// new source.
		@Override
		public void onSourceChanged(final WatchlistManager.WatchlistSource watchlistSource) {
			ViewUtils.runOnUiThread(new Runnable() {
				@Override public void run() {
					reloadPages(false);
					if (m_quotesView != null) {
						m_quotesView.openWatchlistLibrary(watchlistSource);
					}
				}
			});
		}

		public void onSyncProgress() {
			showProgress();
		}

		@Override
		public void onStarted() {
			onSyncProgress();
		}

		@Override
		public void onFinished() {
			hideProgress();
		}

		// A request that isSubscribe reports takes the retry branch even when it is
		// GET_AND_SUBSCRIBE. For a failed get, the row counts are compared: with 5 cached rows and
		// 4 shown, only the rows are refreshed; with equal counts, the whole page is refreshed;
		// either way a load is flagged as pending.
		@Override
		public void onWatchlistError(final WatchlistAction req, final String msg) {
			hideProgress();
			if (req != null && (req.isSubscribe() || req == WatchlistAction.GET_AND_SUBSCRIBE)) {
				ViewUtils.runOnUiThread(new Runnable() {
					public void run() {
						if (req.isSubscribe()) {
							WatchlistManager.setCloudSyncPending(true);
							subscribeForCurrentWatchlist();
						}
						else if (req == WatchlistAction.GET_AND_SUBSCRIBE) {
							final WatchlistPage page = m_currentWatchlist;
							final QuotePage currentPage = m_model.getCurrentPage();
							final List<SearchResultItem> cachedItems = page != null ? page.getRows() : null;
							final ItemList<SearchResultItem> currentItems = currentPage != null ? currentPage.getRows() : null;
							if (cachedItems != null && currentItems != null &&
							    cachedItems.size() != currentItems.size()) {
								final QuotesPageView view = m_pager != null ? m_pager.getPageView() : null;
								if (view != null) {
									view.refreshRows();
								}
							}
							else {
								refreshQuotes();
							}
							m_loadPending.set(true);
						}
					}
				});
			}
			// The error is logged only when a message came with it.
			if (AppLog.isNotBlank(msg)) {
				AppLog.error("QuotesSubscription.IWatchlistFromCcpListener failed" + msg);
			}
		}
	};

	/**
	 * Static, so shared by all instances; read in subscribeRows.
	 */
	public static boolean autoUnsubscribe;

	/**
	 * getPresenter casts the handler back to this ActivityModelHandler type.
	 */
	@Override
	protected ActivityLifecycleHandler<QuotesActivity, ActivityModel, ViewState> createHandler() {
		return new ActivityModelHandler<>(this);
	}

	/**
	 * Routed through attachActivity so that attaching an activity also pauses the scanner.
	 */
	@Override protected void onAttachActivity(Activity activity) {
		attachActivity((QuotesActivity)activity);
	}

	/**
	 * Called once, from the constructor.
	 */
	protected QuotesPageTracker createModel() {
		// a new quotes screen shows the pages as stored now (the scanner library adds to them while none is open)
		TableStateManager.getInstance().reload();
		return new QuotesPageTracker();
	}

	/**
	 * The registration matters because isQuotesPageActive tests this instance against
	 * SubscriptionKeys.getQuotesSubscription(); subscribe registers it again.
	 */
	public QuotesSubscription(BaseSubscription.SubscriptionKey key) {
		super(key);
		m_model = createModel();
		SubscriptionKeys.register(this);
	}

	/**
	 * Returns the page tracker that holds the current page; every lookup of the current page in
	 * this class goes through it.
	 */
	public QuotesPageTracker getSorter() {
		return m_model;
	}

	/**
	 * @return row adapter
	 */
	public RowListener getRowAdapter() {
		return m_adapter;
	}

	public QuotesPager getPager() {
		return m_pager;
	}

	public List<WatchlistRow> getRows() {
		return m_rows;
	}

	public boolean isActive() {
		return m_active;
	}

	public ActivityModelHandler getPresenter() {
		return (ActivityModelHandler)getHandler();
	}

	/**
	 * Returns the flag that setEditable writes, not a separate edit state.
	 */
	public boolean isEditable() {
		return m_refreshing;
	}

	public boolean isNeedsReload() {
		return m_needsReload;
	}

	public boolean isAutoSubscribe() {
		return m_autoSubscribe;
	}

	public boolean isScrolledToAddedItem() {
		return m_scrolledToAddedItem;
	}

	public void setScrolledToAddedItem(boolean scrolled) {
		m_scrolledToAddedItem = scrolled;
	}

	/**
	 * The compare-and-set makes a flagged refresh run once, even if several callers flush.
	 */
	void flushPendingLoad() {
		if (m_loadPending.compareAndSet(true, false)) {
			refreshQuotes();
		}
	}

	/**
	 * True whenever the read-only state disallows CCP watchlists; otherwise it reports the
	 * pending-load flag.
	 */
	boolean isPendingLoad() {
		return !Control.getInstance().getReadOnlyState().isAllowCcpWatchlist() || m_loadPending.get();
	}

	/**
	 * True whenever CCP watchlists are disallowed; otherwise it follows the global
	 * cloud-sync-pending flag.
	 */
	boolean isSubscriptionAllowed() {
		return !Control.getInstance().getReadOnlyState().isAllowCcpWatchlist() ||
					 WatchlistManager.getCloudSyncPending();
	}

	public void setPager(QuotesPager pager) {
		m_pager = pager;
	}

	public void setAdapter(RowListener arg) {
		m_adapter = arg;
	}

	public void setActive(boolean active) {
		m_active = active;
	}

	public void setNeedsReload(boolean arg) {
		m_needsReload = arg;
	}

	public void setAutoSubscribe(boolean arg) {
		m_autoSubscribe = arg;
	}

	/**
	 * Makes the next onDataStop skip releaseRecords; onDataStop clears the flag again.
	 */
	void markStopped() {
		m_stopped = true;
	}

	void clearStopped() {
		m_stopped = false;
	}

	@Override
	public void setEditable(boolean editable) {
		m_refreshing = editable;
	}

	/**
	 * The listener must be a BaseQuotesFragment. The pager takes the fragment's adapter only when
	 * it has no page view yet, and the watchlist subscription is attempted before the base class
	 * sees the listener.
	 */
	@Override
	protected void onListenerAdded(ActivityListener listener) {
		BaseQuotesFragment fragment = (BaseQuotesFragment) listener;
		m_quotesView = fragment;
		m_adapter.attach(fragment);
		if (m_pager != null && m_pager.getPageView() == null) {
			m_pager.setAdapter(fragment.getCurrentAdapter());
		}
		subscribeForCurrentWatchlist();
		super.onListenerAdded(fragment);
	}

	/**
	 * Releases the cloud page and its subscription id before the adapter and pager are detached,
	 * then starts the scanner again.
	 */
	@Override
	protected void onListenerRemoved(final ActivityListener listener) {
		if (m_currentWatchlist != null) {
			WatchlistManager.releasePage(m_currentWatchlist);
			m_currentWatchlist = null;
		}
		releaseSubscription();
		m_adapter.attach((BaseQuotesFragment) null);
		m_pager.reset();
		m_pager.setPageView(null);
		m_quotesView = null;
		resumeScanner();
		super.onListenerRemoved(listener);
	}

	@Override
	protected boolean isAutoStartAllowed() {
		return false;
	}
	
	/**
	 * Synchronized so that the id is read and cleared as one step with the page swap in
	 * subscribeForCurrentWatchlist and the id store in subscribeWatchlist.
	 */
	private synchronized void releaseSubscription() {
		Control.getInstance().sendRawMessage(m_subscriptionId);
		m_subscriptionId = null;
	}

	/**
	 * Whether a CCP sync was sent now picks the path (the cloud sync flag stays as the session's
	 * sync left it). While a CCP sync or an async request is pending, the listener runs later and
	 * its onBothResults calls subscribe(); otherwise subscription happens now.
	 */
	@Override
	protected void onDataStart() {
		// getWatchlistFromCcpCloud reports whether a sync was sent; because || short-circuits, the
		// scanners are asked for only when no watchlist sync was sent.
		final boolean subscribing = WatchlistManager.getWatchlistFromCcpCloud(m_subscriptionListener);
		if (subscribing || WatchlistManager.updateScannersInCcp(m_subscriptionListener)) {
			m_subscriptionListener.runDelayed();
		}
		else {
			// No sync is outstanding, so the listener is run asynchronously and the rows are
			// subscribed now.
			m_subscriptionListener.runAsync();
			subscribe();
		}
	}

	/**
	 * Subscribes the rows, re-registers this controller, starts the base data flow, ties the page
	 * to its cloud watchlist when this controller is active, and finally sets up the scanner for
	 * scanner pages.
	 */
	protected void subscribe() {
		final QuotePage page = getSorter().getCurrentPage();
		WatchlistRow.log(String.format("QtSubscr.subscribe:sz=%s (curr=%s, currSize=%s)",
				getRows().size(), page, page != null ? page.getRows().size() : 0));
		
		subscribeRows();
		SubscriptionKeys.register(this);
		super.onDataStart();
		if (isQuotesPageActive()) {
			subscribeForCurrentWatchlist();
		}

		// A scanner whose page id matches the current page is only refreshed. Otherwise the old
		// scanner is paused, a new one is made, and the pending flag is cleared so the next
		// scanner answer can claim a refresh; non-scanner pages just pause the scanner.
		if(page.isScanner()) {
			if (m_scannerSubscription != null &&
					AppLog.equal(m_scannerSubscription.getPageId(), page.getPageId())) {
				m_scannerSubscription.refresh();
			} else {
				pauseScanner();
				m_scannerSubscription = new ScannerSubscription(this);
				m_loadPending.set(false);
				refreshQuotes();
			}
		} else {
			pauseScanner();
		}

		AppLog.log("QuotesSubscription  subscribed quotes", true);
		WatchlistRow.log(String.format("QtSubscr.subscribe END:sz=%s (curr=%s, currSize=%s)",
				getRows().size(), page, page != null ? page.getRows().size() : 0));
	}

	private void pauseScanner() {
		if (m_scannerSubscription != null) {
			m_scannerSubscription.stop();
		}
	}

	private void resumeScanner() {
		if (m_scannerSubscription != null) {
			m_scannerSubscription.start();
		}
	}

	/**
	 * Identity test: only the instance SubscriptionKeys currently returns counts as active.
	 */
	private boolean isQuotesPageActive() {
		return SubscriptionKeys.getQuotesSubscription() == this;
	}

	@Override
	protected void onFragmentPaused(ActivityListener listener) {
		super.onFragmentPaused(listener);
		pauseScanner();
	}

	/**
	 * Calls the base onAttachActivity directly; calling this class's override would loop back
	 * here.
	 */
	protected void attachActivity(QuotesActivity currentActivity) {
		super.onAttachActivity(currentActivity);
		pauseScanner();
	}

	/**
	 * The three checks each combine being the active controller with one WatchlistManager import
	 * or sync state.
	 */
	public boolean canSubscribeScanner() {
		return isQuotesPageActive() && WatchlistManager.isWatchlistSyncedFromCcp();
	}
	
	public boolean canSubscribeWatchlist() {
		return isQuotesPageActive() && WatchlistManager.isReservedIdWatchlistsImported();
	}
	
	public boolean canSubscribeAccount() {
		return isQuotesPageActive() && WatchlistManager.isRegionDefaultWatchlistsImported();
	}

	/**
	 * Diffs the rows against the previous visible and hidden sets. Null rows, rows without a
	 * record and rows whose visibility is still unknown are skipped and join neither new set in
	 * this pass. Each transition adds the records whose subscription changed, in either direction,
	 * to one list that submitRecords sends.
	 */
	void subscribeRows() {
		final List<OrderRecord> recordsToSubscribe = new ArrayList<OrderRecord>();
		final List<WatchlistRow> prevSubscribedVisibleRows = new ArrayList<WatchlistRow>(m_subscribedVisibleRows);
		final List<WatchlistRow> prevSubscribedInvisibleRows = new ArrayList<WatchlistRow>(m_subscribedInvisibleRows);
		m_subscribedVisibleRows.clear();
		m_subscribedInvisibleRows.clear();
		final List<WatchlistRow> newVisibleRows = new ArrayList<WatchlistRow>();
		final List<WatchlistRow> newInvisibleRows = new ArrayList<WatchlistRow>();
		// Works on a copy, so the walk sees a fixed list of rows.
		final List<WatchlistRow> rows = new ArrayList<WatchlistRow>(m_rows);
		final int n = rows.size();
		// Full debug output only when both debug logging switches are on; otherwise a compact line
		// goes to the row log.
		final boolean debugMode = AppLog.isDebugEnabled() && FeatureSetting.isDebugLogging();
		if (debugMode) {
			AppLog.debug("subscribeRows() ----- allRows.num=" + n + "; subscribedVisibleRows.num=" + prevSubscribedVisibleRows.size() + "; subscribedInvisibleRows.num=" + prevSubscribedInvisibleRows.size());
		}
		else {
			WatchlistRow.log("QtSubscr.subscribeRows() IN: allRows.num=" + n + "; subscribedVisibleRows.num=" + prevSubscribedVisibleRows.size() + "; subscribedInvisibleRows.num=" + prevSubscribedInvisibleRows.size());
		}
		// unsubscribe invisible/subscribe visible rows/
		for (int i = 0; i < n; ++i) {
			final WatchlistRow comboChain = rows.get(i);
			if (comboChain == null) {
				WatchlistRow.log("QtSubscr.subscribeRows() row[" + i + "] not subscribed - null");
				continue;
			}
			if (comboChain.getRecord() == null) {
				WatchlistRow.log("QtSubscr.subscribeRows() row[" + i + "] not subscribed - fake rows");
				continue;
			}
			
			// The Boolean has three states: null means the view has not yet reported whether the
			// row is shown.
			final Boolean curVisibility = comboChain.isVisible();
			if (curVisibility == null) {
				WatchlistRow.log("QtSubscr.subscribeRows() row[" + i + "] not subscribed - row visibility state not yet known");
				continue;
			}
			// indexOf matches by equality, so a row made anew for the same instrument counts as
			// previously visible; earlierCopy keeps the stored object so that identity can be
			// compared below.
			final int visibleIndex = prevSubscribedVisibleRows.indexOf(comboChain);
			final boolean wasVisible = visibleIndex >= 0;
			final WatchlistRow earlierCopy = wasVisible ? prevSubscribedVisibleRows.remove(visibleIndex) : null;
			final boolean wasInvisible = prevSubscribedInvisibleRows.remove(comboChain);
			// Becoming visible from hidden: row A subscribes to the pager and drops its account
			// subscription, and both its main and its paired record go into the request.
			if (curVisibility.booleanValue()) { //gets visible
				if (!wasVisible) {
					comboChain.subscribe(m_pager, true);
					final OrderRecord mainRecord = comboChain.getOrderRecord();
					recordsToSubscribe.add(mainRecord);
					newVisibleRows.add(comboChain);
					if (wasInvisible) {
						comboChain.unsubscribeAccount(m_pager.getSubscriptionTarget(), true);
						recordsToSubscribe.add(mainRecord.getPairedRecord());
					}
				} else if (earlierCopy != comboChain) {
					// the row was made anew for the same instrument: it listens in its copy's place
					comboChain.subscribe(m_pager, true);
				}
				m_subscribedVisibleRows.add(comboChain);
			}
			else { // row gets invisible
				// Becoming hidden from visible: the paired record is added, then the main record.
				// When autoUnsubscribe is set, the main record is also marked as unsubscribed.
				if (!wasInvisible) {
					comboChain.subscribeAccount(m_pager.getSubscriptionTarget(), true);
					final OrderRecord mainRecord = comboChain.getOrderRecord();
					recordsToSubscribe.add(mainRecord.getPairedRecord());
					newInvisibleRows.add(comboChain);
					if (wasVisible) {
						comboChain.unsubscribe(m_pager, true);
						recordsToSubscribe.add(mainRecord);
						if (autoUnsubscribe) {
						    mainRecord.setSubscribed(false);
						}
					}
				}
				m_subscribedInvisibleRows.add(comboChain);
			}
		}
		if (debugMode) {
			final int numSubscribedVisible = prevSubscribedVisibleRows.size();
            final int numSubscribedInvisible = prevSubscribedInvisibleRows.size();
            AppLog.debug(" subscribedVisibleRows.num=" + numSubscribedVisible + "; subscribedInvisibleRows.num=" + numSubscribedInvisible);
            if (numSubscribedVisible > 0) {
            	AppLog.debug("  subscribedVisibleRows=" + prevSubscribedVisibleRows);
            }
            if (numSubscribedInvisible > 0) {
            	AppLog.debug("  subscribedInvisibleRows=" + prevSubscribedInvisibleRows);
            }
		}
		else {
			WatchlistRow.log("QtSubscr.subscribeRows() OUT: allRows.num=" + rows.size() + "; subscribedVisibleRows.num=" + prevSubscribedVisibleRows.size() + "; subscribedInvisibleRows.num=" + prevSubscribedInvisibleRows.size());
		}
		// unsubscribe previously visible rows that are no longer present
		collectRecords(recordsToSubscribe, prevSubscribedVisibleRows);
		// unsubscribe previously invisible rows that are no longer present
		collectRecords(recordsToSubscribe, prevSubscribedInvisibleRows);
		final int numNewVisibleRows = newVisibleRows.size();
		final int numNewInvisibleRows = newInvisibleRows.size();
		final int numRecordsToSubscribe = recordsToSubscribe.size();
		if (debugMode) {
			AppLog.debug("  newVisibleRows.num=" + numNewVisibleRows + "; newInvisibleRows.num=" + numNewInvisibleRows + "; recordsToSubscribe.num=" + numRecordsToSubscribe);
			if (numNewVisibleRows > 0) {
				AppLog.debug("  newVisibleRows=" + newVisibleRows);
			}
			if (numNewInvisibleRows > 0) {
				AppLog.debug("  newInvisibleRows=" + newInvisibleRows);
			}
			if (numRecordsToSubscribe > 0) {
				AppLog.debug("   records[num=" + numRecordsToSubscribe + "]=" + recordsToSubscribe);
			}
		}
		else {
			WatchlistRow.log("QtSubscr.subscribeRows() newVisibleRows.num=" + numNewVisibleRows + "; newInvisibleRows.num=" + numNewInvisibleRows + "; recordsToSubscribe.num=" + numRecordsToSubscribe);
		}
		submitRecords(recordsToSubscribe);
		WatchlistRow.log("QtSubscr.subscribeRows() END sz=" + rows.size());
	}

	/**
	 * An empty list sends no request.
	 */
	protected void submitRecords(final List<OrderRecord> recordsToSubscribe) {
		if (!recordsToSubscribe.isEmpty()) {
			Control.getInstance().requestSnapshots(recordsToSubscribe); // subscribe
		}
	}

	/**
	 * Adds the record that unsubscribeRow returns for each row, skipping rows that give none.
	 */
	private void collectRecords(final List<OrderRecord> result, final List<WatchlistRow> rows) {
		for (WatchlistRow row : rows) {
			final OrderRecord record = unsubscribeRow(row);
			if (record != null) {
				result.add(record);
			}
		}
	}

	/**
	 * The base stop runs first, then each row drops its subscriptions. Market data is released
	 * unless markStopped or reset set the flag, or there are no rows; the flag is then cleared, so
	 * it covers a single stop.
	 */
	@Override
	protected void onDataStop() {
		if (AppLog.isDebugEnabled()) {
			AppLog.debug("QuotesSubscription.unsubscribe() subscribedVisible " + m_subscribedVisibleRows.size() + "; subscribedInvisible " + m_subscribedInvisibleRows.size());
		}
		super.onDataStop();
		for (WatchlistRow row : m_rows) {
			unsubscribeRow(row);
		}
		if (!m_stopped && !m_rows.isEmpty()) {
			releaseRecords();
		}
		m_stopped = false;
		m_subscriptionListener.runSynced();
		m_currentWatchlist = null;
		AppLog.log("QuotesSubscription unsubscribed quotes", true);
 	}

	/**
	 * Returns the main record for a row that was visible and the paired record for a row that was
	 * hidden; if the row is in both sets the paired record wins, and a row in neither set gives
	 * null.
	 */
	private OrderRecord unsubscribeRow(final WatchlistRow row) {
		OrderRecord record = null;
		if (m_subscribedVisibleRows.remove(row)) {
			row.unsubscribe(m_pager, true);
			record = row.getOrderRecord();
		}
		if (m_subscribedInvisibleRows.remove(row)) {
			row.unsubscribeAccount(m_pager.getSubscriptionTarget(), true);
			record = row.getOrderRecord() != null ? row.getOrderRecord().getPairedRecord() : null;
		}
		return record;
	}

	/**
	 * Unsubscribes all rows without releasing market data and subscribes them again.
	 */
	public void reset() {
		// Must be set before onDataStop, which reads and then clears it; set later, the rows'
		// market data would be released.
		m_stopped = true;
		onDataStop();
		// The scanner is paused between stop and start, so subscribe either refreshes the scanner
		// for the same page or replaces it.
		pauseScanner();
		onDataStart();
	}

	/**
	 * Whether the rows of the current page have arrived; the fragment's loading sign runs until then.
	 */
	public boolean isLoaded() {
		return m_rows != null;
	}

	/**
	 * Selects the activity model of the first loaded row. Re-setting the previous selection first
	 * re-notifies it; when no row is loaded, or the model is unchanged, the previous selection
	 * stays.
	 */
	public void setRows(final List<WatchlistRow> rows) {
		m_rows = rows;
		WatchlistRow firstRow = null;
		for (final WatchlistRow row : m_rows) {
			if (row.isLoaded()) {
				firstRow = row;
				break;
			}
		}
		final ActivityModelHandler presenter = getPresenter();
		final Object previous = presenter.getSelected();
		if (firstRow == null) {
			presenter.setSelected(previous, true);
		}
		else {
			final ActivityModel nextSelectionDetails = firstRow.getActivityModel();
			if (!AppLog.equal(previous, nextSelectionDetails)) {
				presenter.setSelected(previous, true);
				presenter.setSelected(nextSelectionDetails, true);
			}
		}
	}

	/**
	 * The item is tracked on the page before its row is built and added.
	 */
	public void addScannerRow(final QuotePage page, SearchResultItem coreResultItem, boolean subscribe) {
		QuotesPageTracker.track(page, coreResultItem);
		WatchlistRow comboChain = new WatchlistRow(coreResultItem);
		addRow(comboChain, subscribe);
	}

	public void addRow(WatchlistRow row) {
		addRow(row, false);
	}

	/**
	 * Inserts before the last row: with 3 rows the index is 2, so the old last row moves to index
	 * 3; an empty list uses index 0.
	 */
	public void addRow(WatchlistRow row, boolean subscribe) {
		int index = getRows().size();
		index = index > 0 ? index - 1 : 0;
		insertRow(row, subscribe, index);
	}

	/**
	 * An index from 0 to the size inserts in place; any other index appends and logs an error. The
	 * pager is attached only while the controller is subscribed, and the tracker is notified last.
	 */
	protected void insertRow(WatchlistRow row, boolean subscribe, int index) {
		int rowsSize = m_rows.size();
		if (index <= rowsSize && index >= 0) {
			m_rows.add(index, row);
		} else {
			m_rows.add(row);
			AppLog.error(String.format("QuotesSubscription: error during added row's index=%s calculation, list size=%s",
					index, m_rows.size()));
		}
		row.attach(m_adapter);
		if (isSubscribed()) {
			row.attachPager(m_pager, subscribe);
		}
		m_model.notifyChanged();
	}

	/**
	 * The page stops tracking the record before the row is removed.
	 */
	public void removeScannerRow(QuotePage page, WatchlistRow comboChain, boolean unsubscribe) {
		QuotesPageTracker.untrack(page, comboChain.getRecord());
		removeRow(comboChain, unsubscribe);
	}

	/**
	 * Removes the row, drops its subscription bookkeeping and any selection pointing at it; unlike
	 * removeRows, no snapshot request is sent.
	 */
	public void removeRow(WatchlistRow row, boolean unsubscribe) {
		m_rows.remove(row);
		unsubscribeRow(row);
		clearRowSelection(row);
		m_model.notifyChanged();
	}

	/**
	 * The pending flag is claimed on the caller's thread, even for non-scanner pages. The diff
	 * runs on the worker thread and the page edits run on the UI thread. Example: page rows {A, B}
	 * with income {B, C} removes A and adds C; with a refresh requested, it removes A and B and
	 * adds B and C.
	 */
	void syncScannerRows(List<ActivityModel> incomeItems) {
		final QuotePage page = getSorter().getCurrentPage();
		final boolean runPostponedRequest = m_loadPending.compareAndSet(false, true);
		if (!page.isScanner()) {
			AppLog.debug(String.format("QuotesSubscription.syncScannerRows: ignored sine page type=%s", page.getType()));
		} else {
			WorkerThread.getInstance().post(new Runnable() {
				@Override public void run() {
					final ItemList<SearchResultItem> items = page.getRows();
					// Rows whose key is not in incomeItems are removed. Incoming models with no
					// matching SearchResultItem on the page are added. A page whose refresh was
					// requested (its scanner edited) takes all the rows anew, in the scanner's order.
					final boolean refresh = page.isRefreshRequested();
					final List remove = ViewUtils.filter(items, new RowPredicate(){
						@SuppressWarnings("unchecked") @Override public boolean accept(final Object obj) {
							return refresh || isMissingFromIncome((SearchResultItem)obj);
						}
						boolean isMissingFromIncome(final SearchResultItem item) {
							return !incomeItems.contains(item.getModel());
						}
					});
					final List add = ViewUtils.filter(incomeItems, new RowPredicate(){
						@Override public boolean accept(final Object obj) {
							return refresh || isMissingFromPage((ActivityModel) obj);
						}
						boolean isMissingFromPage(final ActivityModel model) {
							// Matching relies on SearchResultItem equality for an item newly built
							// from the model.
							return !items.contains(new SearchResultItem(model));
						}
					});

					AppLog.log(String.format("QuotesSubscription.syncScannerRows: toRemove=%s, toAdd=%s, income=%s", remove.size(), add.size(), incomeItems), true);
					// With nothing to change, the rows are redrawn only if this call claimed the
					// pending flag.
					if (AppLog.isEmpty(add) && AppLog.isEmpty(remove)) {
						if (runPostponedRequest) {
							ViewUtils.runOnUiThread(new Runnable() {
								@Override public void run() {
									final QuotesPageView currentView = m_pager != null ? m_pager.getPageView() : null;
									if (currentView != null) {
										currentView.refreshRows();
									}
								}
							});
						}
					}
					else {
						ViewUtils.runOnUiThread(new Runnable() {
							@SuppressWarnings("unchecked") @Override public void run() {
								if(!AppLog.isEmpty(remove)) {
									page.getRows().removeAll(remove);
								}
								for (Object obj : add) {
									QuotesPageTracker.track(page, new SearchResultItem((ActivityModel) obj));
								}
								m_model.notifyChanged();

								// After the edit the page is reset; with no page view to redraw,
								// the editable flag is set instead.
								page.reset();
								final QuotesPageView currentView = m_pager != null ? m_pager.getPageView() : null;
								if (currentView != null) {
									currentView.refreshRows();
								} else {
									setEditable(true);
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Runs after a 300 ms delay. A watchlist page only logs an error. A scanner page takes the new
	 * name and parameters and is marked for refresh, so the next syncScannerRows replaces all of
	 * its rows.
	 */
	public void saveChangedScanner(final ScannerSaveRequest request) {
		AccountInfo.postDelayed(new Runnable() {
			@Override public void run() {
				final QuotePage page = getSorter().getCurrentPage();
				if (page.isWatchlist()) {
					AppLog.error("QuotesSubscription.saveChangedScanner: got saveScanner for Watchlist=" + page);
				}
				else  {
					page.setName(request.getName().toString());
					page.setSource(request.getParams());
					page.requestRefresh();
					getSorter().notifyChanged();
					if (m_scannerSubscription != null) {
						m_scannerSubscription.refresh();
					}
				}
			}
		}, 300L);
	}

	/**
	 * Each row's main record is collected and the whole group goes out in one snapshot request; an
	 * empty list does nothing.
	 */
	public void removeRows(final List<WatchlistRow> rows) {
		if (!rows.isEmpty()) {
			final List<OrderRecord> recordsToSubscribe = new ArrayList<OrderRecord>();
			for (final WatchlistRow chain : rows) {
				unsubscribeRow(chain);
				m_rows.remove(chain);
				clearRowSelection(chain);
				recordsToSubscribe.add(chain.getOrderRecord());
			}
			Control.getInstance().requestSnapshots(recordsToSubscribe);
		}
	}

	/**
	 * Clears the selection only when the handler's selected value equals this row's display page
	 * id; a row without display info leaves the selection unchanged.
	 */
	private void clearRowSelection(WatchlistRow row) {
		final PageInfo info = row.getDisplayInfo();
		if (info != null && AppLog.equal(info.getPageId(), getHandler().getSelected())) {
			getHandler().setSelected(null, true);
		}
	}

	/**
	 * Releases market data of all rows when quotes are unsubscribed.
	 */
	protected void releaseRecords() {
		Control.getInstance().requestAllMarketData();
	}

	public void reloadPagesWithDefault() {
		reloadPages(true);
	}

	/**
	 * m_symbolsAtGet is non-null only between subscribeForCurrentWatchlist asking for the cloud
	 * list and handleWatchlistUpdate handling its answer, so the dirty mark applies to edits made
	 * while that answer is outstanding.
	 */
	public void reloadPages(boolean addDefPageIfNeeded) {
		AppLog.debug("QuotesSubscription.reLoadPages(addDefPageIfNeeded=" + addDefPageIfNeeded + ")");
		QuotePage shown = getSorter().getCurrentPage();
		if (m_symbolsAtGet != null && m_currentWatchlist != null && shown != null && AppLog.areEqual(m_currentWatchlist.getId(), shown.getPageId())
				&& !Arrays.equals(m_symbolsAtGet, shown.getRowSymbols())) {
			getSorter().setDirty(true); // changed after its cloud list was asked for: that list's answer doesn't take the change back
		}
		getSorter().addDefaultPage(addDefPageIfNeeded);
		setEditable(true);
	}

	/**
	 * Every early return leaves the current subscription untouched. Besides the watchlist check
	 * below, subscribing needs several things. This controller's keys must be the active ones and
	 * the session logged in. Watchlist pages need the cloud watchlists, scanner pages the cloud scanners. A cloud sync must be pending. A
	 * page with an id must match a known watchlist.
	 */
	private void subscribeForCurrentWatchlist() {
		if (!isQuotesPageActive()) {
			return;
		}

		final Control control = Control.getInstance();
		if (!control.isLoggedIn()) {
			return;
		}
		final QuotePage quotesPage = getSorter().getCurrentPage();
		final boolean isWatchlist = quotesPage.isWatchlist();

		if (isWatchlist && !control.getReadOnlyState().isAllowCcpWatchlist()) {
			return;
		}
		if (quotesPage.isScanner() && !control.getReadOnlyState().isCcpScannersEnabled()) {
			return;
		}
		if (!WatchlistManager.getCloudSyncPending()) {
			AppLog.debug("IGNORED subscribeForCurrentWatchlist - ListAction is NOT finished");
			return;
		}

		final String pageId = quotesPage.getPageId();
		if (AppLog.isNotBlank(pageId) && AppLog.isEmpty(WatchlistManager.findWatchlistsById(pageId))) {
			return;
		}

		// Without a watchlist id, the load is flagged and watchlist pages are refreshed. With an
		// id equal to the current one, nothing happens. A new id swaps the page and releases the
		// old subscription under the lock, records the page's symbols, and posts the request to
		// the worker thread.
		final WatchlistPage page = new WatchlistPage(quotesPage);
		final String watchlistId = page.getWatchlistId();
		if (AppLog.isNotBlank(watchlistId)) {
			if (m_currentWatchlist == null ||
			    !AppLog.equal(watchlistId, m_currentWatchlist.getWatchlistId())) {

				// Shares this object's lock with subscribeWatchlist, so a request that finishes
				// after a swap sees the new page and does not store its id.
				synchronized (this) {
					releaseSubscription();
					m_currentWatchlist = page;
				}
				m_symbolsAtGet = quotesPage.getRowSymbols();
				m_loadPending.set(false);

				final QuotesSubscription that = this;
				WorkerThread.getInstance().post(new Runnable() {
					@Override public void run() {
						that.subscribeWatchlist();
					}
				});

				refreshQuotes();
			}
		}
		else {
			m_loadPending.set(true);
			if (isWatchlist) {
				refreshQuotes();
			}
			if (!page.isValid()) {
				AppLog.error("QuotesSubscription.subscribeForCurrentWatchlist: failed to subscribe for CCP Watchlist since ID is missing ");
			}
		}
	}

	/**
	 * Runs on the worker thread. The id is kept only if the page is still current under the lock;
	 * otherwise the page changed during the request and the id is sent off at once.
	 */
	private void subscribeWatchlist() {
		final WatchlistPage page = m_currentWatchlist;
		if (page != null) {
			final String subscriptionId = WatchlistManager.getAndSubscribeWatchlist(page, m_watchlistListener);
			synchronized (this) {
				if (page == m_currentWatchlist) {
					m_subscriptionId = subscriptionId;
					return;
				}
			}
			Control.getInstance().sendRawMessage(subscriptionId);
		}
	}

	/**
	 * && binds tighter than ||: the test is (subscribe, or get-and-subscribe with data) and a
	 * pending tracker, so a get-and-subscribe with empty data does not set the flag.
	 */
	private void handleWatchlistUpdate(final WatchlistAction req, final List<WatchlistPage> data) {
		if ((req.isSubscribe() || req == WatchlistAction.GET_AND_SUBSCRIBE && !AppLog.isEmpty(data)) && getSorter().isPending()) {
			setEditable(true);
		}
		if (req.equals(WatchlistAction.GET_AND_SUBSCRIBE)) {
			// The shown page takes the name and rows the cloud answered for it (its stored page has them), unless the
			// user changed it after asking or it holds changes yet to store: then it keeps them (marked, they are stored at the
			// next pause). A new name shows in its tab.
			final int index = AppLog.isEmpty(data) ? -1 : data.indexOf(m_currentWatchlist);
			// The cloud rows replace the shown ones only when the page is in the answer, has no
			// unstored changes and still has the symbols recorded at the request.
			if (index >= 0 && !getSorter().isChanged(getSorter().getCurrentPage()) && Arrays.equals(m_symbolsAtGet, getSorter().getCurrentPage().getRowSymbols())) {
				if (!AppLog.areEqual(getSorter().getCurrentPage().getName(), data.get(index).getName())) {
					getSorter().getCurrentPage().setName(data.get(index).getName());
					setEditable(true);
				}
				getSorter().getCurrentPage().clearRows();
				getSorter().getCurrentPage().getRows().addAll(data.get(index).getRows());
			}
			// Clearing the recorded symbols ends the window in which reloadPages marks the tracker
			// dirty.
			m_symbolsAtGet = null;
			m_loadPending.set(true);
			refreshQuotes();
		}
		if (m_quotesView != null) {
			m_quotesView.refreshIfNeeded(true);
		}
	}

	/**
	 * Without a pager or a page view, nothing is refreshed.
	 */
	private void refreshQuotes() {
		final QuotesPageView view = m_pager != null ? m_pager.getPageView() : null;
		if (view != null) {
			view.refreshPage();
		}
	}

	/**
	 * The view is checked on the UI thread when the task runs, so this can be called from any
	 * thread, including after the fragment is gone.
	 */
	public void hideProgress() {
		ViewUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_quotesView != null) {
					m_quotesView.hideProgressBar();
				}
			}
		});
	}

	public void showProgress() {
		ViewUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_quotesView != null) {
					m_quotesView.showProgressBar();
				}
			}
		});
	}

	/**
	 * The import is finished on the worker thread before the UI thread attempts the watchlist
	 * subscription.
	 */
	public void resubscribe(final boolean ccp) {
		WorkerThread.getInstance().post(new Runnable() {
			@Override public void run() {
				WatchlistManager.finishS3WatchlistsImport(ccp, m_watchlistListener);
				ViewUtils.runOnUiThread(new Runnable() {
					@Override public void run() {
						subscribeForCurrentWatchlist();
					}
				});
			}
		});
	}
}
