/*
 * Coordinates contract search for the search screens and keeps its state between them. startSearch
 * trims and stores the text, schedules the reload or type-ahead task, sends any still-pending
 * request id to Control, and starts a new search through ContractSelection, which reports back
 * through onSearchResults and onSearchError. Results that match the current text are stored and
 * handed to a QueryContractActivity by typeGroupTask. Selection callbacks schedule the exit tasks,
 * and a quick-add change runs actionTask, which picks the next screen to launch. openWhenLoaded
 * waits up to 3 seconds for a contract record to report a reference id, then schedules the
 * wheel-open task.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;

import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OrderRecord;

import columns.ColumnIds;
import columns.ColumnSpec;

import utils.AppLog;

import atws.activity.base.ContractResultDialog;
import atws.activity.combo.ComboSubscription;
import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.selection.ContractSelection;
import atws.shared.activity.selection.ContractSelectionListener;
import atws.shared.app.WorkerThread;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;
import atws.shared.util.ActivityRequestCodes;

import search.result.SearchResultItem;

import contract.Contract;
import contract.ContractDetail;
import contract.ContractInfo;
import contract.ContractInfo2;
import contract.ContractItem;
import contract.SearchRequest;
import contract.SecTypeConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity selectContract presenter.
 */
public class ContractSelectPresenter extends ActivityBase<AbstractContractSelectActivity> implements ContractSelectionListener {
    /**
     * Set by selectContract and cleared by the next onSearchResults, whether or not that batch
     * held a match.
     */
    private boolean pendingSelect;
    private boolean selectOnly;
    /**
     * Passed to typeGroupLoaded; it is reset to 0 when results or an error arrive for the current
     * text.
     */
    private int selectedIndex;
    /**
     * Holds the target of a pending select: results are matched to it by conid, and contractDetail
     * by security type.
     */
    private Contract contract;
    private ContractDetail contractDetail;
    private OrderModel orderModel;

    private boolean returnOnExit;
    private String searchText;
    private int[] selectedIds;
    /**
     * Reset to null whenever new results for the current text arrive.
     */
    private Boolean dataFlag;

