/*
 * Moves each requested url through one pipeline: the subclass looks up local metadata, the
 * metadata is checked against the url, and then either the server ETag is compared or the file is
 * downloaded, stored by the subclass and announced to listeners through AccountInfo.post.
 * m_loadingUrls holds the urls in progress, so a second request for one of them is ignored until
 * the pipeline reaches removeLoading. ETag checks and downloads run on a fixed pool of named
 * threads. Subclasses supply the metadata lookup, the usability test, storage and recording of the
 * ETag check date.
 */
package remotefile;

import android.content.Context;

import utils.AppLog;

import atws.shared.app.AccountInfo;
import atws.shared.download.RemoteFileClient;
import atws.shared.app.AppHolder;

import com.connection.thread.NamedThread;

import image.ImageMetaDataCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads files from remote servers, stores them locally on disk.
 * Keeps checking if corresponding files are present and each local file ETag is still matching to
 *  ETag at the server.
 */
public abstract class RemoteFileLoader  {

    /**
     * Urls in progress; the check and the add happen under a lock on this list, so two callers
     * cannot both start the same url.
     */
    private final List<String> m_loadingUrls = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so notifyNewFile can iterate while listeners are added or removed from other
     * threads.
     */
    private final List<NewFileListener> m_listeners = new CopyOnWriteArrayList<>();

    private final ExecutorService m_executor;
    private final Context m_context;

    public interface NewFileListener {
        void onNewFile(String url, String fileName);
    }

    protected Context getContext() { return m_context; }

