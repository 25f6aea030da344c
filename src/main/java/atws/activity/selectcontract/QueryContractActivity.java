/*
 * Runs a contract search screen that switches between three views: a list of recent searches,
 * type-ahead results, and a tabbed pager of full query results. Text typed in the editor goes
 * through a watcher that picks either the recent list or a type-ahead request, while the search
 * button, the Enter key and a recent-item tap start a full search. The presenter returned by
 * subscription() runs each request and calls typeGroupLoaded back, which chooses the view and
 * builds one adapter per tab. Picking a contract leads to exitActivity and then finishExit, which
 * returns a result, starts a target screen, or both, depending on flags read from the launching
 * intent.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import utils.AppLog;

import atws.activity.base.ActivityCollapser;
import atws.activity.calendar.CalendarActivity;
import atws.activity.selectcontract.adapter.SelectContractAdapter;
import atws.activity.selectcontract.adapter.SpacingItemDecoration;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.activity.webdrv.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import atws.shared.activity.base.AppContext;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.history.recentsearch.RecentSearchDatabase;
import atws.shared.history.recentsearch.RecentSearchEntry;
import atws.shared.history.recentvisited.RecentVisitedDatabase;
import atws.shared.history.recentvisited.RecentVisitedEntry;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ViewUtils;

import app.control.Control;
import app.control.OrderRecord;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import model.CompanyItem;
import contract.Contract;
import contract.ContractDetail;
import contract.ContractInfo;
import contract.ContractInfo2;
import contract.ContractItem;
import contract.SearchRequest;
import contract.SecTypeConstants;

/**
 * Caller can (optionally) ask to search contracts by specifying a query parameter.
 */
public class QueryContractActivity extends AbstractContractSelectActivity implements ConfigItemsHost
{

  private EditText m_editor;
  private SelectContractAdapter m_typeAheadAdapter;
  /**
   * Rebuilt on every recent search; setListViewMode puts it onto m_list each time the recent mode
   * is entered or refreshed.
   */
  private ListAdapter m_recentAdapter;
  private ListView m_list;
  private View m_typeAheadHint;
  private View m_typeAheadLoading;
  private RecyclerView m_typeAheadRecyclerView;
  private View m_commonSearchPanel;
  private AppBarLayout m_appbarLayout;
  private TabLayout m_tabs;
  private ViewPager2 m_viewPager;
  private TabLayoutMediator m_tabMediator;
  private ContractPagerAdapter m_pagerAdapter;

  private View m_closeButton;
  private View m_searchButton;
  private View m_menuButton;
  private TextView m_secondaryHeader;
  private RecentSearchDatabase m_recentHelper;
  /**
   * Read once when the activity object is built; it controls the menu button in toggleVisibilities
   * and the settings entry in configItemsList.
   */
  private final boolean m_allowSearchByCompanyName = Control.getInstance().getReadOnlyState().isAllowSearchByCompanyName();
  private ArrayList<ConfigItem<?>> m_pageConfigContexts;
  /**
   * Holds the visible result view. It starts as UNSPECIFIED so that the first setListViewMode call
   * always applies its visibility changes.
   */
  private ContractSelectPresenter.SearchType m_listViewMode = ContractSelectPresenter.SearchType.UNSPECIFIED;

  private final RecentSearchItemClickListener m_recentSearchItemClickListener = new RecentSearchItemClickListener();

  /**
   * Maps a tab title (the instrument title or a sec type key) to its adapter. Insertion order is
   * tab order, so the instrument tab comes before the company tabs. It is cleared on every load.
   */
  private LinkedHashMap<String, BaseContractAdapter> m_supportedTabs = new LinkedHashMap<>();
  /**
   * When true, finishExit only sets the result and finishes, and starts no further screen.
   */
  private boolean m_returnOnExit;
  /**
   * When true and not returning, finishExit starts the target only after the collapser has
   * collapsed the stack to the navigation root, and it does not call finish itself.
   */
  private boolean m_collapseStackOnExit;
  /**
   * Inline mode makes the presenter use clear-top, and makes finishExit start its target with
   * FLAG_ACTIVITY_CLEAR_TOP instead of waiting for a result.
   */
  private boolean m_inlineSearchMode;
  /**
   * Set in onCreateGuarded when there is saved state, and used once by onResumeGuarded to show the
   * presenter's kept results again.
   */
  private boolean m_recreated;
  /**
   * Fully qualified class name of the screen to open after a pick. Null, or a name Class.forName
   * cannot find, falls back to the contract redirect activity.
   */
  private String m_redirectTo;
  // Sec types whose contract details are removed from the search results.
  private String[] m_secTypeFilter;
  // Parameter is intended to exclude contract details by exchange from the list.
  private String[] m_secTypeFilterSecondary;
  // Parameter is intended to limit contracts for Company search.
  private String m_companySearchSecTypes;
  // Parameter is intended to search text and select first contract match from tab
  private String m_localSearchText;
  private SearchTabFilter.SearchTab m_localSearchMode;
  /**
   * Null when the caller gave no order side, so exitActivity only forwards it when it was really
   * supplied.
   */
  private Character m_orderSideExtras;
  private String m_contractQuery;

  /**
   * Set around programmatic setText calls so the watcher skips starting a search but still updates
   * button visibility.
   */
  private boolean m_preventTextChangeListener;

  /**
   * Three-state flag that is read back from the presenter and saved to it again in
   * onSaveInstanceStateGuarded; null is treated as false wherever an adapter is built.
   */
  private Boolean m_showRestrictedSecTypes;

  /**
   * Added in onResumeGuarded and removed in onPause, so text set while paused or during
   * onCreateGuarded starts no search through it.
   */
  private TextWatcher m_searchTextWatcherAdapter;