    /**
     * While true, attachContractActivity attaches nothing; it is set whenever this presenter
     * launches another screen.
     */
    boolean launching;
    private final ActivityBase<AbstractContractSelectActivity>.DeferredTask reloadTask = new DeferredTask(true, null);
    private final DeferredRunTask deferredRun = new DeferredRunTask();
    private final TypeAheadLoadTask typeAheadTask = new TypeAheadLoadTask();
    private final TypeGroupLoadTask typeGroupTask = new TypeGroupLoadTask();
    /**
     * Scheduled by onQuickAddChanged. On a query screen it chooses between a web combo screen, the
     * future-spread screen, an option chain, or the chooser activity.
     */
    private final BackPressTask actionTask = new ActionTask() {
        @Override
        public void onRun() {
            Activity activity = getActivity();
            if (activity instanceof QueryContractActivity) {
                if (contractSelection.getMode().isWebEnabled()) {
                    if (contractSelection.getComboInfo() != null) {
                        if (contractSelection.isWebAppCombo()) {
                            // Futures combos use the FUTURES_OPTION key and all other combos use
                            // EQUITY_OPTION.
                            String securityType = ((contractSelection.getComboInfo().isFutures()) ? ContractInfo.FUTURES_OPTION : ContractInfo.EQUITY_OPTION).getKey();
                            Contract contract = contractSelection.getContract();
                            // Stays null for a contract that is not a stock, a future or an
                            // option.
                            String instrumentType = null;
                            if (contract.isStock()) {
                                instrumentType = ContractInfo.STOCK.getKey();
                            } else if (contract.isFuture()) {
                                instrumentType = ContractInfo.FUTURE.getKey();
                            } else if (contract.isOption()) {
                                instrumentType = ContractInfo.OPTION.getKey();
                            }
                            int conid = contract.getConid();
                            String symbol = contract.getSymbol();
                            String exchange = contract.getExchange();
                            Intent intent = WebAppComboActivity.getStartActivityIntent(activity, "" + conid, symbol, instrumentType, exchange, securityType, contractSelection.isQuickAdd());
                            startIntent(intent);
                        } else if (contractSelection.getComboInfo().isSpread()) {
                            String selectionResult = contractSelection.getSymbol();
                            // With more than one leg, the whole leg list is passed. With one leg,
                            // only the text before the first "@" of the selection symbol is
                            // passed: "X@Y" gives "X".
                            if (contractSelection.getComboSpec().getLegList().getItems().size() > 1) {
                                List<String> legs = new ArrayList<>();
                                legs.addAll(contractSelection.getComboSpec().getLegList().getItems());
                                Intent intent = FutureSpreadActivity.getStartActivityIntent(activity, selectionResult, legs, contractSelection.getContract().getSymbol(), contractSelection.isQuickAdd(), activity.getIntent().getIntExtra("atws.intent.counter", -1));
                                startIntent(intent);
                            } else {
                                Intent intent = FutureSpreadActivity.getStartActivityIntent(activity, contractSelection.getSymbol().split("@")[0], contractSelection.getComboSpec().getLegList().getItems().get(0), contractSelection.getContract().getSymbol(), contractSelection.isQuickAdd(), activity.getIntent().getIntExtra("atws.intent.counter", -1));
                                startIntent(intent);
                            }
                        } else if (contractSelection.getComboInfo().isFutures()) {
                            openOptionChain(activity, ContractInfo.FUTURES_OPTION.getKey());
                        } else {
                            openOptionChain(activity, ContractInfo.EQUITY_OPTION.getKey());
                        }
                    } else {
                        openOptionChain(activity, ContractInfo.EQUITY_OPTION.getKey());
                    }
                } else {
                    // In the chooser path the selection is reset, and launching is set so the
                    // chooser is not attached as the presenter's screen.
                    contractSelection.resetSelection();
                    launching = true;
                    Intent intent = new Intent(activity, ContractSelectActivity.class);
                    intent.putExtra("atws.selectcontract.quick_add_to_watchlist", quickAddToWatchlist);
                    // Passes on the counter extra of the current screen, or -1 if it has none.
                    intent.putExtra("atws.intent.counter", activity.getIntent().getIntExtra("atws.intent.counter", -1));
                    activity.startActivityForResult(intent, ActivityRequestCodes.SELECT_CONTRACT);
                }
            } else if (activity != null) {
                AppLog.logError("ContractSelect is called form activity=" + activity + "[" + activity.getClass().getName() + "];");
            } else {
                AppLog.logError("Activity is null for ContractSelect");
            }
        }
    };
    private final ExitSingleTask exitSingleTask = new ExitSingleTask();
    private final ExitMultiTask exitMultiTask = new ExitMultiTask();
    private final WheelOpenTask wheelTask = new WheelOpenTask();
    final ContractSelection contractSelection = new ContractSelection(this);
    private SearchRequest.SearchSource searchSource;
    private ArrayList<ContractItem> searchResults;
    private SearchType searchType;
    boolean quickAddToWatchlist = false;
    private boolean finishPending;
    private List<SearchResultItem> dialogItems;
    private String pendingRequestId;
    private boolean clearTop;

    @Override
    protected void attachActivity(Activity activity) {
        // Every activity attached here must be an AbstractContractSelectActivity, or the cast
        // throws.
        attachContractActivity((AbstractContractSelectActivity)activity);
    }

    public ContractSelectPresenter(BaseSubscription.SubscriptionKey activityKey) {
        super(activityKey);
        SubscriptionKeys.register(this);
    }

    @Override
    protected void clearState() {}

    /** The chooser (bound to this presenter too) finishes: the search screen under it goes on with the presenter. */
    @Override
    public void activityFinished(Activity activity) {
        if (activity instanceof ContractSelectActivity) {
            activityPaused(activity);
        } else {
            super.activityFinished(activity);
        }
    }

    public ContractSelection getContractSelection() {
        return contractSelection;
    }

    SearchType getSearchType() {
        return searchType;
    }

    String getSearchText() {
        return searchText;
    }

    public Boolean getDataFlag() {
        return dataFlag;
    }

    public boolean isFinishPending() {
        return finishPending;
    }

    public int[] getSelectedIds() {
        return selectedIds;
    }

    void setLaunching(boolean launching) {
        this.launching = launching;
    }

    void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    void setClearTop(boolean clearTop) {
        this.clearTop = clearTop;
    }

    public void setDataFlag(Boolean dataFlag) {
        this.dataFlag = dataFlag;
    }

