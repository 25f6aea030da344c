/*
 * Runs the watchlist and scanner screen as a single-fragment activity and passes almost all page,
 * adapter and subscription work to the BaseQuotesFragment returned by fragment(). The activity
 * routes key presses, activity results, navigation clicks and data-availability choices to that
 * fragment. It builds the overflow menu from the current page's kind and read-only flag and from
 * runtime switches read through Control. The import check runs either from the base activity logic
 * or from the paper-account disclaimer path, and it stores its outcome in a field that
 * onAttachedToWindow later reads to decide whether to show the library tooltip. Almost every
 * helper goes through quotesFragment(), so they rely on the fragment from createFragment being
 * attached.
 */
package atws.activity.quotes;

import scanner.ScannerSaveRequest;
import marketdata.DataItem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import utils.AppLog;

import app.control.Control;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseActivityLogic;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.PortfolioSelectionHost;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchTabFilter;
import atws.app.AppInstance;
import atws.app.R;
import atws.description.ActivityDescription;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.DataAvailabilityBatch;
import atws.shared.activity.base.DataAvailabilityListener;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.scanner.ScannerIntents;
import atws.shared.activity.scanner.ScannerResults;
import atws.shared.activity.scanner.ScannerSupport;
import atws.shared.activity.watchlist.PageHost;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.activity.watchlist.WatchlistState;
import atws.shared.activity.watchlist.WatchlistStateHost;
import atws.shared.watchlist.WatchlistManager;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.table.ExpandedRowData;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ViewUtils;
import atws.ui.PageIndicator;
import atws.ui.table.TableColumnLayoutRegistry;

import com.connection.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The type parameter lets subclasses use a QuotesSubscription subtype. Most host interfaces are
 * met by forwarding each call to the fragment.
 */
