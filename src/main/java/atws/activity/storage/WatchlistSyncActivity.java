/*
 * Hosts the watchlist sync screen by forwarding every lifecycle callback and every
 * WatchlistSyncView call to a single WatchlistSyncLogic instance created in onCreateGuarded. That
 * instance is an anonymous subclass whose refresh hook reloads pages on the app-wide watchlist
 * state. The logic gets the window's root view after setContentView, so it can reach the inflated
 * layout. Because every other override dereferences m_logic, these methods must only run after
 * onCreateGuarded.
 */
package atws.activity.storage;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import utils.AppLog;

import atws.activity.base.BaseActivity;
import atws.activity.quotes.QuotesSubscription;
import atws.app.R;
import atws.shared.activity.watchlistsync.WatchlistSyncLogic;
import atws.shared.activity.watchlistsync.WatchlistSyncView;
import atws.shared.activity.watchlist.WatchlistState;
import atws.shared.app.AppHolder;
import atws.shared.persistent.WatchlistPage;

import java.util.Vector;

/**
 * Watchlist Sync screen. Implements WatchlistSyncView and delegates to WatchlistSyncLogic.
 */
public class WatchlistSyncActivity extends BaseActivity implements WatchlistSyncView {

  /**
   * Assigned once in onCreateGuarded; each later override uses it without a null check.
   */
  private WatchlistSyncLogic m_logic;

  @Override
  protected void onCreateGuarded(Bundle savedInstanceState) {
    setContentView(R.layout.watchlist_sync);
    // The toolbar's navigation icon acts as a back press instead of opening a menu.
    getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
    // The anonymous subclass supplies the one hook this screen customises: reloading the watchlist
    // pages after a sync.
    m_logic = new WatchlistSyncLogic(){
      @Override
      protected void refreshWatchlistView() {
         WatchlistState qSubscription = AppHolder.instance().getWatchlistState();
         AppLog.debug("refreshWatchlistView()  qSubscription=" + qSubscription);
         // The watchlist state can be absent, and then nothing is reloaded. The cast below assumes
         // it is a QuotesSubscription; any other WatchlistState implementation would throw
         // ClassCastException.
         if (qSubscription != null) {
           QuotesSubscription quotesSubscription = (QuotesSubscription) qSubscription;
           quotesSubscription.reloadPagesWithDefault();
         }
      }
    };
    // Must follow setContentView, because the decor view only contains the sync layout after
    // inflation.
    m_logic.init(this, getWindow().getDecorView(), savedInstanceState);
  }

  @Override
  protected void onPause() {
    super.onPause();
    m_logic.onPause();
  }

  @Override
  protected void onResumeGuarded() {
    super.onResumeGuarded();
    m_logic.onResume();
  }

  @Override
  protected void onSaveInstanceStateGuarded(Bundle outState) {
    super.onSaveInstanceStateGuarded(outState);
    // The base class writes its state first, and the logic then adds its own keys to the same
    // bundle.
    m_logic.onSaveState(outState);
  }

  @Override
  protected void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
    super.onRestoreInstanceStateGuarded(savedInstanceState);
    m_logic.onRestoreState(savedInstanceState);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The logic gets the first chance at each dialog id. A null result means the id is not one of
    // its dialogs, so the base class handles it.
    Dialog d = m_logic.createDialog(id);
    if (d != null) {
      return d;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    m_logic.onPostCreate(savedInstanceState);
  }

  @Override
  protected int customTitleLayoutId() {
    return R.layout.window_title_default_back;
  }

  @Override
  protected boolean showNavMenu() {
    return true;
  }

  @Override
  protected boolean supportsTheming() {
    return true;
  }

  @Override
  public void checkMergeStartButtonEnabled() {
    m_logic.checkMergeStartButtonEnabled();
  }

  @Override
  public boolean numWatchlistsExceeded() {
    return m_logic.numWatchlistsExceeded();
  }

  @Override
  public void setDownloadProgress(int progress) {
    m_logic.setDownloadProgress(progress);
  }

  @Override
  public void dismissDownloadProgressDialog(boolean downloadWasCancelled) {
    m_logic.dismissDownloadProgressDialog(downloadWasCancelled);
  }

  @Override
  public Activity getActivity() {
    // Returns this activity so the logic can use it as its context.
    return this;
  }

  @Override
  public void showNotFoundInfo() {
    m_logic.showNotFoundInfo();
  }

  @Override
  public void handleRebuildWatchlists(Vector<WatchlistPage> newWLs, boolean undo) {
    m_logic.handleRebuildWatchlists(newWLs, undo);
  }
}