    public void setFinishPending(boolean finishPending) {
        this.finishPending = finishPending;
    }

    public void setSelectedIds(int[] selectedIds) {
        this.selectedIds = selectedIds;
    }

    /**
     * Sets launching and adds CLEAR_TOP when clearTop is set. With an activity present, it
     * finishes that activity if a finish is pending and then starts the intent for the
     * SELECT_CONTRACT result; with no activity, only the flag changes.
     */
    private void startIntent(Intent intent) {
        launching = true;
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        Activity activity = getActivity();
        if (activity != null) {
            finishIfPending(activity);
            activity.startActivityForResult(intent, ActivityRequestCodes.SELECT_CONTRACT);
        }
    }

    public void finishIfPending(Activity activity) {
        // The flag is cleared before finish, so repeated calls finish the activity only once.
        if (finishPending) {
            finishPending = false;
            activity.finish();
        }
    }

    private void openOptionChain(Activity activity, String securityType) {
        Intent intent = OptionChainActivity.getStartActivityIntent(activity, contractSelection.getSymbol(), contractSelection.getContract().getSymbol(), securityType, contractSelection.isQuickAdd(), activity.getIntent().getIntExtra("atws.intent.counter", -1));
        // With clearTop set, the current combo subscription is unregistered and made inactive
        // before the new chain opens.
        if (clearTop) {
            ComboSubscription comboSubscription = SubscriptionKeys.getComboSubscription();
            if (comboSubscription != null) {
                SubscriptionKeys.removeComboSubscription(comboSubscription);
                comboSubscription.setActive(false);
            }
        }
        startIntent(intent);
    }

    void startSearch(String constraint, SearchRequest.SearchMode searchMode, String secType, SearchRequest.SearchSource searchSource) {
        // The trimmed text is what onSearchResults and onSearchError compare against, so replies
        // for any other constraint are ignored.
        searchText = constraint.trim();
        this.searchSource = searchSource;
        Activity activity = getActivity();
        if (activity instanceof QueryContractActivity) {
            // A query screen has its current task cleared and is shown an empty result list for
            // this source until the new results arrive.
            onClose();
            setSearchType(SearchType.UNSPECIFIED);
            ((QueryContractActivity) activity).typeGroupLoaded(null, null, 0, searchSource);
        }
        // This marks a type-group run that is already scheduled to be skipped; a later schedule,
        // such as the one from onSearchResults, clears the mark.
        typeGroupTask.markSkipNext();
        if (SearchRequest.SearchSource.TYPE_AHEAD == searchSource) {
            typeAheadTask.schedule();
        } else {
            reloadTask.schedule();
        }

        // The id of a search that has not been answered yet is sent to Control before the new
        // request starts.
        if (pendingRequestId != null) {
            Control.getInstance().sendRawMessage(pendingRequestId);
        }
        // The new id is kept until results for this text arrive or cancelPendingRequest runs.
        pendingRequestId = contractSelection.startSearch(searchText, searchMode, secType, searchSource);
    }

    /**
     * Searches by "symbol:conid" in NAME mode, such as "XYZ:42", and lets onSearchResults pick the
     * stored target out of the reply. This search does not change searchText or pendingRequestId.
     */
    void selectContract(boolean selectOnly, Contract contract, ContractDetail contractDetail, QueryContractActivity queryContractActivity) {
        this.contract = contract;
        this.contractDetail = contractDetail;
        this.pendingSelect = true;
        // queryContractActivity must not be null.
        this.returnOnExit = queryContractActivity.getReturnOnExit();
        this.selectOnly = selectOnly;
        this.reloadTask.schedule();
        contractSelection.startSearch(contract.getSymbol() + ":" + contract.getConid(), SearchRequest.SearchMode.NAME, null, SearchRequest.SearchSource.TRADITIONAL);
    }

    void cancelPendingRequest() {
        // Does nothing unless a request is outstanding; otherwise it sends the id, forgets it and
        // clears the current task.
        if (pendingRequestId != null) {
            Control.getInstance().sendRawMessage(pendingRequestId);
            pendingRequestId = null;
            onClose();
        }
    }