  private final View.OnClickListener m_clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // Hides the keyboard first so the results pager is not half covered when it appears.
      ViewUtils.hideKeyboard( QueryContractActivity.this, m_editor.getWindowToken() );
      executeSearch();
    }
  };

  private final View.OnKeyListener m_keyListener = new View.OnKeyListener()
  {
    @Override
    public boolean onKey( View view, int keyCode, KeyEvent event )
    {
      // Only ACTION_DOWN is handled, so one Enter press, which sends a down and an up event, runs
      // one search. Returning true consumes the key, so the editor does not insert a newline.
      if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) )
      {
        ViewUtils.hideKeyboard( QueryContractActivity.this, m_editor.getWindowToken() );
        executeSearch();
        return true;
      }
      return false;
    }
  };

  private void initExtras( Intent intent )
  {
    // Fields are overwritten only when a bundle exists. A missing key yields null or false, while
    // a missing bundle leaves the previous values untouched, which matters when onNewIntentGuarded
    // calls this.
    Bundle extras = intent.getExtras();
    if( extras != null )
    {
      m_returnOnExit = extras.getBoolean( "atws.form.selectcontract.returnToParent" );
      m_secTypeFilter = extras.getStringArray( "atws.form.selectcontract.secTypeFilter" );
      m_secTypeFilterSecondary = extras.getStringArray( "atws.form.selectcontract.secTypeFilterSecondary" );
      m_companySearchSecTypes = extras.getString( "atws.form.selectcontract.companySearchSecTypes" );
      m_localSearchText = extras.getString( "atws.selectcontract.local_search_text" );
      m_localSearchMode = (SearchTabFilter.SearchTab) extras.getSerializable( "atws.selectcontract.local_search_mode" );
      m_contractQuery = extras.getString( "atws.form.selectcontract.contractQuery" );
      m_collapseStackOnExit = extras.getBoolean( "atws.intent.collapse.stack.on.done", false );
      m_inlineSearchMode = extras.getBoolean( "atws.form.selectcontract.inlineSearchMode", false );
      m_redirectTo = extras.getString( "atws.selectcontract.redirect_to" );
      // getChar would return 0 for a missing key, so containsKey keeps "not given" apart from a
      // real character.
      m_orderSideExtras = extras.containsKey( "atws.act.contractdetails.orderSide" ) ? extras.getChar( "atws.act.contractdetails.orderSide" ) : null;
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreateGuarded( Bundle savedInstanceState )
  {
    // Fetched before any view exists so the presenter gets its clear-top setting through the
    // override below.
    getSubscription();
    setContentView( R.layout.contract_search );

    m_list = findViewById( R.id.ListContractTypes );

    getTwsToolbar().getNavigationView().setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View v )
      {
        onBackPressed();
      }
    } );

    Intent intent = getIntent();
    // Cleared here so that an intent without extras leaves no filter or local search text from
    // earlier values.
    m_secTypeFilter = null;
    m_secTypeFilterSecondary = null;
    m_companySearchSecTypes = null;
    m_localSearchText = null;
    if( intent != null )
    {
      initExtras( intent );
    }

    // When the adapter's show-all row is used, the flag is set to true so the choice is saved with
    // the instance state.
    ContractSearchAdapter.ShowAllCallback showAllCallback = new ContractSearchAdapter.ShowAllCallback()
    {
      @Override
      public void onShowAll()
      {
        m_showRestrictedSecTypes = true;
      }
    };
    m_typeAheadAdapter = new SelectContractAdapter( this, showAllCallback );
    m_typeAheadRecyclerView = findViewById( R.id.type_ahead_result_list );
    m_typeAheadRecyclerView.setAdapter( m_typeAheadAdapter );
    m_typeAheadRecyclerView.addItemDecoration( new SpacingItemDecoration() );
    m_typeAheadLoading = findViewById( R.id.type_ahead_loading );
    m_typeAheadHint = findViewById( R.id.type_ahead_hint );
    // The hint row under type-ahead results turns the typed text into a full search.
    m_typeAheadHint.setOnClickListener( v -> {
      ViewUtils.hideKeyboard( QueryContractActivity.this, m_editor.getWindowToken() );
      executeSearch();
    } );

    m_commonSearchPanel = findViewById( R.id.coordinator_layout );
    m_appbarLayout = m_commonSearchPanel.findViewById( R.id.appBarLayout );
    m_tabs = m_commonSearchPanel.findViewById( R.id.tabs );
    m_viewPager = m_commonSearchPanel.findViewById( R.id.contract_pager );

    m_pagerAdapter = new ContractPagerAdapter();
    m_viewPager.setAdapter( m_pagerAdapter );
    // Tab titles come from the pager adapter by position; refreshPages detaches and reattaches
    // this mediator whenever the adapters change.
    m_tabMediator = new TabLayoutMediator( m_tabs, m_viewPager, ( tab, position ) -> {
      tab.setText( m_pagerAdapter.getTitle( position ) );
    } );

    m_viewPager.registerOnPageChangeCallback( new ViewPager2.OnPageChangeCallback()
    {
      @Override
      public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
      {
      }

      @Override
      public void onPageSelected( int position )
      {
        // The presenter can be absent at this point, so the selected index is stored only when
        // there is one.
        ContractSelectPresenter presenter = subscription();
        if( presenter != null )
        {
          presenter.setSelectedIndex( position );
        }
      }

      @Override
      public void onPageScrollStateChanged( int state )
      {
      }
    } );

    m_searchButton = findViewById( R.id.searchTool );
    // With type-ahead on, results follow typing, so the explicit search button stays hidden for
    // the activity's life; toggleVisibilities never shows it again in that case.
    if( Control.getInstance().getReadOnlyState().isTypeAheadEnabled() )
    {
      // when automatic type-ahead search is enabled, hide search button
      m_searchButton.setVisibility( View.GONE );
    }
    else
    {
      m_searchButton.setOnClickListener( m_clickListener );
      ViewUtils.setContentDescription( m_searchButton, R.string.SEARCHING, "SEARCH" );
    }

    m_editor = findViewById( R.id.EditTextContractSelect );
    m_editor.setOnKeyListener( m_keyListener );
    m_editor.setOnEditorActionListener( new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction( TextView tv, int actionId, KeyEvent event )
      {
        // Only the keyboard's search action runs a search; returning false for other actions
        // leaves them to the default handling.
        if( actionId == EditorInfo.IME_ACTION_SEARCH )
        {
          ViewUtils.hideKeyboard( QueryContractActivity.this, m_editor.getWindowToken() );
          executeSearch();
          return true;
        }
        else
        {
          return false;
        }
      }
    } );

    m_closeButton = findViewById( R.id.EditTextContractClear );
    ViewUtils.setContentDescription( m_closeButton, R.string.CLEARING, "CLEAR" );

    // Clearing the text goes through the watcher when it is attached, which switches back to the
    // recent list.
    if( m_closeButton != null )
    {
      m_closeButton.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View view )
        {
          if( m_editor != null )
          {
            m_editor.setText( "" );
            ViewUtils.hideKeyboard( QueryContractActivity.this, m_editor.getWindowToken() );
          }
        }
      } );
    }

    m_menuButton = findViewById( R.id.vertical_ellipsis_icon_id );
    m_secondaryHeader = findViewById( R.id.secondaryHeader );

    // Opened here, and trimmed and closed in onPause.
    m_recentHelper = new RecentSearchDatabase( getApplicationContext() );

    // execute previously specified search request immediately
    String query = m_contractQuery;
    // The text watcher is not attached yet, so this setText starts nothing by itself; the full
    // search is run directly, and it puts the view into QUERY_RESULT before onResumeGuarded runs.
    if( query != null )
    {
      m_editor.setText( query );
      executeSearch();
    }

    m_list.setOnScrollListener( new AbsListView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged( AbsListView absListView, int scrollState )
      {
        // Only a drag started by touch hides the keyboard; a fling or an idle state does not.
        if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL )
        {
          ViewUtils.hideKeyboard( QueryContractActivity.this, m_editor.getWindowToken() );
        }
      }

      @Override
      public void onScroll( AbsListView absListView, int first, int visible, int total )
      {
      }
    } );
    m_list.setOnItemClickListener( m_recentSearchItemClickListener );
    // m_recentAdapter is still null here, so the list stays empty until onResumeGuarded runs
    // executeRecentSearch, which happens because the mode is RECENT_SEARCH unless a query search
    // was already started above.
    setListViewMode( ContractSelectPresenter.SearchType.RECENT_SEARCH );

    m_searchTextWatcherAdapter = new SimpleTextWatcher()
    {
      @Override
      public void afterTextChanged( Editable s )
      {
        if( !m_preventTextChangeListener )
        {
          // Empty text, or type-ahead turned off, shows recent searches and cancels any pending
          // request, so a late reply cannot replace the recent list. For example, deleting the
          // last character of "IB" shows the full recent list.
          if( AppLog.isEmpty( s.toString() ) || !Control.getInstance().getReadOnlyState().isTypeAheadEnabled() )
          {
            subscription().cancelPendingRequest();
            executeRecentSearch();
          }
          else
          {
            executeTypeAheadSearch();
          }
        }
        // Runs even when the search was suppressed, so the clear, search and menu buttons always
        // match the editor text.
        toggleVisibilities( s );
      }
    };

    m_recreated = savedInstanceState != null;
  }

  @Override
  protected void onResumeGuarded()
  {
    // Marks the presenter as no longer launching now that the screen is visible again.
    subscription().setLaunching( false );

    // The watcher is attached before the recent search below, which reads the editor text but sets
    // none, so no extra search starts here.
    m_editor.addTextChangedListener( m_searchTextWatcherAdapter );
    setTypeAheadLoading( false );
    super.onResumeGuarded();
    // Made again (turned): the results the presenter kept are shown again, in the mode they had.
    if( m_recreated )
    {
      m_recreated = false;
      subscription().refreshTypeGroup();
    }

    // Query and type-ahead results are kept across a resume; only the recent list is reloaded,
    // since onPause may have trimmed the database or a pick may have saved a new entry.
    if( m_listViewMode != ContractSelectPresenter.SearchType.QUERY_RESULT
        && m_listViewMode != ContractSelectPresenter.SearchType.TYPE_AHEAD_SEARCH )
    {
      executeRecentSearch();
    }
    toggleVisibilities( m_editor.getText() );
  }

  @Override
  protected void onPause()
  {
    // Trimmed before closing, since the helper is not used again until the next resume.
    m_recentHelper.trim();
    m_recentHelper.close();
    // Detached before pausing so text changes while hidden start no request.
    m_editor.removeTextChangedListener( m_searchTextWatcherAdapter );
    super.onPause();
  }

  @Override
  protected void onActivityResultGuarded( int reqCode, int resultCode, Intent data )
  {
    // Only cancelled results from requests other than the contract search are handled; a cancelled
    // child either ends this screen too or asks the presenter to refresh its results.
    if( reqCode != ActivityRequestCodes.REQUEST_CODE_CONTRACT_SEARCH )
    {
      if( resultCode == RESULT_CANCELED && subscription() != null )
      {
        // if there is open search, return to the previous screen
        // if no open search, return to recent searches
        if( subscription().isFinishPending() )
        {
          subscription().finishIfPending( this );
        }
        else
        {
          subscription().onRefresh();
        }
      }
    }
  }

  @Override
  protected BaseSubscription<?> getSubscription()
  {
    ContractSelectPresenter contractSelectPresenter = (ContractSelectPresenter) super.getSubscription();
    // Each fetch through this override copies the current inline mode onto the presenter.
    contractSelectPresenter.setClearTop( m_inlineSearchMode );
    return contractSelectPresenter;
  }

  /**
   * Manages the visibility buttons with respect to state of text box.
   */
  private void toggleVisibilities( Editable s )
  {
    // An empty box hides the clear button and shows the menu only when company search is allowed
    // and the caller gave no company sec types; non-empty text shows clear and hides the menu. The
    // search button is only touched when type-ahead is off.
    if( s.length() == 0 )
    {
      m_closeButton.setVisibility( View.GONE );
      if( !Control.getInstance().getReadOnlyState().isTypeAheadEnabled() )
      {
        m_searchButton.setVisibility( View.GONE );
      }
      ViewUtils.setVisible( m_menuButton, m_allowSearchByCompanyName && m_companySearchSecTypes == null );
    }
    else
    {
      m_closeButton.setVisibility( View.VISIBLE );
      if( !Control.getInstance().getReadOnlyState().isTypeAheadEnabled() )
      {
        m_searchButton.setVisibility( View.VISIBLE );
      }
      m_menuButton.setVisibility( View.GONE );
    }
  }


  private void executeSearch()
  {
    // The full search behind the button, Enter, the keyboard search action, the hint row and
    // recent-item taps. Blank text or missing user storage makes it a no-op.
    Editable textValue = m_editor.getText();
    PersistentSettings2 persistentSettings = UserPersistentStorage.instance();
    if( acceptSymbol( textValue ) && persistentSettings != null )
    {
      setListViewMode( ContractSelectPresenter.SearchType.QUERY_RESULT );
      String searchText = textValue.toString();
      String searchFilter = createSearchFilter( persistentSettings );

      // Company names are searched only when the platform allows it and the filter is non-empty.
      // For example, a filter that ends up empty after exclusions gives SYMBOL mode and a null
      // filter.
      SearchRequest.SearchMode searchMode = Control.getInstance().getReadOnlyState().isAllowSearchByCompanyName()
        && AppLog.isNotEmpty( searchFilter )
        ? SearchRequest.SearchMode.SYMBOL_AND_COMPANY
        : SearchRequest.SearchMode.SYMBOL;

      subscription().startSearch( searchText, searchMode, AppLog.isNotEmpty( searchFilter ) ? searchFilter : null, SearchRequest.SearchSource.TRADITIONAL );
    }
  }

  /**
   * Same as executeSearch but tagged TYPE_AHEAD, so typeGroupLoaded shows the reply in the
   * type-ahead list and not in tabs.
   */
  private void executeTypeAheadSearch()
  {
    Editable textValue = m_editor.getText();
    PersistentSettings2 persistentSettings = UserPersistentStorage.instance();
    if( acceptSymbol( textValue ) && persistentSettings != null )
    {
      setListViewMode( ContractSelectPresenter.SearchType.TYPE_AHEAD_SEARCH );
      String searchText = textValue.toString();
      String searchFilter = createSearchFilter( persistentSettings );

      SearchRequest.SearchMode searchMode = Control.getInstance().getReadOnlyState().isAllowSearchByCompanyName()
        && AppLog.isNotEmpty( searchFilter )
        ? SearchRequest.SearchMode.SYMBOL_AND_COMPANY
        : SearchRequest.SearchMode.SYMBOL;

      subscription().startSearch( searchText, searchMode, AppLog.isNotEmpty( searchFilter ) ? searchFilter : null, SearchRequest.SearchSource.TYPE_AHEAD );
    }
  }

  private String createSearchFilter( PersistentSettings2 persistentSettings )
  {
    // A caller-supplied list overrides the user's stored company search sec types. The list is
    // parsed, stripped of excluded types, and joined back into the filter string.
    String searchText = m_companySearchSecTypes == null
      ? persistentSettings.getCompanySearchSecTypes()
      : m_companySearchSecTypes;
    List<ContractInfo> secTypesList = ContractInfo.parseList( searchText );
    secTypesList.removeAll( ContractInfo.getExcludedSecTypes() );
    return ContractInfo.joinSecTypes( secTypesList );
  }

  public void onDerivativeClicked( Contract contract, ContractDetail contractDetail, boolean optimizerMode )
  {
    // The picked contract is remembered before the presenter takes over the selection, so it shows
    // in later recent lists.
    saveToRecentInstruments( contract.getSymbol(), contract.getCompanyName() );
    subscription().selectContract( optimizerMode, contract, contractDetail, this );
  }

  public void setExpandedItemPositions( int[] positions )
  {
    // The presenter keeps the expanded rows so the type-ahead adapter can restore them on the next
    // load.
    subscription().setSelectedIds( positions );
  }

  /**
   * loads recent searches matching the current text from db
   */
  private void executeRecentSearch()
  {
    // The text is trimmed, so "  ap " matches like "ap".
    String text = m_editor.getText().toString().trim();
    ArrayList<RecentSearchEntry> result = m_recentHelper.search( text );
    // Visited contracts are appended after the saved searches, so saved entries come first in the
    // list.
    addVisited( result, text );
    m_recentAdapter = new RecentItemAdapter( this, result );
    setListViewMode( ContractSelectPresenter.SearchType.RECENT_SEARCH );
  }

  /**
   * Adds the contracts whose details the user visited, by the symbols their records know, that
   * start with the text and are not listed yet.
   */
  private void addVisited( ArrayList<RecentSearchEntry> entries, String text )
  {
    // A fresh database helper is used for each call and closed at the end.
    RecentVisitedDatabase visited = new RecentVisitedDatabase( getApplicationContext() );
    for( RecentVisitedEntry entry : visited.loadAll() )
    {
      // Entries whose record cannot be found are skipped.
      OrderRecord record = Control.getInstance().findContractByConid( entry.getSymbol() );
      if( record == null )
      {
        continue;
      }
      String symbol = record.getSymbol();
      // "listed" here means "leave it out": true when the record has no symbol, when the symbol
      // does not start with the text (ignoring case), or when the loop below finds it among the
      // entries already present. For example, with text "ap", symbol "AAPL" is added unless a
      // saved search for "aapl" exists; with empty text every visited symbol qualifies.
      boolean listed = symbol == null || !symbol.toUpperCase().startsWith( text.toUpperCase() );
      for( RecentSearchEntry e : entries )
      {
        listed |= symbol != null && symbol.equalsIgnoreCase( e.getSymbol() );
      }
      if( !listed )
      {
        // Visited entries get timestamp 0 and the record's contract description in place of a
        // company name.
        entries.add( new RecentSearchEntry( symbol, record.getContractDescription(), 0 ) );
      }
    }
    visited.close();
  }

  private void setListViewMode( ContractSelectPresenter.SearchType searchType )
  {
    // Visibility and window background change only on a real mode switch, but the recent mode
    // always resets the list adapter, because executeRecentSearch builds a new adapter on each
    // call.
    switch( searchType )
    {
      case RECENT_SEARCH:
        if( m_listViewMode != searchType )
        {
          m_commonSearchPanel.setVisibility( View.GONE );
          m_list.setVisibility( View.VISIBLE );
          m_secondaryHeader.setVisibility( View.VISIBLE );
          // The header is chosen from the whole database (a null query), not from the filtered
          // results, so a filter that matches nothing still reads as recent instruments.
          m_secondaryHeader.setText( m_recentHelper.search( null ).size() == 0 ? R.string.NO_RECENTLY_SEARCHED_INSTRUMENTS : R.string.RECENT_INSTRUMENTS );
          m_typeAheadRecyclerView.setVisibility( View.GONE );
          m_typeAheadHint.setVisibility( View.GONE );
          // Recent mode uses the theme's window background, while the other two modes use the list
          // background attribute.
          getWindow().setBackgroundDrawable( new ColorDrawable( ViewUtils.resolveThemeColor( this, android.R.attr.windowBackground ) ) );
        }
        m_list.setAdapter( m_recentAdapter );
        break;
      case QUERY_RESULT:
        if( m_listViewMode != searchType )
        {
          m_secondaryHeader.setVisibility( View.GONE );
          m_commonSearchPanel.setVisibility( View.VISIBLE );
          m_list.setVisibility( View.GONE );
          m_typeAheadRecyclerView.setVisibility( View.GONE );
          m_typeAheadHint.setVisibility( View.GONE );
          getWindow().setBackgroundDrawable( new ColorDrawable( ViewUtils.resolveThemeColor( this, R.attr.def_list_bg ) ) );
        }
        break;
      case TYPE_AHEAD_SEARCH:
        if( m_listViewMode != searchType )
        {
          m_commonSearchPanel.setVisibility( View.GONE );
          m_list.setVisibility( View.GONE );
          m_secondaryHeader.setVisibility( View.GONE );
          m_typeAheadRecyclerView.setVisibility( View.VISIBLE );
          m_typeAheadHint.setVisibility( View.VISIBLE );
          getWindow().setBackgroundDrawable( new ColorDrawable( ViewUtils.resolveThemeColor( this, R.attr.def_list_bg ) ) );
        }
        break;
      // An unknown mode is logged, but it is still stored below, so later calls compare against
      // it.
      default:
        AppLog.logError( "Unsupported ListViewMode arrived. " + searchType );
    }
    m_listViewMode = searchType;
  }

  /**
   * check whether input field contains any non-space chars
   */
  private boolean acceptSymbol( Editable s )
  {
    // Only the space character counts as blank: "   " is rejected, while " X" or a tab is
    // accepted.
    if( s == null || 0 == s.length() )
    {
      return false;
    }
    for( int i = 0; i < s.length(); i++ )
    {
      if( s.charAt( i ) != ' ' )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * save the symbol,companyname pair to db
   */
  public void saveToRecentInstruments( String symbol, String companyName )
  {
    // With no symbol, the presenter's search text is used, cut at the first colon. For example,
    // "IBM:NYSE" becomes "IBM".
    if( AppLog.isEmpty( symbol ) )
    {
      symbol = subscription().getSearchText();
      if( AppLog.isNotEmpty( symbol ) && symbol.contains( ":" ) )
      {
        String[] split = symbol.split( ":" );
        symbol = split[ 0 ];
      }
    }

    // Nothing is saved unless both symbol and company name are present. The symbol is stored in
    // upper case with the current time.
    if( AppLog.isNotEmpty( symbol ) && AppLog.isNotEmpty( companyName ) )
    {
      RecentSearchEntry item = new RecentSearchEntry( symbol.toUpperCase(), companyName, System.currentTimeMillis() );
      m_recentHelper.save( item );
      // A saved entry means the database is no longer empty, so the header switches from the
      // "none" text.
      m_secondaryHeader.setText( R.string.RECENT_INSTRUMENTS );
    }
  }

  void typeGroupLoaded( ArrayList<ContractItem> contracts, final String text, final int tabToSelect, SearchRequest.SearchSource searchSource )
  {
    // The presenter's search type is set from this screen's mode in onSaveInstanceStateGuarded, so
    // after a rebuild it tells this method which view was showing.
    ContractSelectPresenter.SearchType viewType = subscription().getSearchType();

    // A saved recent mode is restored once, then reset to UNSPECIFIED so later loads are routed by
    // their source alone.
    if( viewType != null && viewType == ContractSelectPresenter.SearchType.RECENT_SEARCH )
    {
      setListViewMode( viewType );
      subscription().setSearchType( ContractSelectPresenter.SearchType.UNSPECIFIED );
      m_supportedTabs.clear();
    }
    else if( SearchRequest.SearchSource.TYPE_AHEAD.equals( searchSource ) || (viewType != null && viewType == ContractSelectPresenter.SearchType.TYPE_AHEAD_SEARCH) )
    {
      setListViewMode( ContractSelectPresenter.SearchType.TYPE_AHEAD_SEARCH );
      m_supportedTabs.clear();
      // A null result empties the list and scrolls it to the top.
      if( contracts == null )
      {
        m_typeAheadRecyclerView.getLayoutManager().scrollToPosition( 0 );
        m_typeAheadAdapter.setContracts( new ArrayList<>(), null, false, new int[]{}, false );
      }
      else
      {
        // Every item of a type-ahead reply is cast to Contract; a company item here would throw
        // ClassCastException.
        List<Contract> filteredResults = new ArrayList<>();
        for( ContractItem item : contracts )
        {
          filteredResults.add( (Contract) item );
        }

        // The restricted-types flag kept by the presenter wins over any earlier local value.
        m_showRestrictedSecTypes = subscription().getDataFlag();
        boolean showRestrictedSecTypes = m_showRestrictedSecTypes == null ? false : m_showRestrictedSecTypes;
        m_typeAheadAdapter.setContracts( filterDerivatives( filteredResults ),createPattern(subscription().getSearchText()),
                                                            !m_returnOnExit, subscription().getSelectedIds(), showRestrictedSecTypes );
      }
    }
    else
    {
      // A full query result: null or empty input clears the tabs and refreshes the pager with no
      // pages.
      setListViewMode( ContractSelectPresenter.SearchType.QUERY_RESULT );
      if( contracts == null || contracts.isEmpty() )
      {
        m_supportedTabs.clear();
        refreshPages( text, tabToSelect );
        return;
      }
      final String title = ResourceStrings.getString( R.string.INSTRUMENT );
      List<Contract> filteredResults = null;
      final HashMap<String, List<CompanyItem>> companies = new HashMap<>();
      // Plain contracts are collected into one list, created lazily so it stays null when only
      // companies arrive. A company is filed under each sec type key of its contracts, so one
      // company can show in several tabs.
      for( ContractItem item : contracts )
      {
        if( !item.isCompany() )
        {
          if( filteredResults == null )
          {
            filteredResults = new ArrayList<>();
          }
          filteredResults.add( (Contract) item );
          continue;
        }
        CompanyItem companyItem = (CompanyItem) item;
        // A company without contracts is logged by symbol and dropped.
        if( companyItem.getContracts() == null )
        {
          AppLog.logMessage( item.getSymbol(), true );
          continue;
        }
        for( ContractInfo ci : companyItem.getContracts() )
        {
          String secType = ci.getKey();
          if( !companies.containsKey( secType ) )
          {
            companies.put( secType, new ArrayList<>() );
          }
          companies.get( secType ).add( companyItem );
        }
      }

      m_supportedTabs.clear();

      // With a local search mode, SearchTabFilter decides whether a match was auto-selected and
      // calls back asynchronously. Both it and the callback get the text before the first colon,
      // e.g. "AAPL:STK" becomes "AAPL".
      if( m_localSearchMode != null )
      {
        final List<Contract> finalFilteredResults = filteredResults;

        SearchTabFilter.SearchResultListener listener = new SearchTabFilter.SearchResultListener()
        {
          @Override
          public void onResult( boolean autoSelected )
          {
            showSearchResults( text.split( ":" )[ 0 ], tabToSelect, finalFilteredResults, title, companies, autoSelected );
          }
        };

        SearchTabFilter helper = new SearchTabFilter( listener );
        helper.applySearch( m_localSearchMode, text.split( ":" )[ 0 ] );
      }
      else
      {
        showSearchResults( text, tabToSelect, filteredResults, title, companies, false );
      }
    }
  }

  void showSearchResults( String text, int tabToSelect, List<Contract> contracts, String title, HashMap<String, List<CompanyItem>> companies, boolean autoSelected )
  {
    if( contracts != null )
    {
      m_showRestrictedSecTypes = subscription().getDataFlag();
      ContractSearchAdapter.ShowAllCallback showAllCallback = new ContractSearchAdapter.ShowAllCallback()
      {
        @Override
        public void onShowAll()
        {
          m_showRestrictedSecTypes = true;
        }
      };
      boolean showRestrictedSecTypes = m_showRestrictedSecTypes == null ? false : m_showRestrictedSecTypes;
      // The local search text and the calendar flag are passed only when the filter reported an
      // auto-selection. The adapter then confirms it through isAutoSelected, which replaces the
      // incoming value.
      ContractSearchAdapter adapter = new ContractSearchAdapter( this, autoSelected ? m_localSearchText : null, autoSelected && m_localSearchMode == SearchTabFilter.SearchTab.CALENDAR,
                                                                 text, !m_returnOnExit, showRestrictedSecTypes, showAllCallback );
      adapter.setItems( filterDerivatives( contracts ) );
      autoSelected = adapter.isAutoSelected();
      if( adapter.getItems().size() != 0 )
      {
        m_supportedTabs.put( title, adapter );
      }
    }
    else
    {
      // With no plain contracts nothing can be auto-selected, so the pager is always refreshed in
      // this case.
      autoSelected = false;
    }
    for( ContractInfo ci : ContractInfo.allSecTypes() )
    {
      String secType = ci.getKey();
      if( companies.containsKey( secType ) )
      {
        CompanySearchAdapter adapter = new CompanySearchAdapter( this );
        adapter.setItems( companies.get( secType ) );
        m_supportedTabs.put( secType, adapter );
      }
    }

    // An empty map gives a short toast, while the pager is still refreshed below, so stale tabs
    // disappear.
    if( m_supportedTabs.isEmpty() )
    {
      Toast.makeText( this, R.string.QUOTES_MSG_1, Toast.LENGTH_SHORT ).show();
    }
    if( !autoSelected )
    { // do NOT show option tabs on auto-selection
      refreshPages( text, tabToSelect );
    }
  }

  // Keeps only the contract details whose sec types are listed in the filter (and removes those matching the secondary filter); drops contracts left without details
  private List<Contract> filterDerivatives( List<Contract> filteredResults )
  {
    // The allowed types are the defaults plus any caller types, so the caller filter only adds
    // types. If the combined list is empty, nothing is filtered.
    List<String> filteredTypes = new ArrayList<>( ContractInfo.getDefaultSecTypes() );
    if( m_secTypeFilter != null )
    {
      Collections.addAll( filteredTypes, m_secTypeFilter );
    }

    if( filteredResults != null && !filteredTypes.isEmpty() )
    {
      // Both loops run backwards, so removing by index never skips the next element. The details
      // list returned by each contract is edited in place, and so is the input list.
      for( int i = filteredResults.size() - 1; i >= 0; i-- )
      {
        Contract contract = filteredResults.get( i );
        List<ContractDetail> list = contract.getDetails();
        for( int j = list.size() - 1; j >= 0; j-- )
        {
          boolean remove = true;
          ContractDetail details = list.get( j );
          for( String filteredType : filteredTypes )
          {
            if( filteredType.equals( details.getSecType() ) )
            {
              remove = false;
              break;
            }
          }
          // A detail that passed the type check is still removed when its exchange equals an entry
          // of the secondary filter, or when that filter holds PRIMARY_TYPE and the exchange is
          // anything other than SECONDARY_TYPE.
          if( !remove && m_secTypeFilterSecondary != null )
          {
            for( String secondarySecType : m_secTypeFilterSecondary )
            {
              if( secondarySecType.equals( details.getExchange() ) || (secondarySecType.equals( SecTypeConstants.PRIMARY_TYPE.toString() )
                                                                           && !SecTypeConstants.SECONDARY_TYPE.toString().equals( details.getExchange() )) )
              {
                remove = true;
                break;
              }
            }
          }
          if( remove )
          {
            list.remove( j );
          }
        }
        // A contract left with no details is dropped from the results.
        if( list.isEmpty() )
        {
          filteredResults.remove( i );
        }
      }
    }

    return filteredResults;
  }

  // Update tab components according result and select tab with specified index
  void refreshPages( String text, int tabIndex )
  {
    // The highlight pattern comes from the query text, and each page adapter receives it together
    // with its data.
    Pattern pattern = createPattern( text );
    // The mediator is detached while the adapters are swapped and then attached again, so the tabs
    // are rebuilt from the new titles.
    m_tabMediator.detach();
    m_pagerAdapter.setAdapters( m_supportedTabs, pattern );
    m_tabMediator.attach();
    m_viewPager.setCurrentItem( tabIndex );
    // The tab strip is shown only when there are at least two pages.
    if( m_pagerAdapter.getItemCount() > 1 )
    {
      m_tabs.setVisibility( View.VISIBLE );
    }
    else
    {
      m_tabs.setVisibility( View.GONE );
    }
    // The app bar is expanded so the tabs are visible after each refresh, even if the user had
    // scrolled it away.
    m_appbarLayout.setExpanded( true );
  }

  private Pattern createPattern( String text )
  {
    // Keeps only letters and digits, each followed by \s*, then lowercases the result. For
    // example, "A.B 1" gives "a\s*b\s*1\s*", which matches "ab1" or "a b 1". The escape and star
    // steps apply to that string, and a compile failure is logged and gives null, as does null
    // text.
    if( text != null )
    {
      StringBuilder sb = new StringBuilder();

      for( int i = 0; i < text.length(); i++ )
      {
        char c = text.charAt( i );
        if( Character.isDigit( c ) || Character.isAlphabetic( c ) )
        {
          sb.append( c );
          sb.append( "\\s*" );
        }
      }
      try
      {
        return Pattern.compile( sb.toString().toLowerCase().replaceAll( "[\\<\\(\\[\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0" )
                                  .replaceAll( "\\*\\*", "*" ) );
      }
      catch( Exception e )
      {
        AppLog.logException( e );
      }
    }
    return null;
  }

  @Override
  public void setTypeAheadLoading( boolean isLoading )
  {
    // Shown while a type-ahead request is running; onResumeGuarded hides it so no spinner remains
    // from before the pause.
    m_typeAheadLoading.setVisibility( isLoading ? View.VISIBLE : View.GONE );
  }

  void checkEmptyList()
  {
    // A "not found" message is shown only for the query or type-ahead view when it holds nothing;
    // the recent view never shows it.
    switch( m_listViewMode )
    {
      case QUERY_RESULT:
        if( m_supportedTabs.keySet().size() == 0 )
        {
          showMessage( ResourceStrings.getString( R.string.QUOTES_MSG_1 ) );
        }
        break;
      case TYPE_AHEAD_SEARCH:
        if( m_typeAheadAdapter.getItemCount() == 0 )
        {
          showMessage( ResourceStrings.getString( R.string.QUOTES_MSG_1 ) );
        }
        break;
    }
  }

  void exitActivity( ActivityExtras extras )
  {
    // The chosen extras travel both as one object and as separate conid, sec type, symbol and
    // exchange strings.
    Intent intent = new Intent();
    intent.putExtra( "atws.contractdetails.data", extras );
    putContractExtras( intent, extras );

    if( m_orderSideExtras != null )
    {
      intent.putExtra( "atws.act.contractdetails.orderSide", m_orderSideExtras );
    }

    // The redirect decides the exit: for a Swift order the presenter opens it once loading
    // finishes; for the tax optimizer a dedicated intent replaces the result intent; any other
    // value goes through finishExit.
    if( SwiftOrderActivity.class.getName().equals( m_redirectTo ) )
    {
      subscription().openWhenLoaded( intent, extras );
    }
    else if( TaxOptimizerWebAppActivity.class.getName().equals( m_redirectTo ) )
    {
      finishExit( getTaxOptimizerStartIntent( extras ) );
    }
    else
    {
      finishExit( intent );
    }
  }

  void exitActivity( ActivityExtras[] extras2Ret )
  {
    // Bulk version of the exit above. The first element supplies the single-contract extras and
    // the redirect data, so the array must not be empty.
    Intent intent = new Intent();
    intent.putExtra( "atws.contractdetails.data.bulk", extras2Ret );
    putContractExtras( intent, extras2Ret[ 0 ] );

    if( m_orderSideExtras != null )
    {
      intent.putExtra( "atws.act.contractdetails.orderSide", m_orderSideExtras );
    }

    if( SwiftOrderActivity.class.getName().equals( m_redirectTo ) )
    {
      subscription().openWhenLoaded( intent, extras2Ret[ 0 ] );
    }
    else if( TaxOptimizerWebAppActivity.class.getName().equals( m_redirectTo ) )
    {
      finishExit( getTaxOptimizerStartIntent( extras2Ret[ 0 ] ) );
    }
    else
    {
      finishExit( intent );
    }
  }

  private void putContractExtras( Intent intent, ActivityExtras extras )
  {
    // The symbol label is built from the conid-exchange, sec type, symbol, expiry, strike and
    // right, so options and futures get a full label.
    ContractInfo2 contractInfo2 = extras.getContractInfo2();
    String secType = contractInfo2.getSecType();
    String symbol = ViewUtils.buildSymbolLabel( extras.getConidExchange(), ContractInfo.fromKey( secType ), contractInfo2.getSymbol(),
        contractInfo2.getExpiry(), contractInfo2.getStrike(), contractInfo2.getRight() );

    intent.putExtra( "atws.activity.conidExchange", extras.getConidExchange() );
    intent.putExtra( "atws.activity.secType", secType );
    intent.putExtra( "atws.activity.symbol", symbol );
    intent.putExtra( "atws.activity.exchange", extras.getContract().getExchange() );
  }

  void exitActivityForLocalSearch( String localSearchText )
  {
    Intent intent = new Intent();
    // The caller gets the text back as the result; m_returnOnExit is forced so no other screen is
    // started.
    intent.putExtra( "atws.selectcontract.local_search_text", localSearchText );
    m_returnOnExit = true;
    finishExit( intent );
  }

  void exitActivityForLocalSearchByConidEx( String conidEx )
  {
    Intent intent = new Intent();
    intent.putExtra( "atws.activity.conidExchange", conidEx );
    // In calendar mode the calendar screen is the target, whatever m_redirectTo holds. In inline
    // mode the result simply returns to the calendar already on the stack instead of starting a
    // new one.
    if( m_localSearchMode == SearchTabFilter.SearchTab.CALENDAR )
    {
      // only redirect to CA from QC
      if( m_inlineSearchMode )
      {
        // in case we switch contract in CA - simply go back on stack to CA
        m_returnOnExit = true;
      }
      finishExit( intent, CalendarActivity.class.getName() );
    }
    else
    {
      finishExit( intent );
    }
  }

  private void finishExit( Intent intent )
  {
    // Uses the redirect from the launching intent, which openWheelIfAvailable may have cleared.
    finishExit( intent, m_redirectTo );
  }

  private void finishExit( Intent intent, String className )
  {
    // The result is set first so the caller sees RESULT_OK in every branch below.
    setResult( RESULT_OK, intent );

    if( !m_returnOnExit )
    {
      Runnable runnable = new Runnable()
      {
        // Guards against starting the target twice if the collapser calls back more than once.
        private boolean done;

        @Override
        public void run()
        {
          if( !done )
          {
            done = true;
            Class<?> clazz = null;
            if( className != null )
            {
              try
              {
                clazz = Class.forName( className );
              }
              catch( ClassNotFoundException ignore )
              {
              }
            }

            // An unknown or null class name falls back to where a picked contract goes: its details.
            intent.setClass( QueryContractActivity.this, clazz != null ? clazz : AppHolder.instance().contractRedirectActivity() );
            // In inline mode the target is brought to the front with clear-top and no result is
            // expected; otherwise its result comes back under REQUEST_CODE_CONTRACT_RESULT.
            if( m_inlineSearchMode )
            {
              intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
              startActivity( intent );
            }
            else
            {
              startActivityForResult( intent, ActivityRequestCodes.REQUEST_CODE_CONTRACT_RESULT );
            }
          }
        }
      };

      // With collapsing, the start is deferred until the stack is back at the navigation root;
      // otherwise it starts right away.
      if( m_collapseStackOnExit )
      {
        AppContext appContext = new AppContext()
        {
          @Override
          public void onDone( Activity contextActivity, boolean previousActivityFound )
          {
            runnable.run();
          }

          @Override
          public boolean skipSubscribe( Activity contextActivity )
          {
            return false;
          }
        };
        ActivityCollapser.getInstance().collapseToNavigationRoot( this, appContext );
      }
      else
      {
        runnable.run();
      }
    }

    // This screen finishes when it returns a result, or when no collapse was asked for; with a
    // collapse and no return, it stays open here.
    if( m_returnOnExit || !m_collapseStackOnExit )
    {
      finish();
    }
  }

  public void openWheelIfAvailable( Intent intent, ContractInfo2 contractInfo2, boolean isWheelAvailable )
  {
    // When the wheel is available the intent gets its symbol, sec type and a landscape hint.
    // Otherwise a toast is posted on the UI thread and the redirect is cleared, so finishExit
    // falls back to the default contract screen.
    if( isWheelAvailable )
    {
      intent.putExtra( "atws.activity.symbol", contractInfo2.getSymbol() );
      intent.putExtra( "atws.activity.secType", contractInfo2.getSecType() );
      intent.putExtra( "atws.contractdetails.misc", "force_landscape" );
    }
    else
    {
      runOnUiThread( new Runnable()
      {
        @Override
        public void run()
        {
          Toast.makeText( QueryContractActivity.this,
              R.string.WHEEL_NOT_SUPPORTED,
              Toast.LENGTH_LONG ).show();
        }
      } );
      // reset redirection target
      m_redirectTo = null;
    }
    finishExit( intent );
  }

  public void prevTab()
  {
    // The pager moves back only when a previous page exists, but the app bar expands either way.
    int nextPageIndex = m_viewPager.getCurrentItem() - 1;
    if( nextPageIndex >= 0 )
    {
      m_viewPager.setCurrentItem( nextPageIndex );
    }
    m_appbarLayout.setExpanded( true );
  }

  public void nextTab()
  {
    // The upper bound comes from the pager adapter's current item count.
    int nextPageIndex = m_viewPager.getCurrentItem() + 1;
    if( nextPageIndex < m_viewPager.getAdapter().getItemCount() )
    {
      m_viewPager.setCurrentItem( nextPageIndex );
    }
    m_appbarLayout.setExpanded( true );
  }

  private class RecentSearchItemClickListener implements AdapterView.OnItemClickListener
  {
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
      RecentSearchEntry item = (RecentSearchEntry) parent.getItemAtPosition( position );
      // The flag stops the watcher from starting a recent or type-ahead search for the inserted
      // symbol, so only the full search below runs.
      m_preventTextChangeListener = true;
      m_editor.setText( item.getSymbol() );
      m_preventTextChangeListener = false;
      ViewUtils.hideKeyboard( QueryContractActivity.this, m_editor.getWindowToken() );
      executeSearch();
    }
  }

  @Override
  protected void onSaveInstanceStateGuarded( Bundle outState )
  {
    // The presenter outlives the rebuild, so the visible mode and the restricted-types flag are
    // stored on it rather than in the bundle.
    subscription().setSearchType( m_listViewMode );
    subscription().setDataFlag( m_showRestrictedSecTypes );
  }

  @Override
  void makeSnackbar( String msg )
  {
    Snackbar.make( findViewById( R.id.contract_search_container ), msg, Snackbar.LENGTH_SHORT ).show();
  }

  @Override
  protected Dialog onCreateDialog( int id )
  {
    // Dialog id 127 is both created and filled by the presenter; other ids go to the base class.
    switch( id )
    {
      case 127:
        return subscription().createDialog( this );
      default:
        return super.onCreateDialog( id );
    }
  }

  @Override
  protected void onPrepareDialog( int id, Dialog dialog, Bundle args )
  {
    switch( id )
    {
      case 127:
        subscription().fillDialog( dialog );
        break;
      default:
        super.onPrepareDialog( id, dialog, args );
    }
  }

  @Override
  protected void onNewIntentGuarded( Intent intent )
  {
    // A reused screen re-reads its extras, switches back to the recent list, and either runs the
    // new query or clears the editor.
    initExtras( intent );
    setListViewMode( ContractSelectPresenter.SearchType.RECENT_SEARCH );
    String query = m_contractQuery;
    if( query != null )
    {
      m_editor.setText( query );
      executeSearch();
    }
    else
    {
      m_editor.setText( "" );
    }
  }

  private static class RecentItemAdapter extends BaseAdapter
  {
    private final List<RecentSearchEntry> m_items;
    private int m_maxWidth;

    public RecentItemAdapter( Context context, List<RecentSearchEntry> items )
    {
      m_items = items;
      // A throwaway row is inflated only to borrow the symbol view's paint, so the measurements
      // use the real text size.
      TextView recentSymbolTextView = LayoutInflater.from( context ).inflate( R.layout.contract_search_recent_item, null )
          .findViewById( R.id.recentSymbolTextView );

      Paint paint = recentSymbolTextView.getPaint();
      for( RecentSearchEntry item : items )
      {
        // Keeps the widest measured symbol; an empty list leaves the width at 0.
        m_maxWidth = Math.max( (int) paint.measureText( item.getSymbol() ), m_maxWidth );
      }
    }

    @Override
    public int getCount()
    {
      return m_items.size();
    }

    @Override
    public Object getItem( int i )
    {
      return m_items.get( i );
    }

    @Override
    public long getItemId( int i )
    {
      return i;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
      LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
      RecentItemHolder holder;
      // Rows are recycled through the view holder stored in the tag.
      if( convertView == null )
      {
        convertView = inflater.inflate( R.layout.contract_search_recent_item, parent, false );
        holder = new RecentItemHolder( convertView );
        convertView.setTag( holder );
      }
      else
      {
        holder = (RecentItemHolder) convertView.getTag();
      }

      // The width is set only when it differs from the current minimum width.
      if( holder.getSymbolView().getMinWidth() != m_maxWidth )
      {
        holder.getSymbolView().setMinWidth( m_maxWidth );
      }

      holder.bind( (RecentSearchEntry) getItem( position ) );

      return convertView;
    }

    private static class RecentItemHolder
    {
      private final TextView symbolView;

      RecentItemHolder( View view )
      {
        symbolView = view.findViewById( R.id.recentSymbolTextView );
      }

      TextView getSymbolView()
      {
        return symbolView;
      }

      void bind( RecentSearchEntry entry )
      {
        // Row text is the symbol, a space, then the company name, with null shown as empty;
        // formatRecentText receives the symbol separately for styling.
        StringBuilder sb = new StringBuilder();
        sb.append( entry.getSymbol() );
        sb.append( " " );
        sb.append( AppLog.notNull( entry.getCompanyName() ) );
        symbolView.setText( ViewUtils.formatRecentText( sb.toString(), entry.getSymbol(), symbolView.getContext() ) );
      }
    }
  }

  @Override
  protected int customTitleLayoutId()
  {
    return R.layout.window_title_query_contract;
  }

  public boolean getReturnOnExit()
  {
    return m_returnOnExit;
  }
  
  @Override
  protected boolean showNavMenu()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    // The distinct code is set before the base handling, so a caller can tell a back press from
    // other cancels.
    setResult( CANCEL_BY_BACKPRESS );
    super.onBackPressed();
  }

  /**
   * RESULT_CANCELED is 0, so this value is 10.
   */
  public static final int CANCEL_BY_BACKPRESS = RESULT_CANCELED + 10;

  private Intent getTaxOptimizerStartIntent( ActivityExtras extras )
  {
    // Builds the tax optimizer start intent from the picked contract's conid, sec type and a
    // symbol text that includes expiry, strike and right.
    int conid = extras.getConidEx().getConid();
    ContractInfo2 contractInfo2 = extras.getContractInfo2();
    String secType = extras.getContract().getSecType();
    String symbol = ViewUtils.buildSymbolText( extras.getSymbolText(), extras.getConidEx(), extras.getContract().getSymbol(), contractInfo2.getExpiry(), contractInfo2.getStrike(), contractInfo2.getRight() )
        .toString();
    return TaxOptimizerWebAppActivity.getStartIntent( this, conid, symbol, secType, null, null );
  }

  @Override
  protected boolean supportsTheming()
  {
    return true;
  }

  @Override
  public List<ConfigItem<?>> configItemsList()
  {
    // The list is built once and cached. It holds one search settings action when company search
    // is allowed and is otherwise empty.
    if( m_pageConfigContexts == null )
    {
      m_pageConfigContexts = new ArrayList<>();
      if( m_allowSearchByCompanyName )
      {
        Runnable actionRunnable = new Runnable()
        {
          @Override
          public void run()
          {
            startActivity( new Intent( QueryContractActivity.this, AppHolder.instance().searchSettingsActivity() ) );
          }
        };
        m_pageConfigContexts.add( new ConfigItem<>( ResourceStrings.getString( R.string.SEARCH_SETTINGS ), ConfigItem.Kind.ACTION, actionRunnable, null, "SearchSettings" ) );
      }
    }
    return m_pageConfigContexts;
  }
}