    public RemoteFileLoader(final String threadName, int threadCount) {
        m_context = AppHolder.instance().getContext().getApplicationContext();

        // threadCount threads, all named threadName; further tasks wait in the pool's queue.
        m_executor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            @Override public Thread newThread(Runnable r) { return new NamedThread(r, threadName); }
        });
    }

    public void addListener(final NewFileListener newFileListener) {
        // Duplicates are skipped, so a listener added twice is still called once per file.
        if (!m_listeners.contains(newFileListener)) {
            m_listeners.add(newFileListener);
        }
    }

    public void removeListener(final NewFileListener newFileListener) {
        m_listeners.remove(newFileListener);
    }

    public int listenerCount() {
        return m_listeners.size();
    }

    public void loadFile(String url, String fileName) {
        loadFileWithOption(url, fileName, false);
    }

    /**
     * checkAlways skips the metadata lookup and passes null metadata, which deletes the local file
     * and downloads it again. A url that is already loading is ignored, even when fileName
     * differs.
     */
    public void loadFileWithOption(final String url, final String fileName, boolean checkAlways) {
        synchronized (m_loadingUrls) {
            if (!m_loadingUrls.contains(url)) {
                m_loadingUrls.add(url);
                if (checkAlways) {
                    handleMetaData(null, url, fileName);
                } else {
                    // The subclass reports local metadata through this callback; onLocalMetaLoaded
                    // uses only the first entry.
                    fetchRemoteMeta(url, fileName, metaList -> onLocalMetaLoaded(url, fileName, metaList));
                }
            }
        }
    }

    private void onLocalMetaLoaded(String url, String fileName, List metaList) {
        // An empty list means no local metadata; otherwise only element 0 is used.
        handleMetaData(AppLog.isEmpty(metaList) ? null : (FileMetaData) metaList.get(0), url, fileName);
    }

    private void handleMetaData(FileMetaData localMetaData, String url, String fileName) {
        // Integrity check: local meta data must refer to the requested URL
        if (localMetaData != null && !AppLog.isEqual(localMetaData.getUrl(), url)) {
            AppLog.err(String.format(
                    "RemoteFileLoader.downloadFile: local %s refers to another URL=%s", localMetaData, url));
            localMetaData = null;
        }
        // Metadata that is missing or names another url cannot describe this file, so the local
        // copy is deleted before a new download.
        if (localMetaData == null) {
            deleteLocalFile(fileName);
        }
        // Three outcomes: metadata with an ETag and a usable file leads to an ETag check; metadata
        // with an ETag but an unusable file just ends loading, with no download; no metadata or a
        // null ETag leads to a download.
        if ((localMetaData != null ? localMetaData.getEtag() : null) != null) {
            if (isLocalFileUsable(localMetaData)) {
                checkEtagAsync(localMetaData);
            } else {
                removeLoading(url);
            }
        } else {
            downloadFileAsync(url, fileName);
        }
    }

    private void checkEtagAsync(final FileMetaData localMetaData) {
        m_executor.execute(() -> checkEtag(localMetaData));
    }

    private void checkEtag(final FileMetaData localMetaData) {
        // The check time goes to the subclass before the network request is made.
        updateEtagCheckDate(localMetaData);
        RemoteFileClient.checkEtag(localMetaData.getUrl(), localMetaData.getEtag(),
                (body, contentType, etag) -> onEtagChecked(localMetaData, body, contentType, etag));
    }

    private void onEtagChecked(FileMetaData localMetaData, byte[] body, String contentType, String etag) {
        AppLog.log(String.format(
                "RemoteFileLoader.checkEtag: %s(%s) local etag=%s remote etag=%s",
                localMetaData.getFileName(), localMetaData.getUrl(), localMetaData.getEtag(), etag), true);
        // Any difference, a null remote etag included, counts as a change and starts a new
        // download; the local etag is non-null here because handleMetaData only checks metadata
        // that has one.
        if (!localMetaData.getEtag().equals(etag)) {
            // ETag changed at the server: download the file again
            downloadFileAsync(localMetaData.getUrl(), localMetaData.getFileName());
        } else {
            removeLoading(localMetaData.getUrl());
        }
    }

    protected abstract void updateEtagCheckDate(FileMetaData localMetaData);

    private void removeLoading(String url) {
        synchronized (m_loadingUrls) {
            m_loadingUrls.remove(url);
        }
    }

    private void downloadFileAsync(final String url, final String fileName) {
        m_executor.execute(() -> downloadFile(fileName, url));
    }

    private void downloadFile(String fileName, String url) {
        AppLog.log("Loading file " + fileName, true);
        RemoteFileClient.download(null, url, (body, contentType, etag) -> {
           onFileDownloaded(url, fileName, body, contentType, etag);
        });
    }

    private void onFileDownloaded(String url, String fileName, byte[] body, String contentType, String etag) {
        AppLog.log(String.format("Loading file: size=%s bytes, type=%s",
                (body != null) ? body.length : "null", contentType), true);
        // A null or empty body stores nothing and notifies no one, but loading still ends, so the
        // url can be requested again.
        if ((body != null) && (body.length > 0)) {
            // Listeners hear of the file only once storeFile runs next, and the notification is
            // posted through AccountInfo.post instead of running on the download thread.
            storeFile(url, fileName, etag, body, () -> notifyNewFileAsync(url, fileName));
        }
        // Runs as soon as storeFile returns, which can be before next runs if storage finishes
        // later.
        removeLoading(url);
    }

    private void notifyNewFileAsync(final String url, final String fileName) {
        AccountInfo.post(() -> notifyNewFile(url, fileName));
    }

    private void notifyNewFile(String url, String fileName) {
        for (NewFileListener listener: m_listeners) {
            listener.onNewFile(url, fileName);
        }
    }

    // Platform Methods to override.

    protected abstract void fetchRemoteMeta(String url, String fileName, ImageMetaDataCache.MetaDataCallback metaDataCallback);
    /**
     * Does nothing by default, so without an override a local file is left in place when its
     * metadata is missing or mismatched.
     */
    protected void deleteLocalFile(String fileName) {}
    /**
     * Returning false for metadata that has an ETag ends loading with no download.
     */
    protected abstract boolean isLocalFileUsable(FileMetaData localMetaData);
    protected abstract void storeFile(String url, String fileName, String etag, byte[] body, Runnable next);
}