public class QuotesActivity<T extends QuotesSubscription> extends BaseSingleFragmentActivity<T> implements QuotesHost, PortfolioSelectionHost,
        ActivityHost.Listener, DataAvailabilityListener, PortfolioViewportHost, ConfigItemsHost, WatchlistStateHost, PageIndicator.PageListener {

    /**
     * Holds three states: null until displayImportDialogIfNeeded has run, true when it showed the
     * migration dialog, and false when it found nothing to import.
     */
    private Boolean m_needsCcpCloudImport;

    @Override
    public boolean isNavigationRoot() {
        // The screen counts as the navigation root only when it was opened from the nav menu. This
        // controls both toolbar visibility and what the nav button does.
        return fromNavMenu();
    }

    public QuotesPageTracker pageTracker() {
        return quotesFragment().pageTracker();
    }

    public QuotesAdapter getCurrentAdapter() {
        return quotesFragment().getCurrentAdapter();
    }

    @Override
    public WatchlistState quotesSubscription() {
        return getQuotesSubscription();
    }

    /**
     * Every fragment accessor below goes through this cast, so a fragment that is not a
     * BaseQuotesFragment would throw ClassCastException here.
     */
    private BaseQuotesFragment quotesFragment() {
        return (BaseQuotesFragment) fragment();
    }

    protected QuotesSubscription getQuotesSubscription() {
        return quotesFragment().quotesSubscription();
    }

    private DataAvailabilityBatch getMarketDataAvailabilityStorage() {
        return quotesFragment().marketDataAvailabilityStorage();
    }

    protected int currentPageIndex() {
        return pageTracker().getCurrentIndex();
    }

    private int pageNumberLimit() {
        // The create-page action in configItemsList compares the current page count against this
        // cap.
        return QuotesPageTracker.MAX_PAGES;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The title shows MONITOR when CCP scanners are enabled and WATCHLISTS otherwise.
        setTitle(Control.getInstance().getReadOnlyState().isCcpScannersEnabled()? R.string.MONITOR : R.string.WATCHLISTS);

        super.onCreateGuarded(savedInstanceState);

        // The toolbar is shown only when this screen is the navigation root.
        ViewUtils.setVisible(getTwsToolbar(), isNavigationRoot());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only an explicit false shows the tooltip. Both null (the check has not run) and true
        // (the import dialog was shown) skip it.
        if (m_needsCcpCloudImport != null && !m_needsCcpCloudImport) {
            showTooltip(TooltipFactory.getInstance().createTooltip(this, TooltipType.WATCHLIST_LIBRARY, Gravity.TOP | Gravity.END),
                    getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id));
        }
    }

    @Override
    protected ActivityListener createFragment() {
        QuotesFragment questFragment = new QuotesFragment();
        // The launch intent's extras become the fragment arguments, so the fragment sees the same
        // launch parameters.
        questFragment.setArguments(getIntent().getExtras());
        return questFragment;
    }

    @Override
    public void onNavMenuClick(View view) {
        // As root, the click opens the nav menu; otherwise it behaves like back.
        if (isNavigationRoot()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    protected void setCurrentPageNameToTitle() {
        ((TextView) getTwsToolbar().getTitleView()).setText(pageTracker().getPageTitle(pageTracker().getCurrentPage()));
    }

    public void refreshIfNeeded() {
        quotesFragment().refreshIfNeeded(false);
    }

    @Override
    protected View snackBarView() {
        View snackBarView = quotesFragment().snackBarView();
        // Falls back to the base activity's view when the fragment supplies none.
        return snackBarView == null ? super.snackBarView() : snackBarView;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only key-up events are handled. Search opens the contract search, and the right and left
        // D-pad keys move to the next or previous page. Each handled key returns true; any other
        // key goes to super.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                startSearch();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                quotesFragment().onNextPrevPage(true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                quotesFragment().onNextPrevPage(false);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    public void onColumnsConfigure() {
        // The column layout is looked up in the registry for the page that the current adapter
        // shows.
        WebAppColumnsChooserActivity.startActivityForResult(this, TableColumnLayoutRegistry.forPage(getCurrentAdapter().getPage()));
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, final Intent data) {
        // The full request, result and intent are logged only in demo mode.
        if (Control.isDemoMode()) {
            AppLog.debug("QuotesActivity.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }

        // REFRESH makes the subscription editable again, whatever the result code.
        if (requestCode == ActivityRequestCodes.REFRESH) {
            getQuotesSubscription().setEditable(true);
        } else if (requestCode == ActivityRequestCodes.SCANNER) {
            // When a scanner edit succeeds with data, the returned request is parsed and saved.
            // When it is cancelled with data, the "SCANNER_ERROR" string is shown as a message. A
            // result with no data does nothing here.
            if (resultCode == Activity.RESULT_OK && data != null) {
                ScannerSaveRequest scanner = ScannerResults.fromIntent(data);
                getQuotesSubscription().saveChangedScanner(scanner);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String error = data.getStringExtra("SCANNER_ERROR");
                ViewUtils.showMessage(this, contentView(), error, false);
            }
        }

        // Results reach the fragment only when they succeed, carry data, and have a request code
        // whose upper 16 bits are zero. For example, 0x10005 >> 16 is 1, so that code is skipped,
        // while 5 >> 16 is 0, so it is forwarded.
        if ((data != null && (resultCode == Activity.RESULT_OK) && ((requestCode >> 16) == 0))) {
            quotesFragment().setActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onAddQuote() {
        // A null symbol means no intraday symbol is preset for the new quote.
        onAddQuote(null);
    }

    protected void onAddQuote(String intradaySymbol) {
        final QuotePage currentPage = pageTracker().getCurrentPage();

        // The row cap is checked here before the fragment is asked. For example, a page already
        // holding QuotePage.MAX_ROWS rows gets a toast naming the limit, and the fragment is not
        // called. A null current page goes straight to the fragment.
        if ((currentPage != null) && ((currentPage.getRows().size()) >= QuotePage.MAX_ROWS)) {
            Toast.makeText(this.getApplicationContext(), ResourceStrings.getString(R.string.MAXIMUM_NUMBER_OF_TICKERS_EXCEEDED, QuotePage.MAX_ROWS), Toast.LENGTH_SHORT).show();
        } else {
            quotesFragment().onAddQuote(intradaySymbol);
        }
    }

    public void addQuote(View v) {
        onAddQuote();
    }

    protected void copyCurrentPage() {
        quotesFragment().copyCurrentPage();
    }

    /**
     * Collects every page other than the current one that is not read-only, using its page id when
     * that is non-empty and its title otherwise. Its row count goes into sizes at the same
     * position, so names and sizes stay aligned.
     */
    private void openEditPage() {
        List<String> otherPageNameList = new ArrayList<>();
        QuotesPageTracker pageTracker = pageTracker();
        // The array has one slot for each page except the current one.
        int[] sizes = new int[pageTracker.getPages().size() - 1];
        int i = 0;
        for (QuotePage page : pageTracker.getPages()) {
            String title = pageTracker.getPageTitle(page);
            int tabIndex = pageTracker.getPages().indexOf(page);
            // indexOf returns -1 when the page is not found by equality, so the page is looked up
            // again by its title.
            if (tabIndex < 0) {
                // fall back to lookup by title
                tabIndex = pageTracker.indexOfPageName(title);
            }
            // don't add the current index
            if (tabIndex != currentPageIndex()) {
                if (!page.isReadOnly()) {
                    otherPageNameList.add(StringHelper.isNotEmpty(page.getPageId()) ? page.getPageId() : title);
                    sizes[i++] = page.getRows().size();
                }
            }
        }

        // The editor receives the current page's symbols, its id or name, and the other pages'
        // names and sizes. Its result comes back under EDIT_SYMBOLS and is forwarded to the
        // fragment by onActivityResultGuarded when it succeeds.
        Intent intent = new Intent(this, QuotesPageEditActivity.class);
        QuotePage currentPage = quotesFragment().getCurrentAdapter().getPage();
        intent.putExtra("atws.form.quotes.quotesPageContent", currentPage.getRowSymbols());
        intent.putExtra("atws.form.quotes.id_or_name", StringHelper.isNotEmpty(currentPage.getPageId()) ? currentPage.getPageId() : currentPage.getName());
        intent.putExtra("atws.form.quotes.quotesOtherPageList", otherPageNameList.toArray(new String[otherPageNameList.size()]));
        intent.putExtra("atws.form.quotes.quotesOtherPageListSize", sizes);

        startActivityForResult(intent, ActivityRequestCodes.EDIT_SYMBOLS);
    }

    private void openTabEditPage() {
       QuoteTabEditActivity.openTabEditPage(this);
    }

    @Override
    public void showDataAvailabilityDialog(String symbol, DataItem dataItem) {
        quotesFragment().showDataAvailabilityDialog(symbol, dataItem);
    }

    @Override
    protected void startSearch() {
        Intent intent = new Intent(this, QueryContractActivity.class);
        // The search hint follows the same CCP scanners switch as the title.
        intent.putExtra("atws.selectcontract.local_search_text", ResourceStrings.getString(Control.getInstance().getReadOnlyState().isCcpScannersEnabled()? R.string.GO_TO_SYMBOL_ON_MONITOR : R.string.GO_TO_SYMBOL_ON_WATCHLIST));
        // The search opens on the watchlist tab. The chosen contract returns under SELECT_CONTRACT
        // and follows the same forwarding path in onActivityResultGuarded.
        intent.putExtra("atws.selectcontract.local_search_mode", SearchTabFilter.SearchTab.WATCHLIST);
        startActivityForResult(intent, ActivityRequestCodes.SELECT_CONTRACT);
    }

    @Override
    protected void addOrRemoveFab() {
        BaseQuotesFragment quotesFragment = quotesFragment();
        // Only a QuotesFragment has the trade launchpad button, and its visibility follows the
        // persistent launchpad setting.
        if (quotesFragment instanceof QuotesFragment) {
            ViewUtils.setVisible(((QuotesFragment) quotesFragment).getTradeLaunchpadFAB(),
                    PersistentSettings.instance.isTradeLaunchpadEnabled());
        }
    }

    @Override
    protected BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.Host host) {
        return new BaseActivityLogic(host) {
            @Override
            public boolean shouldShowImportDialog(Activity activity) {
                // The anonymous logic asks the activity itself whether the import dialog is
                // needed. The cast assumes the activity passed in is a QuotesActivity.
                return ((QuotesActivity) activity).displayImportDialogIfNeeded();
            }
        };
    }

    @Override
    public ArrayList<PageHost> getIQuotesAdapters() {
        // The list always holds exactly one entry: the adapter of the current page.
        ArrayList<PageHost> list = new ArrayList<>();
        list.add(getCurrentAdapter());
        return list;
    }

    @Override
    public void gotoPage(int pageIdx) {
        quotesFragment().gotoPage(pageIdx);
    }

    @Override
    public void showNextPage() {
        quotesFragment().showNextPage();
    }

    @Override
    public void showPrevPage() {
        quotesFragment().showPrevPage();
    }

    @Override
    protected void addOrRemoveFabPlaceHolder() {
        BaseQuotesFragment quotesFragment = quotesFragment();
        // Does nothing while no fragment is attached.
        if (quotesFragment != null) {
            quotesFragment.addOrRemoveFabPlaceHolder();
        }
    }

    @Override
    public void onExpandedRowDataUpdate(ExpandedRowData expandedRowData) {
        QuotesAdapter qa = getCurrentAdapter();
        if (qa != null) {
            qa.updateExpandedRow(expandedRowData);
        }
    }

    @Override
    public ActivityDescription<QuotesActivity> description() {
        return new ActivityDescription<>(QuotesActivity.class);
    }

    @Override
    public void onDataAvailabilitySelected(boolean confirmed) {
        // The user's choice is applied to the stored availability data first, and the storage is
        // cleared only afterwards.
        getMarketDataAvailabilityStorage().applyDataAvailability(confirmed);
        clearStorage();
    }

    @Override
    public void clearStorage() {
        quotesFragment().clearStorage();
    }

    @Override
    public String getMdDialogMessage() {
        // The dialog text is built from the symbols gathered in the fragment's availability
        // storage.
        return getMarketDataAvailabilityStorage().getSymbolsMessage().toString();
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_privacy_3dot;
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected boolean supportsTooltips() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    public List<ConfigItem<? extends Object>> configItemsList() {
        // While a page animation is running no menu is built, and callers receive null instead of
        // a list.
        if (quotesFragment().isAnimationRunning()) {
            AppLog.debug("animation is running - no Page Configurable");
            return null;
        }
        List<ConfigItem<? extends Object>> configItems = new ArrayList<>();
        // Below the page cap, dialog 103 is opened to create a page. At the cap, a message shows
        // the cap as text, and no dialog opens.
        Runnable createPageAction = new Runnable() {
            @Override
            public void run() {
                if (pageTracker().getPageCount() < pageNumberLimit()) {
                    showDialog(103);
                } else {
                    ViewUtils.showMessage(QuotesActivity.this,
                        quotesFragment().getView(),
                        ResourceStrings.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(pageNumberLimit())),
                        false);
                }
            }
        };
        // The menu is built in this order: New watchlist, Browse lists when allowed, Manage tabs,
        // the items for the current page, Manage columns, a separator, the optional launchpad
        // item, and finally the items added by ConfigItemsHelper.
        configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.NEW_WATCHLIST), ConfigItem.Kind.ACTION, createPageAction, null, "CreateNewWatchlist"));
        // Browse Lists is added only when CCP watchlists are allowed and CCP is available.
        if (Control.getInstance().getReadOnlyState().isAllowCcpWatchlist() && AppInstance.instance().isCcpAvailable()) {
            Runnable browseListsAction = new Runnable() {
                @Override
                public void run() {
                    // The watchlist library opens in monitor mode on the user-source lists.
                    Intent intent = WatchlistLibraryWebAppActivity.createIntent(QuotesActivity.this, WatchlistLibraryWebAppSubscription.OpenMode.FROM_MONITOR, WatchlistManager.WatchlistSource.USER);
                    startActivity(intent);
                }
            };
            configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.BROWSE_LISTS), ConfigItem.Kind.ACTION, browseListsAction, null, "BrowseLists"));
        }
        Runnable manageTabsAction = new Runnable() {
            @Override
            public void run() {
                openTabEditPage();
            }
        };

        configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.MANAGE_TABS), ConfigItem.Kind.ACTION, manageTabsAction, null, "ManageTabs"));
        final QuotePage page = pageTracker().getCurrentPage();
        // A writable watchlist gets add, edit and rename. A read-only watchlist gets only a copy
        // action, and only when CCP watchlists are allowed. Scanner pages get their items only while
        // CCP scanners are enabled.
        if (page.isWatchlist()) {
            // A writable watchlist gets add, edit and rename. A read-only watchlist gets only Copy
            // page, and only when CCP watchlists are allowed.
            if (!page.isReadOnly()) {
                Runnable addContractAction = new Runnable() {
                    @Override
                    public void run() {
                        onAddQuote();
                    }
                };
                configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.ADD_INSTRUMENT), ConfigItem.Kind.ACTION, addContractAction, null, "AddInstrument"));
                // Edit instruments appears only when the page has at least one row.
                if (page != null && !page.getRows().isEmpty()) {
                    Runnable editAction = new Runnable() {
                        @Override
                        public void run() {
                            openEditPage();
                        }
                    };
                    configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.EDIT_INSTRUMENTS), ConfigItem.Kind.ACTION, editAction, null, "EditSymbols"));
                }

                Runnable changeWatchlistNameAction = new Runnable() {
                    @Override
                    public void run() {
                        // Dialog 5 is the rename dialog. The scanner rename below reuses it and
                        // passes a different title through the extras bundle.
                        showDialog(5);
                    }
                };
                configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.RENAME_WATCHLIST), ConfigItem.Kind.ACTION, changeWatchlistNameAction, null, "EditWatchlistName"));
            } else if (Control.getInstance().getReadOnlyState().isAllowCcpWatchlist()) {
                Runnable copyPageAction = new Runnable() {
                    @Override
                    public void run() {
                        copyCurrentPage();
                    }
                };
                configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.COPY_PAGE), ConfigItem.Kind.ACTION, copyPageAction, null, "CopyPage"));
            }

        } else if (Control.getInstance().getReadOnlyState().isCcpScannersEnabled() && page.isScanner()) {

            Runnable saveAsAction = new Runnable() {
                @Override
                public void run() {
                    // Save as watchlist runs the same copy path as Copy page, turning the scanner
                    // page into a watchlist.
                    copyCurrentPage();
                }
            };
            configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.SAVE_AS_WATCHLIST), ConfigItem.Kind.ACTION, saveAsAction, null, "SaveAsWatchlist"));
            // Edit and rename appear only for writable scanners whose source ScannerSupport
            // accepts.
            if (!page.isReadOnly() && ScannerSupport.isSupported(page.getSource())) {
                Runnable editScannerAction = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = ScannerIntents.createEditIntent(QuotesActivity.this, page.getName(), page.getSource());
                        // The edited scanner returns under SCANNER and is saved by
                        // onActivityResultGuarded.
                        startActivityForResult(intent, ActivityRequestCodes.SCANNER);
                    }
                };
                configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.EDIT_SCANNER), ConfigItem.Kind.ACTION, editScannerAction, null, "EditScanner"));
                Runnable renameScannerAction = new Runnable() {
                    @Override
                    public void run() {
                        Bundle extras = new Bundle();
                        extras.putInt("BaseQuotesFragment.Dialog.Rename.PageTitle", R.string.RENAME_SCANNER);
                        showDialog(5, extras);
                    }
                };
                configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.RENAME_SCANNER), ConfigItem.Kind.ACTION, renameScannerAction, null, "EditScannerName"));
            }
        }
        Runnable editColumnsAction = new Runnable() {
            @Override
            public void run() {
                onColumnsConfigure();
            }
        };
        configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.MANAGE_COLUMNS), ConfigItem.Kind.ACTION, editColumnsAction, null, "EditColumns"));
        configItems.add(new ConfigItem<>(ConfigItem.Kind.SEPARATOR));
        // The launchpad toggle exists only when the fragment is a QuotesFragment, matching
        // addOrRemoveFab.
        if (quotesFragment() instanceof QuotesFragment) {
            setupShowTradeLaunchpadConfigItem(configItems);
        }
        // ConfigItemsHelper appends any further shared items before the list is returned.
        ConfigItemsHelper.addItems(this, configItems);
        return configItems;
    }

    @Override
    protected void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityLogic logic) {
        AppLog.info("onNoPaperAccountDisclaimerDialogNeeded()");
        // The paper-account disclaimer is shown only when no import dialog was opened, so the two
        // never appear together.
        if (!displayImportDialogIfNeeded()) {
            super.onNoPaperAccountDisclaimerDialogNeeded(logic);
        }
    }

    /**
     * @return true if import dialog should be shown
     */
    private boolean displayImportDialogIfNeeded() {
        // The subscription is checked in priority order and the first match wins. A scanner import
        // opens the dialog with no bundle. A watchlist import opens the USER tab, and an account
        // import opens the SYSTEM tab. With no match, no dialog is shown.
        QuotesSubscription quotesSubscription = quotesFragment().quotesSubscription();
        boolean askS3Import = quotesSubscription.canSubscribeScanner();
        // allowCloud is only logged here; it plays no part in the decision.
        AppLog.log("displayImportDialogIfNeeded() allowCloud=" + Control.getInstance().getReadOnlyState().isAllowCloud() + "; askConfirmS3import=" + askS3Import, true);
        Bundle data = null;
        boolean showMigrationDialog;
        if (askS3Import) {
            AppLog.log("displayImportDialogIfNeeded.needS3Import", true);
            showMigrationDialog = true;
        } else if (quotesSubscription.canSubscribeWatchlist()) {
            AppLog.info("displayImportDialogIfNeeded.reservedIdsFound");
            data = new Bundle();
            data.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistManager.WatchlistSource.USER);
            showMigrationDialog = true;
        } else if (quotesSubscription.canSubscribeAccount()) {
            AppLog.info("displayImportDialogIfNeeded.regionDefaultWatchlistsImported");
            data = new Bundle();
            data.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistManager.WatchlistSource.SYSTEM);
            showMigrationDialog = true;
        } else {
            showMigrationDialog = false;
        }
        AppLog.log("displayImportDialogIfNeeded:needImport=" + showMigrationDialog, true);
        if (showMigrationDialog) {
            // Dialog 141 receives data, which stays null in the scanner case.
            showDialog(141, data);
        }
        // The outcome is stored so that onAttachedToWindow can decide whether to show the library
        // tooltip.
        m_needsCcpCloudImport = showMigrationDialog;
        return m_needsCcpCloudImport;
    }
}
