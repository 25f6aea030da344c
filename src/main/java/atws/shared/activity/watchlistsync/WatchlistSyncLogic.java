/*
 * Wires the sync screen's upload and reload buttons. Upload shows the progress bar at 0 and
 * exports the table state through TableStateManager with a listener; on success the bar is hidden,
 * the view refreshed and a status shown, and on failure the bar is hidden and a toast shown.
 * Reload resets TableStateManager and asks the subclass to refresh the view. The host calls init
 * first and then the lifecycle methods, which keep the upload button enabled only while the quote
 * pages are within QuotesPageTracker.MAX_PAGES.
 */
package atws.shared.activity.watchlistsync;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import atws.shared.R;
import atws.shared.activity.table.ExportListener;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.persistent.WatchlistPage;
import atws.shared.resources.ResourceStrings;

/**
 * Logic of the watchlist sync screen: upload the device's watchlists to the cloud storage, or
 * reload them from it, showing the progress; the quotes screen reloads its pages afterwards.
 */
public abstract class WatchlistSyncLogic {
    /**
     * Bundle key under which onSaveState stores m_lastProgress and onRestoreState reads it back.
     */
    private static final String STATE_PROGRESS = "atws.watchlistsync.progress";

    private WatchlistSyncView m_view;
    private ProgressBar m_progress;
    private TextView m_status;
    private View m_uploadButton;
    /**
     * The last value passed to setDownloadProgress; it is saved and restored, but restoring does
     * not redraw the bar.
     */
    private int m_lastProgress;

    /**
     * Called after a reload, after a successful upload through
     * dismissDownloadProgressDialog(false), and from handleRebuildWatchlists.
     */
    protected abstract void refreshWatchlistView();

    /**
     * Each lookup may return null if the layout lacks that widget, and every later use checks for
     * null; savedInstanceState may be null on a first start.
     */
    public void init(WatchlistSyncView view, View root, Bundle savedInstanceState) {
        m_view = view;
        m_progress = (ProgressBar) root.findViewById(R.id.sync_progress);
        m_status = (TextView) root.findViewById(R.id.sync_status);
        m_uploadButton = root.findViewById(R.id.sync_upload);
        if (m_uploadButton != null) {
            m_uploadButton.setOnClickListener(v -> upload());
        }
        View reload = root.findViewById(R.id.sync_download);
        if (reload != null) {
            reload.setOnClickListener(v -> {
                // The state is reset before the refresh, so the view is rebuilt from the cleared
                // state.
                TableStateManager.reset();
                refreshWatchlistView();
                showStatus(R.string.WATCHLISTS_RELOADED);
            });
        }
        onRestoreState(savedInstanceState);
    }

    private void upload() {
        // The bar appears at 0 before the export starts; one of the listener's two callbacks hides
        // it again.
        setDownloadProgress(0);
        TableStateManager.export(true, new ExportListener() {
            @Override
            public void onSuccess() {
                dismissDownloadProgressDialog(false);
                showStatus(R.string.WATCHLISTS_SAVED);
            }

            @Override
            public void onFailure() {
                // Passing true skips the refresh, so a failed upload leaves the view as it was and
                // only the toast reports it.
                dismissDownloadProgressDialog(true);
                showNotFoundInfo();
            }
        });
    }

    private void showStatus(int textId) {
        if (m_status != null) {
            m_status.setText(ResourceStrings.getString(textId));
        }
    }

    public void onPostCreate(Bundle savedInstanceState) {
        checkMergeStartButtonEnabled();
    }

    public void onResume() {
        checkMergeStartButtonEnabled();
    }

    public void onPause() {
    }

    public void onSaveState(Bundle outState) {
        outState.putInt(STATE_PROGRESS, m_lastProgress);
    }

    public void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            m_lastProgress = savedInstanceState.getInt(STATE_PROGRESS, 0);
        }
    }

    public Dialog createDialog(int id) {
        return null;
    }

    public void checkMergeStartButtonEnabled() {
        if (m_uploadButton != null) {
            // With exactly MAX_PAGES pages the button stays enabled; one more page disables it.
            m_uploadButton.setEnabled(!numWatchlistsExceeded());
        }
    }

    public boolean numWatchlistsExceeded() {
        return TableStateManager.getInstance().quotePages().size() > QuotesPageTracker.MAX_PAGES;
    }

    public void setDownloadProgress(int progress) {
        m_lastProgress = progress;
        if (m_progress != null) {
            m_progress.setVisibility(View.VISIBLE);
            m_progress.setProgress(progress);
        }
    }

    public void dismissDownloadProgressDialog(boolean cancelled) {
        if (m_progress != null) {
            // The bar is only hidden; no dialog is involved.
            m_progress.setVisibility(View.GONE);
        }
        if (!cancelled) {
            refreshWatchlistView();
        }
    }

    public void showNotFoundInfo() {
        // The toast is skipped when no view or activity is attached.
        if (m_view != null && m_view.getActivity() != null) {
            Toast.makeText(m_view.getActivity(), ResourceStrings.getString(R.string.NO_WATCHLISTS_FOUND), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * New watchlists replaced the device's (or an undo put the old ones back): the quotes screen
     * reloads.
     */
    public void handleRebuildWatchlists(Vector<WatchlistPage> newWatchlists, boolean undo) {
        // Whatever the new pages or the undo flag, the screen resets and reloads the same way as
        // the reload button.
        TableStateManager.reset();
        refreshWatchlistView();
    }
}
