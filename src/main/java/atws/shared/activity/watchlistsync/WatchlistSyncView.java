/*
 * What the sync logic needs from its host screen: the upload-button limit check, progress display,
 * the not-found notice, rebuilding after watchlists change, and the activity used as the toast
 * context.
 */
package atws.shared.activity.watchlistsync;

import android.app.Activity;

import java.util.Vector;

import atws.shared.persistent.WatchlistPage;

/**
 * The watchlist sync screen as its logic sees it.
 */
public interface WatchlistSyncView {
    void checkMergeStartButtonEnabled();

    boolean numWatchlistsExceeded();

    void setDownloadProgress(int progress);

    void dismissDownloadProgressDialog(boolean downloadWasCancelled);

    Activity getActivity();

    void showNotFoundInfo();

    void handleRebuildWatchlists(Vector<WatchlistPage> newWatchlists, boolean undo);
}