    void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    @Override
    public void onSearchResults(String constraint, ArrayList<ContractItem> contractItems) {
        // A detail matches when the conid and security type are equal and, for future types, the
        // normalized trading classes are equal as well. Because the loop does not stop, each
        // matching detail is selected in turn.
        if (pendingSelect) {
            for (ContractItem contractItem: contractItems) {
                if (contractItem instanceof Contract) {
                    Contract ctr = (Contract)contractItem;
                    if (ctr.getConid() == contract.getConid()) {
                        for (ContractDetail contractDetail: ctr.getDetails()) {
                            if (contractDetail.getSecType().equals(this.contractDetail.getSecType())) {
                                if (ContractInfo.fromKey(this.contractDetail.getSecType()).isFutureType()) {
                                    if (!SecTypeConstants.normalize(this.contractDetail.getTradingClass()).equals(SecTypeConstants.normalize(contractDetail.getTradingClass()))) {
                                        continue;
                                    }
                                }
                                // The price range of the stored detail is copied onto the fresh
                                // detail before it is selected.
                                contractDetail.setPriceRange(this.contractDetail.getRangeStart(), this.contractDetail.getRangeEnd());
                                typeGroupTask.schedule();
                                ContractSelection contractSelection = getContractSelection();
                                contractSelection.setReturnOnExit(returnOnExit);
                                contractSelection.prepareSelection();
                                contractSelection.selectContract(ctr, contractDetail, selectOnly);
                            }
                        }
                    }
                }

            }
            pendingSelect = false;
        }
        // Only results for the current text are stored. The index, data flag and selected ids are
        // reset and the list is handed over again through typeGroupTask.
        if (constraint.equals(searchText)) {
            pendingRequestId = null;
            searchResults = contractItems;
            selectedIndex = 0;
            dataFlag = null;
            selectedIds = null;
            typeGroupTask.schedule();
        }
    }

    void refreshTypeGroup() {
        typeGroupTask.schedule();
    }

    @Override
    public void onSearchError(String constraint, String message) {
        // Errors for other text are ignored. For the current text the results are dropped, the
        // message is shown and the current task is cleared.
        if (constraint.equals(searchText)) {
            searchResults = null;
            selectedIndex = 0;
            onMessage(message);
            setCurrentTask((LoadTask) null);
        }
    }

    @Override
    public void onQuickAddChanged(boolean state) {
        quickAddToWatchlist = state;
        actionTask.schedule();
    }

    @Override
    public void onInstrumentSelected(final ActivityExtras activityExtras) {
        // The extras are stored on the task before it is scheduled, so it runs with the latest
        // selection.
        exitSingleTask.setExtra(activityExtras);
        exitSingleTask.schedule();
    }

    @Override
    public void onInstrumentsSelected(final ActivityExtras[] activityExtras) {
        exitMultiTask.setExtras(activityExtras);
        exitMultiTask.schedule();
    }

    public enum SearchType {
        QUERY_RESULT,
        RECENT_SEARCH,
        UNSPECIFIED,
        TYPE_AHEAD_SEARCH
    }

    @Override
    public void onRefresh() {
        this.reloadTask.schedule();
    }

    @Override
    public void onMessage(final String message) {
        // The screen may be gone by the time this runs on the UI thread, so the activity is
        // checked for null.
        postToUi(new Runnable() {
            @Override
            public void run() {
                AbstractContractSelectActivity activity = (AbstractContractSelectActivity)getActivity();
                if (activity != null) {
                    activity.showMessage(message);
                }
            }
        });
    }

    protected void attachContractActivity(AbstractContractSelectActivity activity) {
        // Only a QueryContractActivity is attached, and only while no launch is in progress.
        if (!launching && activity instanceof QueryContractActivity) {
            super.attachActivity(activity);
        }
    }

    @Override
    protected void registerTasks() {
        setCurrentTask(reloadTask);
        setCurrentTask(typeAheadTask);
    }

    /**
     * Once it ends against a screen that is not a query screen, or with no screen at all, exited
     * makes later runs skip. On a query screen it clears finishPending, exits the screen with the
     * stored extras and makes itself the current task.
     */
    private abstract class ExitTask extends BackPressTask {
        private boolean exited;

        protected ExitTask() {
            super(false);
        }

        @Override
        protected boolean shouldSkip() {
            return exited;
        }

