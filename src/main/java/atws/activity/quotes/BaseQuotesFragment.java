/*
 * Shows the quote watchlist as a row of swipeable table pages, each with a tab, and lets the user
 * add, rename, copy and reorder pages and their contracts. onCreateGuarded builds the quotes
 * subscription, whose sorter is the page tracker that most methods read. The first onResumeGuarded
 * creates the PageSwiper, which builds one PageViewHolder per page through createPageViewHolder.
 * Every page change goes through PageSwiper.onBeforeChange and onAfterChange, which detach the old
 * page's adapter and load, attach and activate the new one. A scroll listener on each page's list
 * marks the rows near the viewport as visible and asks the subscription to subscribe them. Results
 * from started activities are kept as runnables and replayed from onResumeGuarded or
 * onPostResumeGuarded.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;
import core.ClientSession;
import common.FeatureSetting;

import atws.activity.base.ActivityFeatures;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.ccpcloud.WatchlistNameFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppInstance;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DataAvailabilityBatch;
import atws.shared.activity.base.DataAvailabilityListener;
import atws.shared.activity.base.SubscriptionEvents;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.activity.watchlist.FooterRow;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.activity.watchlist.WatchlistRow;
import atws.shared.activity.watchlist.WatchlistTable;
import atws.shared.app.DeviceInfo;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.ui.PagedHost;
import atws.shared.ui.PageSwiperBase;
import atws.shared.ui.PageSwiperBase.PageHolder;
import atws.shared.ui.PageSwiperBase.PageTarget;
import atws.shared.ui.component.UiDebugFlags;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ExpandedRowData;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.RowSpacingDecoration;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.InputValidator;
import atws.shared.util.StringResultCallback;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistManager;
import atws.ui.table.TableColumnLayoutRegistry;

import com.google.android.material.tabs.TabLayout;

import marketdata.DataItem;

import search.result.SearchResultItem;

import model.ActivityModel;

import app.control.Control;
import control.MarketDataInfo;
import app.control.MarketDataUtils;
import app.control.OrderRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuotesFragment<T extends QuotesSubscription> extends BaseFragment<T> implements QuotesHost, SubscriptionEvents.Listener, DataAvailabilityListener, PagedHost<QuotesAdapter> {
    /**
     * Lower bound on the rows subscribed beyond each edge of the visible range; updateVisibleRows
     * uses max(5, viewportRows / 2), so a 20-row viewport adds 10 rows above and 10 below.
     */
    public static final int MIN_EXTRA_ROWS_TO_SUBSCRIBE = 5;

    /**
     * When true, updateVisibleRows treats only the first visible row as on screen and adds 1 extra
     * row per side, so the subscribed frame shrinks to about three rows.
     */
    public static boolean s_simulateShortVisibleQuotesFrame = false;

    /**
     * Optional key in the rename dialog's args holding a string resource id for its title; without
     * it onCreateRenamePageDialog uses R.string.RENAME_WATCHLIST.
     */
    public static final String RENAME_PAGE_TITLE = "BaseQuotesFragment.Dialog.Rename.PageTitle";

    /**
     * Milliseconds between steps of the loading-dots animation; scheduleRefresh doubles it, giving
     * a 600 ms delay before a deferred refresh.
     */
    private static final int ANIMATION_DELAY = 300;
    /**
     * With preload-all pages on, more items than this across all pages makes the swiper preload
     * only the current page, e.g. 1200 items leads to current-page-only loading.
     */
    private static final int ALL_PAGES_ITEMS_COUNT_THRESHOLD = 1000;


    /**
     * The quotes layout and the loading layout are shown one at a time by showProgressBar and
     * hideProgressBar.
     */
    private View m_quotesLayout;
    private View m_loadingLayout;
    private TextView m_loadingSign;

    /**
     * Set when the add-page dialog is built; its validator and the dismiss path read it, so it
     * stays null until that dialog is first created.
     */
    private EditText m_pageNameEditor;
    /**
     * Set when the rename dialog is built; onPrepareDialog fills it with the current page name
     * before each showing.
     */
    private EditText m_pageRenameEditor;

    /**
     * Created once, on the first onResumeGuarded; while it is null the page view is not ready and
     * several methods take a fallback path.
     */
    private PageSwiper m_pageSwiper;
    private TabLayout m_tabView;
    /**
     * The row listener is kept on the subscription, so a recreated fragment reattaches the
     * existing listener in onResumeGuarded instead of making a new one.
     */
    protected RowListener m_tableRowListener;
    protected QuotesSubscription m_quotesSubscription;

    /**
     * Pending non-SELECT_CONTRACT activity result, run from onResumeGuarded; the runnable clears
     * this field before it runs its work.
     */
    private Runnable m_onActivityResultRunnable;
    /**
     * Pending SELECT_CONTRACT result, run from onPostResumeGuarded after the resume work has
     * finished.
     */
    private Runnable m_onActivityResultRunnableDelayed;

    /**
     * One listener instance, registered on each page's list in PageViewHolder and removed again in
     * onUnbind.
     */
    private final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = this::onListItemClick;

    private View m_rootView;
    /**
     * Cached rows-per-screen count; 0 means it has not been computed yet.
     */
    private int m_viewportRowsCount;
    /**
     * Search text that arrived before the swiper existed; searchForTickerIfNeeded replays it once
     * the swiper is built.
     */
    private CharSequence m_toSearchFor = null;

    /**
     * Non-null while the data-availability dialog is up, so new symbols update its message instead
     * of opening it again; clearStorage resets it.
     */
    private androidx.appcompat.app.AlertDialog m_mktDataDialog;

    /**
     * True after a restore from saved state, so initTabs ignores the tab index passed in the
     * fragment arguments; refreshIfNeeded overwrites it with its own argument.
     */
    private boolean m_ignoreInitialTabIndex;

    /**
     * Chooses how the search, contract details and add-quote screens are started; picked in
     * onCreateGuarded.
     */
    private IntentLauncher m_behaviour;

    private LayoutInflater m_inflater;
    /**
     * Symbols waiting for a data-availability choice; saved and restored under
     * "atws.form.quotes.mktDataAvailability" so the pending list survives recreation.
     */
    private DataAvailabilityBatch m_dataAvailabilityStorage;

    public BaseQuotesFragment() {
        if (Control.isDemoMode()) {
            AppLog.debug("BaseQuotesFragment()");
        }
    }

    public PageSwiper pageSwiper() {
        return m_pageSwiper;
    }

    public QuotesSubscription quotesSubscription() {
        return m_quotesSubscription;
    }

    public DataAvailabilityBatch marketDataAvailabilityStorage() {
        return m_dataAvailabilityStorage;
    }

    /**
     * Subclasses supply the subscription; onCreateGuarded calls this once per fragment creation
     * and stores the result.
     */
    protected abstract QuotesSubscription createQuotesSubscription();

    @Override
    public BaseSubscription<?> getSubscription() {
        return m_quotesSubscription;
    }

    /**
     * The current index lives in the page tracker, so it survives swiper rebuilds and is what
     * resolveIndex and gotoPage compare against.
     */
    protected int currentPageIndex() {
        return pageTracker().getCurrentIndex();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // A non-null saved state means the fragment is being recreated, so the initial tab request
        // in the arguments no longer applies.
        m_ignoreInitialTabIndex = savedInstanceState != null;
        m_behaviour = ActivityFeatures.supportsExtendedLaunch() ? new ExtendedIntentLauncher() : new DefaultIntentLauncher();

        m_quotesSubscription = createQuotesSubscription();
        // Reads back the batch written by onSaveInstanceGuarded under the same key; a fresh start
        // gets an empty batch.
        m_dataAvailabilityStorage = savedInstanceState != null ? (DataAvailabilityBatch) savedInstanceState.getParcelable("atws.form.quotes.mktDataAvailability") : new DataAvailabilityBatch();
        // Kept for createPageViewHolder, which inflates page views after onCreateView has
        // returned.
        m_inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Empty hook that subclasses can override.
     */
    public void addOrRemoveFabPlaceHolder() {}

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds both the quotes area and the loading area; only their
        // visibility changes later.
        final View view = inflater.inflate(R.layout.quotes_new, container, false);
        m_quotesLayout = view.findViewById(R.id.quotes_layout);
        m_loadingLayout = view.findViewById(R.id.loading_layout);
        m_loadingSign = (TextView) view.findViewById(R.id.loading_sign);
        return view;
    }

    /**
     * Computes the row count from the screen height once and caches it; the scroll listener uses
     * it to size the extra subscribed rows.
     */
    public int getViewportRowsCount() {
        if (m_viewportRowsCount == 0) {
            final int screenHeight = ViewUtils.getScreenHeight(activity());
            m_viewportRowsCount = ViewUtils.getRowsForHeight(screenHeight, true);
        }
        return m_viewportRowsCount;
    }

    /**
     * Acts only when the launching intent names an added contract and the subscription has not yet
     * scrolled to it; it waits for the first global layout so the current adapter has rows to
     * search.
     */
    private void applyScrollToItemIfNeeded() {
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("atws.quotes.addedquoteconidex") && !m_quotesSubscription.isScrolledToAddedItem()) {
            m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this run once, since later layouts would
                    // fire it again.
                    m_rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    String conidEx = getActivity().getIntent().getStringExtra("atws.quotes.addedquoteconidex");
                    List<WatchlistRow> rows = getCurrentAdapter().getRows();
                    SearchResultItem itemToScroll = getRowByConidFromRows(rows, conidEx);
                    // The flag is set before scrolling so a later resume of the same subscription
                    // does not scroll again.
                    m_quotesSubscription.setScrolledToAddedItem(true);
                    // A missing row while the session is online is logged as an error; in the
                    // other cases the delayed scroll is scheduled.
                    if (itemToScroll == null && !ClientSession.getInstance().isOffline()) {
                        AppLog.error("Failed to locate scroll to item for conid!" + conidEx);
                    } else {
                        delayedScrollToItem(itemToScroll);
                    }
                }
            });
        }
    }

    /**
     * Waits 1000 ms, then scrolls only if the fragment still has an activity and is resumed; a
     * position of -1 means the item is not in the sorted rows and nothing happens.
     */
    private void delayedScrollToItem(final SearchResultItem item){
        m_rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && isResumed()) {
                    QuotesAdapter adapter = getCurrentAdapter();
                    int position = adapter.positionOf(item);
                    if (position != -1) {
                        WatchlistRow row = adapter.getSortedRow(position);
                        // Expandable rows are opened first, without their own scroll, so the
                        // smooth scroll below lands on the expanded row.
                        if (row.isExpandable()) {
                            String conid = item.getConid();
                            expandRow(conid, false);
                        }

                        PageHolder<QuotesAdapter> pageHolder = getCurrPageControlHolder();
                        if(pageHolder!=null) {
                            pageHolder.getRecyclerView().smoothScrollToPosition(position);
                        }
                    }
                }
            }
        }, 1000);
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Tabs are built before the first page holder exists, so the strip is disabled until
        // onAfterChange enables it.
        createPageIndicator();

        // prevent touch on tab strip, if no page view
        if (getCurrPageControlHolder() == null) {
            m_tabView.setEnabled(false);
        }
        // applyScrollToItemIfNeeded uses m_rootView, so it must be set first.
        m_rootView = view;
        applyScrollToItemIfNeeded();
    }

    @Override
    protected void onResumeGuarded() {
        boolean forcePreloadCurrentItemOnly;
        // Runs only on the first resume: a swiper that already exists keeps its pages, listener
        // and preload choice.
        if (m_pageSwiper == null) {
            // A subscription that already has a row listener keeps it and points it at this
            // fragment; otherwise a new one is made and stored on the subscription.
            if (quotesSubscription().getRowAdapter() == null) {
                m_tableRowListener = new RowListener(this);
                quotesSubscription().setAdapter(m_tableRowListener);
            } else {
                m_tableRowListener = quotesSubscription().getRowAdapter();
                m_tableRowListener.attach(this);
            }
            // The preload choice is fixed when the swiper is created: preload-all with 1000 items
            // or fewer loads every page, and anything else loads the current page only.
            if (PageSwiperBase.isPreloadAll()) {
                int totalItems = pageTracker().getTotalItemCount();
                forcePreloadCurrentItemOnly = totalItems > ALL_PAGES_ITEMS_COUNT_THRESHOLD;
                if (forcePreloadCurrentItemOnly) {
                    AppLog.log(String.format("QuotesActivity populating only one current page since all pages items %s > %s", Integer.valueOf(totalItems), ALL_PAGES_ITEMS_COUNT_THRESHOLD), true);
                }
            } else {
                forcePreloadCurrentItemOnly = true;
                AppLog.log("QuotesActivity populating only one current page based on PageSwiper.preload value.", true);
            }
            m_pageSwiper = new PageSwiper(this, R.id.swiper, forcePreloadCurrentItemOnly);
            // The current page is built at once, so the code below finds its adapter.
            m_pageSwiper.ensureLoaded();
            // A search requested before the swiper existed runs now that pages are available.
            searchForTickerIfNeeded();
        }
        // A subscription flagged for reload is marked editable, which makes refreshIfNeeded below
        // rebuild the tabs and the swiper view.
        if (quotesSubscription().isNeedsReload()) {
            pageTracker().setDirty(false);
            quotesSubscription().setEditable(true);
            quotesSubscription().setAutoSubscribe(false);
        }

        // On the first resume this passes the restore flag, so a recreated fragment keeps its own
        // page instead of the argument's tab.
        refreshIfNeeded(m_ignoreInitialTabIndex);
        restoreCurrentPage();

        QuotesAdapter currentAdapter = getCurrentAdapter();
        currentAdapter.refresh2();

        super.onResumeGuarded();
        // While the app instance is not initialized, subscribing is turned off, the page's column
        // layout cache is cleared, and the adapter is activated and refreshed again.
        if (!AppInstance.instance().isInitialized()) {
            currentAdapter.setSubscribeEnabled(false);
            TableColumnLayoutRegistry.forPage(currentAdapter.getPage()).clearCache();
            currentAdapter.activate();
            currentAdapter.refresh2();
        }

        currentAdapter.markRefreshNeeded();

        WatchlistRow.log("BaseQuotesFragment.onResumeGuarded: setSubscribed " + currentAdapter);
        currentAdapter.resortAndRefresh();

        // Called again because the refresh and reload above may have replaced the current page
        // holder.
        m_pageSwiper.ensureLoaded();

        checkDataAvailability();

        if (Control.isDemoMode()) {
            AppLog.info("BaseQuotesFragment.onResumeGuarded() -> subscribeRows...");
        }
        // Row subscription comes after the adapter is refreshed and resorted, so the visible-row
        // flags refer to the current sorted rows.
        quotesSubscription().subscribeRows();

        // A result delivered while the fragment was stopped is handled only now, when the page
        // view and adapter exist.
        if (m_onActivityResultRunnable != null) {
            m_onActivityResultRunnable.run();
        }

        // Subscribes once more after the next layout of the root view, then removes itself so each
        // resume adds one single-use listener.
        m_rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                m_rootView.removeOnLayoutChangeListener(this);
                quotesSubscription().subscribeRows();
            }
        });
    }

    @Override
    protected void onPostResumeGuarded() {
        if (m_onActivityResultRunnableDelayed != null) {
            m_onActivityResultRunnableDelayed.run();
        }
    }

    /**
     * Commits the tracker's page state before the base pause runs; without a subscription the
     * tracker is null and nothing is committed.
     */
    @Override
    public void onPause() {
        QuotesPageTracker tracker = pageTracker();
        if (tracker != null) {
            tracker.commit();
        }
        super.onPause();
    }

    /**
     * The adapter is detached from its list and its state saved only when both the adapter and the
     * current list exist.
     */
    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putParcelable("atws.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);

        QuotesAdapter currentAdapter = getCurrentAdapter();
        if (currentAdapter != null) {
            OneWayScrollPaceableRecyclerView currentRecyclerView = getCurrentRecyclerView();
            if (currentRecyclerView != null) {
                currentAdapter.detachView(currentRecyclerView);
                currentAdapter.saveState();
            }
        }
    }

    /**
     * Returns null before the swiper exists or when it has no current holder; several callers
     * dereference the result directly, so they rely on running after the first resume.
     */
    public QuotesAdapter getCurrentAdapter() {
        if (m_pageSwiper != null) {
            PageHolder<QuotesAdapter> current = getCurrPageControlHolder();
            return current != null ? current.getAdapter() : null;
        } else {
            return null;
        }
    }

    public View snackBarView() {
        return m_rootView;
    }

    @Override
    public void hideProgressBar() {
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the table, shows the loading area and starts the dots animation after one delay step.
     */
    @Override
    public void showProgressBar() {
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_quotesLayout.setVisibility(View.GONE);
        m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
    }

    /**
     * Each step cycles the dot text by length: 0 to 1 to 2 to 3, then back to empty, every 300 ms,
     * and stops once the subscription is loaded or the fragment loses its activity.
     */
    private final Runnable m_loadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!m_quotesSubscription.isLoaded() && getActivity() != null) {
                CharSequence text = m_loadingSign.getText();
                int length = text.length();
                m_loadingSign.setText(length < 3 ? text + "." : "");
                m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
            }
        }
    };

    /**
     * Hides the loading view and applies any pending page edits with the argument tab index
     * honoured, then opens the library screen.
     */
    @Override
    public void openWatchlistLibrary(WatchlistManager.WatchlistSource libraryTab) {
        AppLog.info(" openWatchlistLibrary:" + libraryTab);
        hideProgressBar();
        refreshIfNeeded(false);
        startActivity(WatchlistLibraryWebAppActivity.createIntent(activity(), WatchlistLibraryWebAppSubscription.OpenMode.FROM_CONFIGURATION, libraryTab));
    }

    /**
     * The subscription's editable flag is the trigger and is cleared at once, so repeated calls
     * rebuild only once per edit.
     */
    @Override
    public void refreshIfNeeded(boolean ignoreInitialTabIndex) {
        QuotesSubscription quotesSubscription = quotesSubscription();
        boolean pageTrackerUpdated = quotesSubscription.isEditable();

        WatchlistRow.log("BaseQuotesFragment.refreshIfNeeded() pageTrackerUpdated=" + pageTrackerUpdated);

        if (pageTrackerUpdated) {
            // Order matters: data stops and the pager is cleared before the swiper view is
            // rebuilt, then data restarts and the current adapter is reattached before tabs are
            // rebuilt.
            m_tabView.removeAllTabs();
            quotesSubscription.setEditable(false);
            WatchlistRow.log(" page or pages was changed - refresh pageSwiper view");
            quotesSubscription.onDataStop();
            quotesSubscription.setPager(null);
            m_pageSwiper.refreshView();
            quotesSubscription.onDataStart();
            checkDataAvailability();
            restoreCurrentPage();
            // Stored before initTabs because the tab selection that reads it runs later, from a
            // runnable posted on the tab view.
            m_ignoreInitialTabIndex = ignoreInitialTabIndex;
            initTabsAndUpdateIndicators();
        }
    }

    /**
     * Binds the current adapter to the current page's list; without a holder there is no list to
     * attach to.
     */
    protected void restoreCurrentPage() {
        PageHolder<QuotesAdapter> current = getCurrPageControlHolder();
        if (current != null) {
            getCurrentAdapter().attachView(current.getRecyclerView());
        }
    }

    public void onNextPrevPage(boolean isNext) {
        m_pageSwiper.navigate(isNext);
    }

    /**
     * Dialog id 5 builds the rename dialog, 6 the data-availability dialog, 103 the add-page
     * dialog and 141 the import prompt; other ids go to the base class.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 5:
                return onCreateRenamePageDialog(id, args);
            case 6: {
                m_mktDataDialog = DataAvailabilityBatch.createDialog(getContext(), this);
                return m_mktDataDialog;
            }
            case 103: {
                return onCreateAddPageDialog(id);
            }

            case 141: {
                // The tab in the args picks what a Yes does: no tab resubscribes, and a tab opens
                // that library.
                WatchlistManager.WatchlistSource libraryTab = null;
                if (args != null && args.containsKey("atws.activity.ccp_cloud.watchlist.tab")) {
                    libraryTab = (WatchlistManager.WatchlistSource) args.getSerializable("atws.activity.ccp_cloud.watchlist.tab");
                }
                AppLog.log("BaseQuotesFragment: show WATCH_LIST_CCP_S3_IMPORT_DIALOG, libraryTab=" + libraryTab, true);
                // SYSTEM gets the predefined-lists prompt; any other value, null included, gets
                // the generic import prompt.
                String message = libraryTab == WatchlistManager.WatchlistSource.SYSTEM ? ResourceStrings.getString(R.string.APP_PROVIDES_PREDEFINED_LISTS_WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS, "${mobileTws}")
                        : ResourceStrings.getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS);
                final WatchlistManager.WatchlistSource tab = libraryTab;
                final Activity dialogActivity = activity();
                // The dialog cannot be cancelled, so one of its two buttons clears the migration
                // flags.
                return ViewUtils.createAlertDialog(dialogActivity)
                        .setMessage(message)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppLog.info("BaseQuotesFragment: user confirmed WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                if (tab == null) {
                                    quotesSubscription().resubscribe(true);
                                } else {
                                    openWatchlistLibrary(tab);
                                }
                                WatchlistManager.clearMigrationFlags();
                            }
                        })
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppLog.info("BaseQuotesFragment: user rejected WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                WatchlistManager.clearMigrationFlags();
                                // No resubscribe happens on No when a library tab was given; the
                                // activity is told about the rejection when it is a BaseActivity.
                                if (tab == null) {
                                    quotesSubscription().resubscribe(false);
                                }
                                if (dialogActivity instanceof BaseActivity) {
                                    ((BaseActivity) dialogActivity).baseLogic().onImportRejected(dialogActivity);
                                }
                            }
                        })
                        .setCancelable(false)
                        .create();
            }
            default:
                return super.onCreateDialog(id, args);
        }
    }

    /**
     * Returns true only for the rename dialog, after filling its editor with the current page
     * name.
     */
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle dialogArgs) {
        switch (id) {
            case 5: {
                String pageName = "";
                QuotesPageTracker pageTracker = pageTracker();
                if (pageTracker != null) {
                    QuotePage currentPage = pageTracker.getCurrentPage();
                    if (currentPage != null) {
                        // With no current page the editor is set to an empty string; the whole
                        // name is selected so typing replaces it.
                        pageName = pageTracker().getPageName(currentPage);
                    }
                    m_pageRenameEditor.setText(pageName);
                    if (AppLog.isNotEmpty(pageName)) {
                        m_pageRenameEditor.setSelection(0, pageName.length());
                    }
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * The validator returns true in every branch, so the dialog closes after an empty name, a
     * duplicate name or a successful add; the editor is cleared for the next use.
     */
    private Dialog onCreateAddPageDialog(int id) {
        final InputValidator validator = new InputValidator() {
            @Override
            public boolean validate(String input) {
                String name = m_pageNameEditor.getText().toString().trim();
                FragmentActivity activity = getActivity();
                if (AppLog.isEmpty(name)) {
                    ViewUtils.showSnackBar(activity, getView(), ResourceStrings.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                    return true;
                }
                QuotesPageTracker tracker = pageTracker();
                // A new page is appended, the tabs and holders are rebuilt by registerPage, and
                // the swiper moves to the last index, which is the new page.
                if (tracker.isNameAvailable(name)) {
                    tracker.addNamedPage(name);
                    registerPage();
                    m_pageSwiper.gotoPage(tracker.getPageCount() - 1);
                } else {
                    ViewUtils.showSnackBar(activity, getView(), ResourceStrings.getString(R.string.PAGE_NAME_ALREADY_USED), false);
                }
                m_pageNameEditor.getText().clear();
                return true;
            }
        };

        InputValidator.DialogViews dialogViews = ConfigItemsHelper.createInputDialog(R.layout.page_add_dialog, activity(), id,
                ResourceStrings.getString(R.string.NEW_WATCHLIST), null, null, validator);

        // Selecting the new-watchlist tab left it selected, so dismissing moves the selection back
        // to the tab of the current page.
        dialogViews.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (m_tabView.getTabCount() > currentPageIndex()) {
                    m_tabView.getTabAt(currentPageIndex()).select();
                }
            }
        });

        m_pageNameEditor = dialogViews.getEditText();
        m_pageNameEditor.setFilters(new InputFilter[]{new WatchlistNameFilter(getActivity())});

        return dialogViews.getDialog();
    }

    /**
     * The validator returns false when the tracker rejects the name, after a centred long toast;
     * an accepted name renames the page and its tab.
     */
    private Dialog onCreateRenamePageDialog(int id, Bundle args) {
        InputValidator validator = new InputValidator() {
            @Override
            public boolean validate(String name) {
                String nextPageName = BaseQuotesFragment.this.m_pageRenameEditor.getText().toString().trim();
                if (pageTracker().tryRename(nextPageName)) {
                    renamePage(nextPageName);
                    return true;
                } else {
                    Toast t = Toast.makeText(getContext(), R.string.PAGE_NAME_ALREADY_USED, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    return false;
                }
            }
        };
        // The title comes from the args when the caller supplied one.
        int dialogTitle = args != null && args.containsKey(RENAME_PAGE_TITLE) ? args.getInt(RENAME_PAGE_TITLE) : R.string.RENAME_WATCHLIST;
        InputValidator.DialogViews dialogViews = ConfigItemsHelper.createInputDialog(activity(), id, ResourceStrings.getString(dialogTitle), null, null, validator);

        m_pageRenameEditor = dialogViews.getEditText();
        m_pageRenameEditor.setFilters(new InputFilter[]{new WatchlistNameFilter(getActivity())});

        return dialogViews.getDialog();
    }

    /**
     * The add-page tab compares the page count with this limit before offering the dialog.
     */
    private int pageNumberLimit() {
        return QuotesPageTracker.MAX_PAGES;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setActivityResult(requestCode, resultCode, data);
    }

    /**
     * Results are not handled at once: SELECT_CONTRACT with RESULT_OK and data waits for
     * onPostResumeGuarded, and everything else waits for onResumeGuarded, when the page view is
     * ready.
     */
    public void setActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (Control.isDemoMode()) {
            AppLog.debug(" QuotesFragment.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }
        if ((resultCode == Activity.RESULT_OK) && (requestCode == ActivityRequestCodes.SELECT_CONTRACT) && (data != null)) {
            // run from onPostResumeGuarded
            m_onActivityResultRunnableDelayed = new Runnable() {
                @Override
                public void run() {
                    m_onActivityResultRunnableDelayed = null;
                    onActivityResultDelayed(requestCode, resultCode, data);
                }
            };
        } else {
            // run from onResumeGuarded
            m_onActivityResultRunnable = new Runnable() {
                public void run() {
                    m_onActivityResultRunnable = null;
                    onActivityResultInt(requestCode, resultCode, data);
                }
            };
        }
    }

    /**
     * Only RESULT_OK results are handled; each request code maps to one handler, and other codes
     * are ignored.
     */
    protected void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == ActivityRequestCodes.ADD_CONTRACTS) || (requestCode == ActivityRequestCodes.ADD_CONTRACT)) {
                onAddContracts(data);
            } else if (requestCode == ActivityRequestCodes.EDIT_SYMBOLS) {
                onSymbolsEdited(data);
            } else if (requestCode == ActivityRequestCodes.EDIT_COLUMNS) {
                onColumnsEdited();
            } else if (requestCode == ActivityRequestCodes.EDIT_TABS) {
                onTabsEdited();
            }
        }
    }

    /**
     * A contract search that returns local search text becomes a ticker search across the pages.
     */
    protected void onActivityResultDelayed(int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK) && (requestCode == ActivityRequestCodes.SELECT_CONTRACT) && (data != null)) {
            String localSearchText = data.getStringExtra("atws.selectcontract.local_search_text");
            if (localSearchText != null) {
                searchForTicker(localSearchText);
            }
        }
    }

    /**
     * A single contract extra takes priority; the bulk array is read only when it is missing, and
     * an empty array adds nothing.
     */
    private void onAddContracts(Intent data) {
        ActivityExtras[] extras = null;
        final Bundle bundle = data.getExtras();
        if (bundle != null) {
            ActivityExtras contract = bundle.getParcelable("atws.contractdetails.data");
            if (contract != null) {
                extras = new ActivityExtras[]{contract};
            }
            if (extras == null) {
                Parcelable[] arr = bundle.getParcelableArray("atws.contractdetails.data.bulk");
                if (arr != null && arr.length > 0) {
                    extras = new ActivityExtras[arr.length];
                    int i = 0;
                    for (Parcelable aArr : arr) {
                        extras[i++] = (ActivityExtras) aArr;
                    }
                }
            }
        }
        if (extras != null) {
            addContracts(extras, 0);
        }
    }

    /**
     * Moves rows to other pages first, then applies the new order of the current page, and finally
     * checks data availability.
     */
    protected void onSymbolsEdited(Intent data) {
        final Bundle bundle = data.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("atws.form.quotes.quotesOtherPageList")) {
                String[] pages = bundle.getStringArray("atws.form.quotes.quotesOtherPageList");
                // pages and objectVals are parallel: objectVals[i] is a String array of conids for
                // the page named pages[i].
                Object[] objectVals = (Object[]) bundle.getSerializable("atws.form.quotes.quotesOtherPageListValues");
                if (objectVals != null && objectVals.length > 0) {
                    moveQuoteRows(pages, objectVals);
                }
            }
            String[] newOrder = bundle.getStringArray("atws.form.quotes.quotesPageContentModified");
            if (newOrder != null) {
                onPageContentChanged(newOrder);
            }
            checkDataAvailability();
        }
    }

    /**
     * Copies rows from the current page into other pages; it does not remove them from the current
     * page.
     */
    protected void moveQuoteRows(String[] pageNames, Object[] dataArray) {
        QuotesAdapter currentAdapter = getCurrentAdapter();
        for (int ii = 0; ii < pageNames.length; ii++) {
            String pageName = pageNames[ii];
            String[] values = (String[]) dataArray[ii];
            int pageNumberTo = pageTracker().indexOfPage(pageName);
            // Pages not found by name, index -1, and empty value lists are skipped.
            if (values.length > 0 && (pageNumberTo >= 0)) {
                QuotePage otherPage = pageTracker().getPage(pageNumberTo);
                for (String value : values) {
                    SearchResultItem foundRow = getRowByConidFromRows(currentAdapter.getRows(), value);
                    // A conid not in the current rows while online, or already on the target page,
                    // is logged and skipped.
                    if ((foundRow == null && !ClientSession.getInstance().isOffline()) || QuotesPageTracker.containsRow(otherPage, foundRow)) {
                        AppLog.error("onSymbolsEdited: Failed to add symbol to page " + value);
                    } else {
                        QuotesPageTracker.addRowToPage(otherPage, foundRow);
                    }
                }
            }
        }
    }

    /**
     * Without a swiper or an adapter the subscription's rows are merged; otherwise the current
     * adapter's rows are merged and refreshed, and a page left empty makes the swiper rebuild its
     * view.
     */
    protected void onPageContentChanged(String[] conIds) {
        QuotesAdapter currentAdapter = getCurrentAdapter();
        boolean merged;
        if (m_pageSwiper == null || currentAdapter == null) {
            merged = merge(m_quotesSubscription.getRows(), conIds);

            // no data - so, we have to reload the page
            if (!merged) {
                m_pageSwiper.refreshView();
            }
        } else {
            merged = merge(currentAdapter.getRows(), conIds);
            if (merged) {
                // An adapter that already holds page data refreshes its rows; otherwise it
                // redraws.
                if (currentAdapter.hasPageData()) {
                    currentAdapter.refreshRows();
                } else {
                    currentAdapter.redraw();
                }
                currentAdapter.refresh2();
            } else {
                m_pageSwiper.refreshView();
            }
        }
    }

    /**
     * Linear search by conid; rows without a search item compare as null.
     */
    private static SearchResultItem getRowByConidFromRows(List<WatchlistRow> rows, String value) {
        for (int k = 0; k < rows.size(); k++) {
            SearchResultItem searchItem = rows.get(k).getSearchItem();
            String oVal = searchItem != null ? searchItem.getConid() : null;
            if (AppLog.isEqual(oVal, value)) {
                return searchItem;
            }
        }
        return null;
    }

    /**
     * Subscribing is switched off first, and the column change is applied from a posted runnable,
     * after the current message has finished.
     */
    private void onColumnsEdited() {
        final QuotesAdapter adapter = getCurrentAdapter();
        adapter.setSubscribeEnabled(false);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adapter.activate();

                RecyclerView recyclerView = null;
                PageHolder<QuotesAdapter> current = getCurrPageControlHolder();
                if (current != null) {
                    recyclerView = current.getRecyclerView();
                }
                // A null list skips the relayout, but the adapter is still refreshed.
                if (recyclerView != null) {
                    ((FixedColumnTableLayoutManager) recyclerView.getLayoutManager()).requestRelayout(true);
                    // the rows' cells are made anew, for the chosen columns
                    recyclerView.setAdapter(adapter);
                }
                adapter.refresh2();
            }
        });
    }

    /**
     * Runs on the UI thread and sets the same flags as a reload in onResumeGuarded; passing true
     * keeps the current page rather than the argument's tab index.
     */
    private void onTabsEdited() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageTracker().setDirty(false);
                quotesSubscription().setEditable(true);
                quotesSubscription().setAutoSubscribe(false);
                refreshIfNeeded(true);
            }
        });
    }

    /**
     * Refreshes app-wide availability, then scans the current rows: a restricted status ends the
     * scan, and a delayed status is remembered while the scan goes on.
     */
    void checkDataAvailability() {
        AppInstance app = AppInstance.instance();
        app.refreshAvailability();
        if (app.isMarketDataAvailabilityEnabled()) {
            MarketDataUtils state = null;
            QuotesAdapter currentAdapter = getCurrentAdapter();
            List<WatchlistRow> rows = currentAdapter.getRows();
            for (WatchlistRow row : rows) {
                MarketDataInfo info = row.getMarketDataInfo();
                final String status = info == null ? null : info.getStatus();
                if (status != null) {
                    if (MarketDataUtils.isRestricted(status)) {
                        state = MarketDataUtils.RESTRICTED;
                        break;
                    }
                    if (MarketDataUtils.isDelayed(status)) {
                        state = MarketDataUtils.DELAYED;
                    }
                }
            }

            // the resulting state is currently not used
            if (state == null) {
                state = MarketDataUtils.LIVE;
            }
        }
    }

    /**
     * Adds contracts from index startingFrom onward; when an item belongs to another page, the
     * swiper moves there and this method resumes from the same index after the change.
     */
    protected void addContracts(final ActivityExtras[] searchItems, int startingFrom) {
        QuotesPageTracker tracker = pageTracker();
        SearchResultItem firstAddedItem = null;
        for (; startingFrom < searchItems.length; startingFrom++) {
            SearchResultItem item = searchItems[startingFrom].getSearchItem();
            int pageIndex = tracker.findPageFor(item);
            // -2 from findPageFor means the item cannot be added, and a toast is shown; -1 means
            // no page fits, so a new page is appended and used.
            if (pageIndex == -2) {
                Toast.makeText(getContext(), R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT).show();
            } else if (m_pageSwiper != null) {
                if (pageIndex == -1) {
                    tracker.addPage();
                    registerPage();
                    pageIndex = tracker.getPageCount() - 1;
                }
                // E.g. items A and B, where A goes to current page 0 and B to page 2: A is added
                // here, then gotoPage(2) runs addContracts(items, 1) and this call returns.
                if (pageIndex != tracker.getCurrentIndex()) {
                    final int nextIndex = startingFrom;
                    Runnable nextAction = new Runnable() {
                        public void run() {
                            addContracts(searchItems, nextIndex);
                        }
                    };
                    m_pageSwiper.gotoPage(pageIndex, nextAction);
                    return;
                } else {
                    QuotesAdapter currentAdapter = getCurrentAdapter();
                    // Remembers the first item added in this call so the list can scroll to it
                    // once the loop ends.
                    if (firstAddedItem == null) {
                        firstAddedItem = item;
                    }
                    currentAdapter.addRow(item);
                    if (currentAdapter.hasPageData()) {
                        currentAdapter.refreshRows();
                    } else {
                        currentAdapter.redraw();
                    }
                }
            } else if (pageIndex != tracker.getCurrentIndex()) {
                m_quotesSubscription.onDataStop();
                SubscriptionKeys.register(createSubscriptionKey());
                tracker.setCurrentIndex(pageIndex);
                QuotePage page = tracker.getCurrentPage();
                QuotesPageTracker.addRowToPage(page, item);
            } else {
                m_quotesSubscription.addRow(new WatchlistRow(item));
            }
        }
        // Relayout and scroll run only when a current page holder exists; the scroll targets the
        // first item added in this call.
        PageHolder<QuotesAdapter> holder = getCurrPageControlHolder();
        if (holder != null) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) holder.getRecyclerView().getLayoutManager();
            layoutManager.requestRelayout(true);

            if (firstAddedItem != null) {
                delayedScrollToItem(firstAddedItem);
            }
        }
    }

    /**
     * Null until the swiper exists or while it has no current holder.
     */
    private PageHolder<QuotesAdapter> getCurrPageControlHolder() {
        return m_pageSwiper != null ? m_pageSwiper.getCurrentHolder() : null;
    }

    /**
     * Hides the tab strip; the tabs and their listener stay in place.
     */
    protected void hideTabs() {
        ((TabLayout) findViewById(R.id.tabs)).setVisibility(View.GONE);
    }

    /**
     * Tabs are rebuilt from the tracker's pages after a page holder is added, so the trailing
     * new-watchlist tab stays last.
     */
    private void registerPage() {
        m_tabView.removeAllTabs();
        m_pageSwiper.addPageHolder();
        initTabsAndUpdateIndicators();
    }

    /**
     * Clicks are ignored while a page swipe animation runs.
     */
    public boolean isAnimationRunning() {
        return m_pageSwiper != null && m_pageSwiper.isAnimating();
    }

    /**
     * The placeholder row opens add-quote on an editable watchlist that has rows or a pending
     * load, and copies a read-only watchlist; an editable empty page with no pending load does
     * nothing.
     */
    protected void onListItemClick(int position, RecyclerView.Adapter adapter) {
        if (isAnimationRunning()) {
            AppLog.debug("animation is running - do nothing on list item click");
            return;
        }
        QuotesAdapter quotesAdapter = (QuotesAdapter) adapter;

        WatchlistRow row = quotesAdapter.getSortedRow(position);
        if (row.isPlaceholder()) {
            QuotePage currentPage = pageTracker().getCurrentPage();
            if (currentPage.isWatchlist()) {
                if (!currentPage.isReadOnly() && (!currentPage.getRows().isEmpty() || m_quotesSubscription.isPendingLoad())) {
                    onAddQuote();
                } else if (currentPage.isReadOnly()) {
                    copyCurrentPage();
                }
            }
        } else {
            // Rows whose search item is not selectable ignore the click.
            if (row.getSearchItem().isSelectable()) {
                // A contract whose quotes come as snapshots shows its snapshot. Otherwise the first
                // click on a collapsed expandable row expands it, and a later click opens contract
                // details.
                if (MarketDataUtils.isRefreshable(row.getSearchItem().getConid())) {
                    SnapshotDialog.showForRecord(activity(), row.getRecord());
                } else if (!row.isExpandable() || row.isExpanded()) {
                    openContractDetails(quotesAdapter, row);
                } else if (!row.isExpanded()) {
                    quotesAdapter.isExpandable(position);
                }
            }
        }
    }

    /**
     * Sends the clicked row plus every sorted row as extras, so the details screen can move
     * between the page's contracts.
     */
    protected void openContractDetails(QuotesAdapter quotesAdapter, WatchlistRow row) {
        if (row == null) {
            AppLog.error("Attempt to open Contract Details for null row");
        }
        SearchResultItem searchItem = row.getSearchItem();
        if (searchItem == null) {
            AppLog.error("Failed to open Contract Details since row is undefined or fake.");
            return;
        }
        OrderRecord record = row.getRecord();
        if (record == null) {
            AppLog.error("Attempt to open Contract Details: record is not set into the Row.");
            return;
        }
        // The header is not counted, and a trailing placeholder is dropped: e.g. 12 items with a
        // header and a placeholder give 10 contracts.
        int rowCount = quotesAdapter.getItemCount() - (quotesAdapter.hasHeader() ? 1 : 0);
        if (quotesAdapter.getRow(rowCount - 1).isPlaceholder()) {
            rowCount--;
        }
        ActivityExtras[] values = new ActivityExtras[rowCount];
        for (int i = 0; i < rowCount; i++) {
            WatchlistRow qRow = quotesAdapter.getSortedRow(i);
            values[i] = new ActivityExtras(qRow.getSearchItem());
        }
        Intent intent = createOpenContractDetailsIntent(searchItem, record, values);

        m_behaviour.launchContractDetails(intent);
    }

    /**
     * The clicked contract carries its record data; the full page list goes under
     * "atws.quotes.contracts".
     */
    protected Intent createOpenContractDetailsIntent(SearchResultItem item, OrderRecord record, ActivityExtras[] values) {
        Intent data = new Intent(getContext(), AppHolder.instance().contractDetailsActivity());
        data.putExtra("atws.contractdetails.data", new ActivityExtras(item, record.getRecordData()));
        data.putExtra("atws.quotes.contracts", values);
        return data;
    }

    // keeps only the rows listed in orderedSymbols, in that order; returns whether any row remains
    private boolean merge(List<WatchlistRow> rows, String[] orderedSymbols) {
        // rowsToRemove is used twice: first for rows to drop, then for the kept rows in their new
        // order.
        List<WatchlistRow> rowsToRemove = new ArrayList<>();
        String[] currentOrder = getConidExchArray(rows);

        for (int i = 0; i < currentOrder.length; i++) {
            String conidExch = currentOrder[i];
            // Placeholder rows have a null conid, so they are never removed here.
            if (conidExch != null && getQuoteIndex(orderedSymbols, conidExch) == -1) {
                rowsToRemove.add(rows.get(i));
            }
        }

        // Rows missing from orderedSymbols are removed through the subscription before the page
        // model is rebuilt.
        m_quotesSubscription.removeRows(rowsToRemove);

        // Conids are read again because removal shifted the row positions.
        currentOrder = getConidExchArray(rows);
        QuotePage quotePage = m_quotesSubscription.getSorter().getCurrentPage();

        quotePage.clearRows();
        rowsToRemove.clear();

        // E.g. rows [A, B, C, placeholder] with orderedSymbols [C, A]: B is removed, the page gets
        // C then A, and rows becomes [C, A, footer].
        for (String conidEx : orderedSymbols) {
            if (conidEx != null) {
                int index = getQuoteIndex(currentOrder, conidEx);
                if (index != -1) {
                    WatchlistRow row = rows.get(index);
                    QuotesPageTracker.addRowToPage(quotePage, row.getSearchItem());
                    rowsToRemove.add(row);
                }
            }
        }

        rows.clear();
        rows.addAll(rowsToRemove);

        boolean result = !rows.isEmpty();

        // A footer row is appended only when some row remains; the old placeholder is not carried
        // over.
        if (result) {
            rows.add(new FooterRow());
        }
        // The reordered page is committed and the adapter is resorted, so the table shows the new
        // order.
        pageTracker().commit();
        getCurrentAdapter().resortAndRefresh();

        return result;
    }

    /**
     * Returns the first index equal to value, skipping null entries, or -1 when there is none.
     */
    private static int getQuoteIndex(final String[] array, final String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null && array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Placeholder positions stay null, so the indices match the positions in rows.
     */
    static String[] getConidExchArray(List<WatchlistRow> rows) {
        String[] result = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).isPlaceholder()) {
                continue;
            }
            result[i] = rows.get(i).getSearchItem().getConid();
        }
        return result;
    }

    /**
     * Empty names are ignored; the tab text changes only when a tab exists for the current index.
     */
    private void renamePage(final String nextPageName) {
        if (!AppLog.isEmpty(nextPageName)) {
            pageTracker().setPageName(nextPageName);
            if ((m_tabView != null) && (m_tabView.getTabCount() > currentPageIndex())) {
                m_tabView.getTabAt(currentPageIndex()).setText(nextPageName);
            }
        }
    }

    /**
     * An unknown page name, index -1, leaves the current page as it is.
     */
    public void goToPage(String pageName) {
        int pageIndex = pageTracker().indexOfPage(pageName);
        if (pageIndex != -1) {
            gotoPage(pageIndex);
        }
    }

    public void gotoPage(int index) {
        m_pageSwiper.gotoPage(index);
    }

    public void gotoPage(int index, Runnable nextAction) {
        m_pageSwiper.gotoPage(index, nextAction);
    }

    public void showNextPage() {
        m_pageSwiper.gotoNext();
    }

    public void showPrevPage() {
        m_pageSwiper.gotoPrev();
    }

    /**
     * Adds one unselected tab per tracker page plus a trailing new-watchlist tab; the selection is
     * posted so it runs after the tabs have been added.
     */
    private void initTabs() {
        List<QuotePage> pages = pageTracker().getPages();
        for (QuotePage page : pages) {
            String pageName = pageTracker().getPageName(page);
            m_tabView.addTab(m_tabView.newTab().setText(pageName), false);
        }
        m_tabView.addTab(m_tabView.newTab().setText(ResourceStrings.getString(R.string.NEW_WATCHLIST_CAPTION)), false);
        m_tabView.post(new Runnable() {
            @Override
            public void run() {
                int indexToSelect = currentPageIndex();
                // A non-negative index in the arguments wins over the tracker's index unless the
                // fragment was restored or refreshIfNeeded asked to ignore it.
                int indexFromIntent = getArguments().getInt("atws.form.quotes.id_or_name", -1);
                if (indexFromIntent > -1 && !m_ignoreInitialTabIndex) {
                    AppLog.info(String.format("intent instruction to select %s Tab", indexFromIntent));
                    indexToSelect = indexFromIntent;
                }
                // An index beyond the tab count selects nothing.
                if (m_tabView.getTabCount() > indexToSelect) {
                    m_tabView.getTabAt(indexToSelect).select();
                }
            }
        });
    }

    /**
     * Selects the tab of the tracker's current index; a missing tab view or tab is skipped.
     */
    protected void updatePageIndicator() {
        int pageIndex = currentPageIndex();
        if ((m_tabView != null) && (m_tabView.getTabCount() > pageIndex)) {
            m_tabView.getTabAt(pageIndex).select();
        }
    }

    /**
     * Empty conids do nothing; otherwise the adapter's expand state is refreshed and expand level
     * -1 is applied to that conid.
     */
    public void expandRow(String conid, boolean scrollTo) {
        if (AppLog.isNotEmpty(conid)) {
            final QuotesAdapter adapter = getCurrentAdapter();
            adapter.refreshExpandState();
            adapter.applyExpandLevel(conid, -1);
            if (scrollTo && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scroll goes through the UI thread and then a post on the list, so it
                        // runs after the list has laid out the expanded rows.
                        List<WatchlistRow> rows = adapter.getSortedRows();
                        WatchlistRow selectedRow = (WatchlistRow) adapter.getSelectedRow();
                        if (rows != null && selectedRow != null) {
                            int rowIndex = rows.indexOf(selectedRow);
                            PageHolder<QuotesAdapter> current = getCurrPageControlHolder();
                            if (rowIndex >= 0 && (current != null)) {
                                final OneWayScrollPaceableRecyclerView recyclerView = current.getRecyclerView();
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollToRowIndex(recyclerView, rowIndex);
                                    }
                                });
                            }
                        }
                    }

                    private void scrollToRowIndex(final OneWayScrollPaceableRecyclerView rView, int offset) {
                        rView.scrollToRow(offset);
                    }
                });
            }
        }
    }

    /**
     * Builds the tabs and installs the selection listener; selecting the new-watchlist tab offers
     * the add dialog instead of changing page.
     */
    protected void createPageIndicator() {
        m_tabView = (TabLayout) findViewById(R.id.tabs);
        initTabs();
        m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabPageIndex = tab.getPosition();
                CharSequence tabText = tab.getText();

                // The new-watchlist tab is recognised by its caption text, not by its position.
                if (tabText.equals(ResourceStrings.getString(R.string.NEW_WATCHLIST_CAPTION))) {
                    // Below the page limit the add-page dialog opens; at the limit a snackbar
                    // shows the limit and the swiper stays on the current page.
                    if (pageTracker().getPageCount() < pageNumberLimit()) {
                        showDialog(103);
                    } else {
                        ViewUtils.showSnackBar(getActivity(), getView(), ResourceStrings.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(pageNumberLimit())), false);
                        m_pageSwiper.gotoPage(currentPageIndex());
                    }
                } else if (tabPageIndex != currentPageIndex()) {
                    m_pageSwiper.gotoPage(tabPageIndex);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // currently not implemented
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // currently not implemented
            }
        });

        updatePageIndicator();
    }

    private void initTabsAndUpdateIndicators() {
        initTabs();
        updatePageIndicator();
    }

    /**
     * Matches the upper-cased text as a prefix of each item's symbol, name or description on every
     * page, keeping one item per model.
     */
    public void searchForTicker(CharSequence text) {
        if (m_pageSwiper != null) {
            String trim = text.toString().trim();
            // Blank text does nothing.
            if (trim.length() == 0) {
                return;
            }
            String toSearchFor = trim.toUpperCase();
            List<SearchResultItem> toDisplay = new ArrayList<>();
            List<ActivityModel> foundModels = new ArrayList<>();
            List<QuotePage> pages = pageTracker().getPages();
            int pagesCount = pages.size();
            int pageIndex = -1;
            String pageHint = null;
            for (int i = 0; i < pagesCount; i++) {
                List<SearchResultItem> rows = pages.get(i).getRows();
                int rowsCount = rows.size();

                for (int k = 0; k < rowsCount; k++) {
                    SearchResultItem item = rows.get(k);
                    String symbol = item.getSymbol();
                    boolean toStore =
                            (AppLog.isNotEmpty(symbol) && symbol.toUpperCase().startsWith(toSearchFor)) ||
                                    (AppLog.orEmpty(item.getName()).toUpperCase().startsWith(toSearchFor)) ||
                                    (AppLog.orEmpty(item.getDescription()).toUpperCase().startsWith(toSearchFor));

                    if (toStore) {
                        ActivityModel tModel = item.getModel();
                        if (!foundModels.contains(tModel)) {
                            toDisplay.add(item);
                            foundModels.add(tModel);
                            // Keeps the key and page of the last match; they are used only when
                            // there is exactly one match.
                            pageHint = (tModel = item.getModel()) == null ? null : tModel.getKey();
                            pageIndex = i;
                        }
                    }
                }
            }

            int resultSetSize = toDisplay.size();
            // No match shows a toast, one match goes to its page and expands it, and several
            // matches open the search results screen.
            if (resultSetSize == 0) {
                int question_mark = R.string.NO_TICKERS_FOUND;
                String msg = ResourceStrings.getString(question_mark);
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            } else if (resultSetSize == 1) {
                final String key = pageHint;
                gotoPage(pageIndex, new Runnable() {
                    @Override
                    public void run() {
                        expandRow(key, true);
                    }
                });
            } else {
                displaySearchResultsActivity(toSearchFor, toDisplay, resultSetSize);
            }
            // Cleared after a search runs, so searchForTickerIfNeeded does not repeat it.
            m_toSearchFor = null;
        } else {
            // Replayed by searchForTickerIfNeeded once onResumeGuarded has built the swiper.
            m_toSearchFor = text; // postpone search until the page view is ready
        }
    }

    void searchForTickerIfNeeded() {
        if (m_toSearchFor != null) {
            searchForTicker(m_toSearchFor);
        }
    }

    /**
     * Returns false for this host.
     */
    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    /**
     * Expanded-row data is dropped when there is no current adapter.
     */
    @Override
    public void onExpandedRowDataUpdate(final ExpandedRowData data) {
        final QuotesAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.updateExpanded(data);
        }
    }

    /**
     * The symbol is always added to the batch; the first one opens dialog 6, and later ones
     * rewrite the open dialog's message.
     */
    @Override
    public void showDataAvailabilityDialog(String symbol, DataItem data) {
        m_dataAvailabilityStorage.addSymbol(symbol, data);

        if (m_mktDataDialog == null) {
            showDialog(6);
        } else {
            final androidx.appcompat.app.AlertDialog aDialog = m_mktDataDialog;
            aDialog.setMessage(m_dataAvailabilityStorage.getSymbolsMessage());
        }
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    /**
     * Null when there is no subscription; the tracker is the subscription's sorter.
     */
    @Override
    public QuotesPageTracker pageTracker() {
        return quotesSubscription() == null ? null : quotesSubscription().getSorter();
    }

    /**
     * Page views are inflated without a parent; the swiper places them, and the holder wires the
     * list.
     */
    @Override
    public PageHolder<QuotesAdapter> createPageViewHolder(QuotesAdapter adapter) {
        View view = m_inflater.inflate(R.layout.quote_page, null, false);
        OneWayScrollPaceableRecyclerView recyclerView = (OneWayScrollPaceableRecyclerView) view.findViewById(R.id.quotes_list);
        return new PageViewHolder(adapter, view, recyclerView);
    }

    /**
     * NEXT gives current + 1, PREVIOUS gives current - 1, null gives the current index, and any
     * other target gives its own index; e.g. current 2 with NEXT gives 3.
     */
    @Override
    public int resolveIndex(PageTarget target) {
        return target == PageTarget.NEXT ? currentPageIndex() + 1 : target == PageTarget.PREVIOUS ? currentPageIndex() - 1 : target == null ? currentPageIndex() : target.getIndex();
    }

    /**
     * The user's auto-refresh choice is applied to the batched symbols before the batch is
     * cleared.
     */
    @Override
    public void onDataAvailabilitySelected(boolean isAutoRefreshEnabled) {
        m_dataAvailabilityStorage.applyDataAvailability(isAutoRefreshEnabled);
        clearStorage();
    }

    /**
     * Clears the batch and forgets the dialog, so the next symbol opens dialog 6 afresh; the table
     * is redrawn to show the new state.
     */
    @Override
    public void clearStorage() {
        m_dataAvailabilityStorage.clear();
        m_mktDataDialog = null;
        getActivity().removeDialog(6);
        getCurrentAdapter().notifyDataSetChanged();
    }

    @Override
    public String getMdDialogMessage() {
        return m_dataAvailabilityStorage.getSymbolsMessage().toString();
    }

    /**
     * Copies the first resultSetCount items into extras; the search term is passed as the page
     * name.
     */
    public void displaySearchResultsActivity(String searchTerm, List<SearchResultItem> toDisplay, int resultSetCount) {
        Intent intent = new Intent(this.getContext(), QuotesSearchActivity.class);
        ActivityExtras[] extras = new ActivityExtras[resultSetCount];
        for (int i = 0; i < resultSetCount; i++) {
            SearchResultItem resultItem = toDisplay.get(i);
            extras[i] = new ActivityExtras(resultItem);
        }
        intent.putExtra("atws.quotes.contracts", extras);
        intent.putExtra("atws.quotes.pageName", searchTerm);
        m_behaviour.launchSearchResults(intent);
    }

    protected void onAddQuote() {
        onAddQuote(null);
    }

    /**
     * The query is optional; the chosen launcher decides the request code, which
     * onActivityResultInt later routes to onAddContracts.
     */
    public void onAddQuote(final String contractQuery) {
        Intent intent = new Intent(this.getContext(), QueryContractActivity.class);
        if (contractQuery != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", contractQuery);
        }
        intent.putExtra("atws.form.selectcontract.returnToParent", true);
        m_behaviour.launchAddQuote(intent);
    }

    /**
     * Copies the current page; on success the pages are reloaded and the tabs rebuilt as after a
     * tab edit, and on failure the reason is shown in a snackbar.
     */
    public void copyCurrentPage() {
        QuotesPageTracker tracker = pageTracker();
        QuotePage page = tracker.getCurrentPage();
        final StringResultCallback callback = new StringResultCallback() {
            @Override
            public void onResult(Object result) {
                QuotesSubscription subscription = SubscriptionKeys.getQuotesSubscription();
                if (subscription != null) {
                    subscription.reloadPages(false);
                }
                onTabsEdited();
            }

            @Override
            public void onFailure(String failReason) {
                ViewUtils.showSnackBar(getActivity(), getView(), failReason, false);
            }
        };
        QuotesPageTracker.copyPage(page, callback);
    }

    /**
     * Posted on the root view so the rebind happens after the current layout pass;
     * PageViewHolder.onBind then recomputes the visible rows.
     */
    void onQuotesAdapterChanged() {
        WatchlistRow.log("BQF.onQuotesAdapterChanged() updateVisibleRows...");
        final BaseQuotesFragment<T> fragment = this;
        m_rootView.post(new Runnable() {
            @Override
            public void run() {
                PageHolder<QuotesAdapter> current = fragment.getCurrPageControlHolder();
                if (current != null) {
                    current.onBind();
                }
            }
        });
    }

    private OneWayScrollPaceableRecyclerView getCurrentRecyclerView() {
        OneWayScrollPaceableRecyclerView recyclerView = null;
        PageHolder<QuotesAdapter> current = getCurrPageControlHolder();
        if (current != null) {
            recyclerView = current.getRecyclerView();
        }
        return recyclerView;
    }

    /**
     * Wires one page's list: horizontal scroll turns into page navigation, row clicks go to
     * onListItemClick, and vertical scroll drives row subscription.
     */
    private class PageViewHolder extends PageHolder<QuotesAdapter> {
        private final VisibleRowsScrollListener scrollListener;
        private final OneWayScrollPaceableRecyclerView listView;

        PageViewHolder(QuotesAdapter adapter, View view, OneWayScrollPaceableRecyclerView recyclerview) {
            super(adapter, view, recyclerview);
            this.listView = recyclerview;
            // The page's list gets its layout manager and adapter at once; binding reads both.
            adapter.attachView(recyclerview);
            // Item animations are turned off on the list.
            recyclerview.addItemDecoration(new RowSpacingDecoration(BaseQuotesFragment.this.getContext()));
            recyclerview.setItemAnimator(null);
            final PageViewHolder holder = this;
            recyclerview.setHScrollListener(rightLeft -> holder.onHorizontalScroll(rightLeft));
            recyclerview.setOnRowClickListener(m_listItemClick);

            scrollListener = new VisibleRowsScrollListener();
            recyclerview.addOnScrollListener(scrollListener);
            // The page view's tag holds its list.
            view.setTag(recyclerview);
        }

        private void onHorizontalScroll(boolean rightLeft) {
            m_pageSwiper.navigate(rightLeft);
        }

        /**
         * A bind forces a visible-row update even when the subscribed frame already covers the
         * viewport.
         */
        @Override
        public void onBind() {
            super.onBind();
            scrollListener.updateVisibleRows(listView, true);
        }

        /**
         * Removes the scroll, row click and horizontal scroll listeners that the constructor
         * installed.
         */
        @Override
        public void onUnbind() {
            super.onUnbind();

            OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
            recyclerView.setHScrollListener(null);
            recyclerView.setOnRowClickListener(null);
            recyclerView.removeOnScrollListener(scrollListener);
        }
    }

    /**
     * RecyclerView.OnScrollListener subscribes/unsubscribes visible(+-MIN_EXTRA_ROWS_TO_SUBSCRIBE) rows only.
     */
    private class VisibleRowsScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Set when scroll events arrive while settling after a fling; the update is then done once
         * the scroll becomes idle.
         */
        private boolean flingBlocked;
        private int lastScrollState;
        /**
         * Cached bounds of the last subscribed frame, used to skip updates while the visible rows
         * stay inside it.
         */
        private int firstSubscribedRow = 0;
        private int lastSubscribedRow = 0;

        /**
         * When a blocked fling comes to rest, the visible rows are updated once.
         */
        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            lastScrollState = newState;
            final boolean isIdle = lastScrollState == RecyclerView.SCROLL_STATE_IDLE;
            if (flingBlocked && isIdle) {
                flingBlocked = false;

                if (Control.isDemoMode()) {
                    AppLog.info("SCROLL_STATE_IDLE -> subscribeRows...");
                }
                updateVisibleRows(recyclerView, false);
            }
        }

        /**
         * Updates during a settling fling are deferred and only flagged; other scroll events
         * update the visible rows at once.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();

            int firstVisibleRow = layoutManager.getFirstVisibleRow();
            int lastVisibleRow = layoutManager.getLastFilledRow();
            if (Control.isDemoMode()) {
                AppLog.info("onScrolled: first=" + firstVisibleRow + "; last=" + lastVisibleRow + "; lastState=" + lastScrollState + "; flingBlock=" + flingBlocked);
            } else if (DeviceInfo.isSimulatorActive()) {
                WatchlistRow.log("BQF.onScrolled() dx=" + dx + "; dy=" + dy + "; first=" + firstVisibleRow + "; last=" + lastVisibleRow + "; m_lastState=" + lastScrollState + "; flingBlock=" + flingBlocked);
            }
            if (lastScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                WatchlistRow.log("BQF.onScrolled() updateVisibleRows ignored: flingBlock: lastState == RecyclerView.SCROLL_STATE_SETTLING");
                flingBlocked = true;
                return;
            } else {
                flingBlocked = false;
                updateVisibleRows(recyclerView, false);
            }
        }

        /**
         * E.g. layout rows 31 to 50 become 30 to 49; with a 20-row viewport the extra is max(5,
         * 10) = 10, so rows 20 to 59, capped at the item count, are marked visible.
         */
        private void updateVisibleRows(RecyclerView recyclerView, boolean force) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();

            int firstVisibleRow = layoutManager.getFirstVisibleRow() - 1;
            int lastVisibleRow = s_simulateShortVisibleQuotesFrame ? firstVisibleRow : layoutManager.getLastFilledRow() - 1;

            if ((AppLog.isDebugLogging() && FeatureSetting.isDebugEnabled())) {
                AppLog.info(" updateVisibleRows: force=" + force + "; first=" + firstVisibleRow + "; last=" + lastVisibleRow + "; current: first=" + firstSubscribedRow + "; last=" + lastSubscribedRow);
            } else {
                WatchlistRow.log("BQF.updateVisibleRows() force=" + force + "; first=" + firstVisibleRow + "; last=" + lastVisibleRow + "; current: first=" + firstSubscribedRow + "; last=" + lastSubscribedRow);
            }

            // Unless forced, nothing changes while the visible range lies inside the last
            // subscribed frame.
            if ((firstVisibleRow >= firstSubscribedRow) && (lastSubscribedRow >= lastVisibleRow) && !force) {
                if (DeviceInfo.isSimulatorActive()) {
                    WatchlistRow.log("BQF.updateVisibleRows() do nothing - all visible rows are inside of subscribed rows frame: first=" + firstVisibleRow + "; last=" + lastVisibleRow + "; current: first=" + firstSubscribedRow + "; last=" + lastSubscribedRow);
                }
            } else {
                WatchlistTable currentPageAtm = (WatchlistTable) recyclerView.getAdapter();
                List<WatchlistRow> rows = currentPageAtm.getSortedRows();

                int viewportRowsCount = getViewportRowsCount();
                int extraVisibleRows = s_simulateShortVisibleQuotesFrame ? 1 : Math.max(MIN_EXTRA_ROWS_TO_SUBSCRIBE, viewportRowsCount / 2);
                int itemCount = currentPageAtm.getItemCount();

                // The frame is clamped to 0 at the start and to the item count at the end.
                firstSubscribedRow = Math.max(0, firstVisibleRow - extraVisibleRows);
                lastSubscribedRow = Math.min(lastVisibleRow + extraVisibleRows, itemCount);

                AppLog.log("  new frame: firstVisibleRow=" + firstSubscribedRow + "; lastVisibleRow=" + lastSubscribedRow + "; viewportRowsCount=" + viewportRowsCount, true);

                for (int i = 0, n = rows.size(); i < n; i++) {
                    WatchlistRow row = rows.get(i);
                    row.setVisible(i >= firstSubscribedRow && i <= lastSubscribedRow);
                }
                // Visibility flags are set either way, but subscribeRows runs only while the
                // adapter still reports isRefreshNeeded.
                if (currentPageAtm.isRefreshNeeded()) {
                    // The existing comment above covers this check; visibility flags are updated
                    // in both branches.
                    quotesSubscription().subscribeRows();
                } else {
                    AppLog.warn("VScrollListener.updateVisibleRows skipped subscribe since already unsubscribed");
                }
            }
        }
    }

    /**
     * Maps page navigation onto the page tracker: it detaches the outgoing adapter before a change
     * and loads, activates and attaches the incoming one after it.
     */
    public class PageSwiper extends PageSwiperBase<QuotesAdapter>{

        private long animationStartNanos;

        PageSwiper(PagedHost<QuotesAdapter> pagerHost, int viewId, boolean preloadCurrentPageOnly) {
            super(pagerHost, viewId, preloadCurrentPageOnly);
        }

        /**
         * Forward and backward navigation are allowed only when a tracker exists and it permits
         * the move.
         */
        @Override
        protected boolean canNavigate() {
            return pageTracker() != null && pageTracker().canNavigateForward();
        }

        @Override
        protected boolean canNavigateBack() {
            return pageTracker() != null && pageTracker().canNavigateBackward();
        }

        /**
         * The outgoing adapter is detached, paused and marked inactive, and its layout manager
         * stops filling on layout during the change.
         */
        @Override
        protected void onBeforeChange(PageTarget target) {
            if (UiDebugFlags.enabled) {
                UiDebugFlags.logEvent("onBeforeChange");
                animationStartNanos = System.nanoTime();
            }

            QuotesPageTracker tracker = pageTracker();
            if (tracker != null) {
                PageHolder<QuotesAdapter> current = getCurrentHolder();
                if (current != null) {
                    QuotesAdapter currentAdapter = current.getAdapter();
                    WatchlistRow.log("QuotePageSwiper.onBeforeChange page index " + resolveIndex(target) + "; currentPageIndex:" + tracker.getCurrentIndex() + "; page:" + currentAdapter.getPage() + "; isSubscribed=" + currentAdapter.isRefreshNeeded());
                    currentAdapter.detachView(current.getRecyclerView());
                    currentAdapter.pauseUpdates();
                    currentAdapter.markInactive();

                    FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) current.getRecyclerView().getLayoutManager();
                    layoutManager.setFillOnLayout(false);
                }
            } else {
                AppLog.warn("onBeforeChange with no current page");
            }
        }

        @Override
        protected void onAnimationStarted() {
            if (UiDebugFlags.enabled) {
                AppLog.error("animationStarted in " + (System.nanoTime() - animationStartNanos) / 1e6 + " ms");
                UiDebugFlags.traceEvent("animationStarted");
            }
        }

        /**
         * The tracker's index is set first, because later calls such as updatePageIndicator and
         * refreshView read it.
         */
        @Override
        protected void onAfterChange(PageTarget target) {
            m_tabView.setEnabled(true);

            int pageIndex = resolveIndex(target);
            pageTracker().setCurrentIndex(pageIndex);

            PageHolder<QuotesAdapter> holder = getCurrentHolder();
            if (holder == null) {
                // Adds a holder when none is current, so the adapter steps below always have one.
                addPageHolder(); // makeSure a current holder is always in place
                holder = getCurrentHolder();
            }
            QuotesAdapter currentAdapter = holder.getAdapter();

            if (BaseQuotesFragment.this instanceof QuotesFragment) {
                WatchlistRow.log("onAfterChange.currentAdapter.loadPage:" + currentAdapter.getPage());
            }
            currentAdapter.loadPage(currentAdapter.getPage());
            currentAdapter.setRowListener(m_tableRowListener);

            // Runs before activate, so forced unsubscribes on any page come before the new page
            // subscribes.
            notifyForcefulUnsubscribe();

            currentAdapter.activate();
            updatePageIndicator();

            checkDataAvailability();

            RecyclerView recyclerView = holder.getRecyclerView();
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            // Fill on layout, turned off in onBeforeChange, is turned back on before the adapter
            // is reattached and the list is laid out again.
            layoutManager.setFillOnLayout(true);

            currentAdapter.attachView(recyclerView);
            layoutManager.requestRelayout(false);
            scheduleRefresh(currentAdapter);

            quotesSubscription().reset();

            if (UiDebugFlags.enabled) {
                AppLog.error("animationFinished in " + (System.nanoTime() - animationStartNanos) / 1e6 + " ms");
            }
            getActivity().removeDialog(82);
        }

        /**
         * Calls forceUnsubscribe(false) on every holder's adapter and logs the pages for which it
         * reports true.
         */
        private void notifyForcefulUnsubscribe() {
            for(PageHolder<QuotesAdapter> holder : getHolders()) {
                QuotesAdapter adapter = holder.getAdapter();
                if (adapter.forceUnsubscribe(false)) {
                    WatchlistRow.log("page " + adapter.getPage() + " was forcefully unsubscribed while subscribing other page");
                }
            }
        }

        @Override
        protected void onAfterChangeStarted(View newHolderView) {
            if (UiDebugFlags.enabled) {
                UiDebugFlags.logEvent("onAfterChange+");
            }
        }

        void gotoPage(int page) {
            gotoPage(page, null);
        }

        /**
         * A higher index animates forward, a lower index animates backward, and the same index
         * jumps without animation; nextAction is passed on in all three cases.
         */
        void gotoPage(int page, Runnable nextAction) {
            PageTarget target = new PageTarget(page);
            int currentIndex = currentPageIndex();
            if (page > currentIndex) {
                animateForward(target, nextAction);
            } else if (page < currentIndex) {
                animateBackward(target, nextAction);
            } else {
                AppLog.info("QuotePageSwiper.gotoPage() no page change animation required");
                jumpTo(target, nextAction);
            }
        }

        /**
         * After the base rebuild the swiper goes back to the tracker's current index, so
         * refreshIfNeeded keeps the user on the same page.
         */
        @Override
        public void refreshView() {
            super.refreshView();
            int pageIndex = pageTracker().getCurrentIndex();
            AppLog.info("QuotePageSwiper.refreshView() pageIndex=" + pageIndex);
            gotoPage(pageIndex);
        }

        void reloadCurrentPage() {
            PageHolder<QuotesAdapter> currentHolder = getCurrentHolder();
            if (currentHolder != null) {
                scheduleRefresh(currentHolder.getAdapter());
            }
        }

        /**
         * Adapters that need a deferred refresh get refreshRows 600 ms later on the current list,
         * and the refresh is dropped when there is no current holder; others redraw at once.
         */
        private void scheduleRefresh(QuotesAdapter adapter) {
            if (adapter.needsDeferredRefresh()) {
                PageHolder<QuotesAdapter> currentHolder = m_pageSwiper.getCurrentHolder();
                if (currentHolder != null) {
                    currentHolder.getRecyclerView().postDelayed(() -> refreshAdapter(adapter), ANIMATION_DELAY * 2);
                }
            } else {
                adapter.redraw();
            }
        }

        private static void refreshAdapter(QuotesAdapter adapter) {
            adapter.refreshRows();
        }
    }

    /**
     * How the search results, contract details and add-quote screens are started; onCreateGuarded
     * chooses the implementation.
     */
    private interface IntentLauncher {
        void launchSearchResults(final Intent intent);

        void launchContractDetails(Intent intent);

        void launchAddQuote(Intent intent);
    }

    /**
     * usual intent handling - start new Activity with results
     **/
    private class DefaultIntentLauncher implements IntentLauncher {
        @Override
        public void launchSearchResults(Intent intent) {
            getActivity().startActivityForResult(intent, ActivityRequestCodes.ADD_CONTRACT);
        }

        @Override
        public void launchContractDetails(Intent intent) {
        }

        @Override
        public void launchAddQuote(Intent intent) {
            getActivity().startActivityForResult(intent, ActivityRequestCodes.ADD_CONTRACTS);
        }
    }

    /**
     * Contract details are started for a result under ADD_CONTRACTS, so contracts returned from
     * that screen go through onAddContracts.
     */
    private class ExtendedIntentLauncher implements IntentLauncher {
        @Override
        public void launchSearchResults(final Intent intent) {
            BaseQuotesFragment.this.getActivity().startActivityForResult(intent, ActivityRequestCodes.ADD_CONTRACT);
        }

        @Override
        public void launchContractDetails(Intent intent) {
            BaseQuotesFragment.this.getActivity().startActivityForResult(intent, ActivityRequestCodes.ADD_CONTRACTS);
        }

        @Override
        public void launchAddQuote(Intent intent) {
            BaseQuotesFragment.this.getActivity().startActivityForResult(intent, ActivityRequestCodes.ADD_CONTRACTS);
        }
    }
}
