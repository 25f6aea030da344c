/*
 * Holds the rows and view state of one watchlist or scanner page. Row edits and activation mark
 * the page invalid. requestRefresh, setActive and changes in the ItemList make hasPendingChanges
 * true until reset clears them. A page is built either directly, with its columns model created
 * fresh or taken from ColumnsModelRegistry, or from a QuotePageRecord. applyPersisted later copies
 * stored ids onto a live page.
 */
package atws.shared.activity.watchlist;

import android.os.Parcelable;

import utils.AppLog;
import utils.ItemList;

import com.connection.common.QuoteSubscription;
import com.connection.util.StringHelper;
import atws.shared.persistent.QuotePageRecord;
import atws.shared.ui.table.ColumnDescriptors;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.ColumnsModelRegistry;
import atws.shared.ui.table.RowPredicate;
import search.result.SearchResultItem;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents content of a single watchlist or scanner page.
 */
public class QuotePage {

    /**
     * Row cap checked by isRowAllowed; it is not final, so any code can change it at run time.
     */
    public static int MAX_ROWS = 250;

    private final QuotePageType type;
    private String name;
    private final ItemList<SearchResultItem> rows;
    private boolean active;
    /**
     * The row constructor leaves this false, and only the record constructor can set it to true;
     * row and active changes reset it to false.
     */
    private boolean valid; // false when any row/active state is changed

    private QuoteSubscription quoteSubscription = null; // a link to the quote subscription, if present
    private Parcelable savedState = null; // a link to persisted list state
    private ColumnsModel tableModel;
    private String pageId;
    private String extraId;
    private final boolean readOnly;
    private String source;

    /**
     * Atomic, so a refresh request from one thread is seen by reset or the pending checks on
     * another.
     */
    private final AtomicBoolean refreshFlag = new AtomicBoolean(); // refresh is requested

    public QuotePage(QuotePageType type, String name, boolean active, boolean useWatchlistColumnsModel, String pageId, String extraId, boolean readOnly) {
        this.type = type;
        this.name = name;
        rows = new ItemList<SearchResultItem>( true );
        this.active = active;
        // With the flag set, the page gets a new model from the WATCHLIST descriptors; otherwise
        // it uses the registry's model for that name.
        this.tableModel = useWatchlistColumnsModel
                ? ColumnDescriptors.forKey( "WATCHLIST" ).createModel( name )
                : ColumnsModelRegistry.instance().getModel( "WATCHLIST", name );
        this.pageId = pageId;
        this.extraId = extraId;
        this.readOnly = readOnly;
    }

    /**
     * The page is not marked active here; it starts inactive until setActive is called.
     */
    public QuotePage(QuotePageRecord dbRecord) {
        final QuotePageType dbType = dbRecord.getType();
        this.type = dbType == null ? QuotePageType.WATCHLIST : dbType;
        this.name = dbRecord.getName();
        rows = dbRecord.getRows();
        this.valid = dbRecord.isValid();
        this.pageId = dbRecord.getPageId();
        this.extraId = dbRecord.getExtraId();
        this.readOnly = dbRecord.isReadOnly();
        this.source = dbRecord.getSource();
        setSavedState( dbRecord.getSavedState() );

        String tableId = dbRecord.getTableId();
        // Records without a table id look up the columns model by page name instead.
        if( AppLog.isEmpty( tableId ) ) {
            tableId = name;
        }
        this.tableModel = ColumnsModelRegistry.instance().getModel( "WATCHLIST", tableId );
    }

    public QuotePageType getType() {
        return type;
    }

    public boolean isWatchlist() {
        return getType() == QuotePageType.WATCHLIST;
    }

    public boolean isScanner() {
        return getType() == QuotePageType.SCANNER;
    }

    public String getName() {
        return name;
    }