        @Override
        public void onBegin() {
            Activity activity = getActivity();
            if (activity instanceof QueryContractActivity) {
                exited = false;
                finishPending = false;
                performExit();
                setCurrentTask(this);
            } else if (activity != null) {
                exited = true;
                // A host that is not a query screen just returns OK and
                // finishes.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                exited = true;
            }
        }

        @Override
        protected void onPrepare() {
        }

        abstract void performExit();
    }

    private class ExitSingleTask extends ExitTask {
        private ActivityExtras extra;

        @Override
        void performExit() {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity)getActivity();
            if (activity != null) {
                ((QueryContractActivity) activity).exitActivity(extra);
            }
        }

        private void setExtra(ActivityExtras activityExtras) {
            extra = activityExtras;
        }
    }

    private class ExitMultiTask extends ExitTask {
        private ActivityExtras[] extras;

        @Override
        void performExit() {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity)getActivity();
            if (activity instanceof QueryContractActivity) {
                ((QueryContractActivity) activity).exitActivity(extras);
            }
        }

        private void setExtras(ActivityExtras[] activityExtras) {
            extras = activityExtras;
        }
    }

    /**
     * Turns the type-ahead loading indicator on when it begins and off when it ends.
     */
    private class TypeAheadLoadTask extends LoadTask {
        @Override
        protected void onCancel() {
        }

        @Override
        public void onBegin() {
            setLoading(true);
        }

        @Override
        public void onEnd() {
            setLoading(false);
        }

        private void setLoading(boolean loading) {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity)getActivity();
            if (activity != null) {
                activity.setTypeAheadLoading(loading);
            }
        }
    }

    private class TypeGroupLoadTask extends LoadTask {
        /**
         * Makes checkEmptyList run only once per schedule.
         */
        private boolean emptyListChecked;
        private boolean skipNext;

        /**
         * Each new schedule clears both the empty-list check and any skip mark.
         */
        @Override
        public void schedule() {
            emptyListChecked = false;
            skipNext = false;
            super.schedule();
        }

        @Override
        protected void onCancel() {
        }

        @Override
        public void onBegin() {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity)getActivity();
            if (activity instanceof QueryContractActivity) {
                QueryContractActivity queryContractActivity = (QueryContractActivity) activity;
                // searchResults can be null here, after an error or before any result has arrived.
                queryContractActivity.typeGroupLoaded(searchResults, searchText, selectedIndex, searchSource);
                if (!emptyListChecked) {
                    emptyListChecked = true;
                    queryContractActivity.checkEmptyList();
                }
            } else {
                if (activity != null) {
                    AppLog.log("TypeGroupLoaded is called form activity=" + activity + "[" + activity.getClass().getName() + "];", true);
                } else {
                    AppLog.logError("Activity is null for TypeGroupLoaded");
                }
                // On any other host, or with none, the task stays current so the hand-over can be
                // tried again.
                setCurrentTask(this);
            }
        }

        @Override
        public void onEnd() {
        }

        public void markSkipNext() {
            skipNext = true;
        }

        @Override
        protected boolean shouldSkip() {
            // A skip mark is used up by one check, so only one run is skipped.
            if (skipNext) {
                skipNext = false;
                return true;
            }
            return super.shouldSkip();
        }
    }

    @Override
    public void onReload() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity instanceof ContractSelectActivity) {
                    ((ContractSelectActivity) activity).reload();
                }
            }
        });
    }

    @Override
    public void onDialogItems(List<SearchResultItem> items) {
        // The items are stored before the dialog is requested, so fillDialog can pass them to it.
        dialogItems = items;
        postToUi(new Runnable() {

            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.showDialog(127);
                }
            }
        });
    }

    public Dialog createDialog(Activity activity) {
        // Dialog errors and messages both appear as snackbars on the current screen, if there is
        // one.
        return new ContractResultDialog(activity) {

            @Override
            protected void onDialogError(String message, String searchId, int lastSelectedCategoryId) {
                AbstractContractSelectActivity activity = (AbstractContractSelectActivity)ContractSelectPresenter.this.getActivity();
                if (activity != null) {
                    activity.makeSnackbar(message);
                }
            }

            @Override
            protected void onDialogMessage(String message) {
                AbstractContractSelectActivity activity = (AbstractContractSelectActivity)ContractSelectPresenter.this.getActivity();
                if (activity != null) {
                    activity.makeSnackbar(message);
                }
            }
        };
    }

    public void fillDialog(Dialog dialog) {
        ((ContractResultDialog) dialog).setItems(dialogItems);
    }

    /**
     * Finds the record by conid, subscribes an OrderModel for contract, reference id and wheel
     * status columns, and requests a refresh. Whichever comes first, a reference id from the
     * record or the 3-second timer, calls onRecordReady.
     */
    public void openWhenLoaded(final Intent intent, final ActivityExtras extras) {
        final OrderRecord record = Control.getInstance().findContractByConid(extras.getConid());
        ColumnSpec columnSpec = new ColumnSpec(ColumnIds.CONTRACT, ColumnIds.REFERENCE_ID, ColumnIds.WHEEL_STATUS);
        onRefresh();
        // A no-argument Handler uses the looper of the calling thread, so this method must be
        // called on a thread that has one.
        final Handler handler = new Handler();
        // A one-element array lets the listener and the runnable reach the model, which is created
        // after them.
        final OrderModel[] listenerModel = new OrderModel[1];
        // Opens without the flag if the record does not report within 3 seconds
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Removes the timed post, so the timer does not run again after the deferred task
                // has run.
                handler.removeCallbacks(this);
                if (listenerModel[0] != null) {
                    orderModel = listenerModel[0];
                }
                // The timeout path always passes a data flag of false.
                onRecordReady(record, intent, extras, false);
            }
        };
        // The same runnable goes to the deferred task and to the 3-second timer.
        deferredRun.postRunnable(runnable);
        handler.postDelayed(runnable, 3000L);
        orderModel = new OrderModel(new RecordUpdateListener() {
            @Override
            public void updateFromRecord(OrderRecord record) {
                String refId = record.getReferenceId();
                // Only a record that carries a reference id counts as ready: the timer is
                // cancelled and the flag is parsed from that id.
                if (refId != null) {
                    handler.removeCallbacks(runnable);
                    boolean dataFlag = MarketDataUtils.parseFlag(refId);
                    orderModel = listenerModel[0];
                    onRecordReady(record, intent, extras, dataFlag);
                }
            }
        }, columnSpec);
        // Set after construction, so the listener and the runnable can find the model.
        listenerModel[0] = orderModel;
        record.addListener(orderModel);
    }

    private class DeferredRunTask extends DeferredTask {
        public DeferredRunTask() {
            super(true);
        }

        private void postRunnable(Runnable run) {
            setRunnable(run);
            schedule();
        }

        /** Deferred: posted, it becomes the current task, which runs when a screen binds again. */
        @Override
        public void schedule() {
            // Runs schedule only when the task is already current; otherwise it only makes the
            // task current.
            if (getCurrentTask() == this) {
                super.schedule();
            } else {
                setCurrentTask(this);
            }
        }
    }

    private void onRecordReady(OrderRecord record, Intent intent, ActivityExtras extras, boolean dataFlag) {
        // Removes whichever model the caller put in orderModel, then sets the wheel task pending
        // from the worker thread.
        record.removeListener(orderModel);
        Runnable openTask = new Runnable() {
            @Override
            public void run() {
                wheelTask.setPending(intent, extras, dataFlag);
            }
        };
        WorkerThread.getInstance().post(openTask);
    }

    private class WheelOpenTask extends ActionTask {
        private boolean flag;
        private Intent intent;
        private ContractInfo2 info;

        private WheelOpenTask() {}

        private void setPending(Intent intent, ActivityExtras activityExtras, boolean dataFlag) {
            // While the task is current, further requests are ignored, so the first intent, info
            // and flag are kept.
            if (getCurrentTask() == this) {
                return;
            }
            WheelOpenTask.this.intent = intent;
            info = activityExtras.getContractInfo2();
            flag = dataFlag;
            // Current until it runs (schedule alone makes it current only with no screen bound).
            setCurrentTask(this);
            schedule();
        }

        @Override
        protected void onRun() {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity)getActivity();
            // The wheel only opens on a query screen; on any other screen the run does nothing.
            if (activity instanceof QueryContractActivity) {
                ((QueryContractActivity) activity).openWheelIfAvailable(intent, info, flag);
            }
        }
    }

    @Override
    public void onClose() {
        // Clears the current task, which ends any load or replay waiting to run.
        setCurrentTask((LoadTask) null);
    }
}
