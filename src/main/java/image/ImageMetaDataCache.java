/*
 * Runs every image metadata read and write on one named background thread. Requests therefore run
 * one at a time in submission order, and each callback is invoked on that thread rather than the
 * caller's. Each public method queues a private worker that calls RemoteFileDatabase on the
 * image-file table and passes the result list to the callback.
 */
package image;

import com.connection.thread.NamedThread;

import remotefile.FileMetaData;
import remotefile.RemoteFileDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageMetaDataCache {

    public interface MetaDataCallback {
        void onResult(List<FileMetaData> result);
    }

    private final RemoteFileDatabase cache = new RemoteFileDatabase();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> newThread(r));
    protected ImageMetaDataCache(){}


    /**
     * Returns all records with date older that 720 hours i.e. month
     */
    public void fetchExpired(MetaDataCallback callback) {
        Runnable r = () -> queryExpired(callback);
        executor.execute(r);
    }

    private void queryExpired(MetaDataCallback callback) {
        Calendar calendar = Calendar.getInstance();
        // Going back 720 hours gives a cutoff 30 days earlier; rows dated at or before it, bound
        // as a millisecond string, are returned through queryAndDelete.
        calendar.add(Calendar.HOUR, -720);
        String currDateStr = Long.toString(calendar.getTimeInMillis());

        callback.onResult(cache.queryAndDelete(RemoteFileDatabase.MetaTable.ImageFile.getTableName(),
                RemoteFileDatabase.COLUMNS,
                "date <= ?", new String[]{currDateStr}));
    }

    public void fetchAll(MetaDataCallback callback) {
        Runnable r = () -> queryAll(callback);
        executor.execute(r);
    }

    private void queryAll(MetaDataCallback callback) {
        // No selection is given, so every row of the table goes through queryAndDelete.
        callback.onResult(cache.queryAndDelete(RemoteFileDatabase.MetaTable.ImageFile.getTableName(),
                RemoteFileDatabase.COLUMNS, null, null));
    }

    public void save(FileMetaData value, MetaDataCallback callback) {
        Runnable r = () -> saveSync(value, callback);
        executor.execute(r);
    }

    private void saveSync(FileMetaData value, MetaDataCallback callback) {
        cache.saveMetaData(value, RemoteFileDatabase.MetaTable.ImageFile);
        // A save reports completion with a null list, and a null callback is allowed.
        if (callback != null) callback.onResult(null);
    }

    public void find(String url, MetaDataCallback callback) {
        Runnable r = () -> findSync(url, callback);
        executor.execute(r);
    }

    private void findSync(String url, MetaDataCallback callback) {
        FileMetaData meta = cache.findMetaByUrlPrefix(url, RemoteFileDatabase.MetaTable.ImageFile);
        // Matches by URL prefix. The callback gets an empty list when nothing matches and a single
        // entry otherwise, never null.
        List<FileMetaData> result = new ArrayList<>();
        if (meta != null) result.add(meta);
        callback.onResult(result);
    }

    private static Thread newThread(Runnable r) {
        return new NamedThread(r, "Image_meta_data_loader_thread");
    }

}