    public ItemList<SearchResultItem> getRows() {
        return rows;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isValid() {
        return valid;
    }

    public QuoteSubscription getSubscription() {
        return quoteSubscription;
    }

    public Parcelable getSavedState() {
        return savedState;
    }

    public ColumnsModel getTableModel() {
        return tableModel;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtraId() {
        return extraId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getSource() {
        return source;
    }

    /**
     * Clears change tracking and the refresh request but leaves valid unchanged.
     */
    public void reset() {
        rows.clearChanges();
        refreshFlag.set( false );
    }

    public boolean hasPendingChanges() {
        return refreshFlag.get() || rows.hasChanges();
    }

    public boolean isRefreshRequested() {
        return refreshFlag.get();
    }

    public void setActive(boolean active) {
        this.active = active;
        // Only activation marks the page invalid, but both activating and deactivating request a
        // refresh.
        if( active ) {
            markInvalid();
        }
        refreshFlag.set( true );
    }

    public void setSubscription(QuoteSubscription sub) {
        quoteSubscription = sub;
    }

    public void setSavedState(Parcelable state) {
        savedState = state;
    }

    public void setTableModel(ColumnsModel tableModel) {
        this.tableModel = tableModel;
    }

    public void requestRefresh() {
        refreshFlag.set( true );
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The source argument becomes extraId, and scannerCode becomes the page source.
     */
    public static QuotePage createScanner(String id, String title, boolean readOnly, String source, String scannerCode) {
        QuotePage scannerQuotePage = new QuotePage( QuotePageType.SCANNER, title, false, true,
                id, source, readOnly );
        scannerQuotePage.setSource( scannerCode );
        return scannerQuotePage;
    }

    /**
     * Defaults to a watchlist page with a new watchlist columns model, no ids and not read-only.
     */
    public QuotePage(String name, boolean active) {
        this( name, active, true );
    }

    public QuotePage(String name, boolean active, boolean useWatchlistColumnsModel) {
        this( name, active, useWatchlistColumnsModel, null, null, false );
    }

    public QuotePage(String name, boolean active, boolean useWatchlistColumnsModel, String persistentId, String tabId, boolean readOnly) {
        this( QuotePageType.WATCHLIST, name, active, useWatchlistColumnsModel,
                persistentId, tabId, readOnly );
    }


    /**
     * Add a row to a specified position in this list. Mark the page as invalid.
     */
    public void insertRow(SearchResultItem item, int listPosition) {
        // Valid positions run from 0 to size inclusive. Example: with 3 rows, position 5 appends
        // at index 3 and logs an error.
        if( listPosition <= rows.size() && listPosition >= 0 ) {
            rows.add( listPosition, item );
        } else {
            rows.add( item );
            AppLog.err( String.format( "QuotePage: error during added row's index=%s calculation, list size=%s", listPosition, rows.size() ) );
        }
        markInvalid();
    }

    public void addRow(SearchResultItem item) {
        rows.add( item );
        markInvalid();
    }

    public void clearRows() {
        rows.clear();
        markInvalid();
    }

    /**
     * Removes the first row with an equal model and marks the page as invalid.
     */
    public boolean removeRow(final SearchResultItem item) {
        // Rows are matched on model alone, so rows on different exchanges count as equal and only
        // the first match is removed.
        int idx = indexOfRow(new RowPredicate<SearchResultItem>() {
            @Override
            public boolean accept(SearchResultItem row) {
                return AppLog.areEqual( row.getModel(), item.getModel() );
            }
        });
        if( idx != -1 ) {
            rows.remove( idx );
            markInvalid();
            return true;
        }
        return false;
    }

    public int indexOfRow(RowPredicate<SearchResultItem> predicate) {
        for(int i = 0; i<rows.size();++i){
            if (predicate.accept(rows.get(i))) return i;
        }
        return -1;
    }

    public boolean isRowAllowed(SearchResultItem newItem) {
        // Below the cap any item is allowed. At 250 rows, only an item whose model and exchange
        // match an existing row passes; a new one is refused.
        if( rows.size() < MAX_ROWS ) {
            return true;
        }
        for( SearchResultItem item : rows ) {
            if( AppLog.areEqual( newItem.getModel(), item.getModel() ) && AppLog.areEqual( newItem.getExchange(), item.getExchange() ) ) {
                return true;
            }
        }
        return false;
    }

    private void markInvalid() {
        valid = false;
    }

    public String[] getRowSymbols() {
        // Symbols keep row order, one per row, including null symbols.
        String[] result = new String[getRows().size()];
        int idx = 0;
        for( SearchResultItem item : getRows() ) {
            result[idx] = item.getSymbol();
            idx++;
        }
        return result;
    }

    @Override
    public String toString() {
        final QuotePageType pageType = getType();
        // Pages without a page id show "NONE" in place of the id.
        return String.format( "QuotePage [ %s name=%s, id=%s]", pageType == null ? "" : pageType, name,
                StringHelper.isNotEmpty( pageId ) ? pageId : "NONE" );
    }

    public void applyPersisted(QuotePageRecord dbRecord) {
        // Only the ids are copied; rows, name and state on the live page stay as they are.
        this.pageId = dbRecord.getPageId();
        this.extraId = dbRecord.getExtraId();
    }

}
