/*
 * Loads bitmaps through one shared loader that keeps image bytes in local storage and their
 * metadata in ImageMetaDataCache. A load looks up metadata by URL, then decodes the first match in
 * a posted task, reading internal storage first and the bundled assets second. Storing writes the
 * bytes in the background and then saves metadata. Construction deletes the files of expired
 * records, and clearCache does the same for every record.
 */
package image;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import utils.AppLog;

import atws.shared.app.AccountInfo;
import atws.shared.app.AppTasks;
import atws.shared.persistent.ColumnDataStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import remotefile.FileMetaData;
import remotefile.RemoteFileLoader;

public class ImageLoader extends RemoteFileLoader {

    public interface BitmapCallback {
        void onResult(final Bitmap bitmap);
    }

    private static ImageLoader instance;
    private final ImageMetaDataCache metaCache = new ImageMetaDataCache();

    private ImageLoader() {
        super("ImageLoader", 2);
        purgeOnStart();
    }

    /**
     * Created on the first call and reused afterwards; creating it also starts the purge of
     * expired images.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }

        return instance;
    }

    private void deliverResult(final BitmapCallback callback, List<FileMetaData> result) {
        // Decoding is posted to the main thread instead of running inside the metadata callback:
        // the bitmap goes to views.
        AccountInfo.post(() -> decodeResult(result, callback));
    }

    public void load(String url, final BitmapCallback callback) {
        fetchRemoteMeta(url, null, result -> deliverResult(callback, result));
    }


    private void decodeResult(List<FileMetaData> result, BitmapCallback callback) {
        // Only the first metadata entry is used; an empty list sends a null bitmap to the
        // callback.
        FileMetaData file = (AppLog.isEmpty(result)) ? null : result.get(0);
        if (file == null) {
            callback.onResult(null);
            return;
        }

        Bitmap bitmap = null;
        // Any exception while reading or decoding from internal storage, such as a missing file,
        // falls back to the assets folder under the same file name. A decode that returns null
        // without throwing does not fall back.
        try {
            // internal storage
            byte[] data = ColumnDataStore.instance().readBytes(file.getFileName());
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            // assets folder
            AssetManager assetManager = getContext().getAssets();
            try (InputStream is = assetManager.open(file.getFileName())) {
                bitmap = BitmapFactory.decodeStream(is);
            } catch (IOException ioe) {
                // absent in assets
            }
        }

        // Reached with null when neither source produced an image.
        callback.onResult(bitmap);
    }

    @Override
    protected void fetchRemoteMeta(String url, String etag, ImageMetaDataCache.MetaDataCallback callback) {
        metaCache.find(url, callback);
    }


    private static void deleteInBackground(final List<FileMetaData> file) {
        AppTasks.runInBackground(() -> deleteFiles(file));
    }

    private void purgeOnStart() {
        metaCache.fetchExpired(meta -> deleteInBackground(meta));
    }

    @Override
    protected void storeFile(String url, String fileName, String eTag, byte[] imageBytes, Runnable callback) {
        // The write runs off the calling thread. The given callback runs only after the metadata
        // save completes, and never runs if the write or the save call throws.
        AppTasks.runInBackground(() -> storeImage(fileName, imageBytes, url, eTag, callback));
    }

    private void storeImage(String fileName, byte[] imageBytes, String url, String eTag, Runnable callback) {
        try {
            ColumnDataStore.instance().writeFile(fileName, imageBytes);
            FileMetaData data = new FileMetaData(url, eTag, fileName, System.currentTimeMillis(), System.currentTimeMillis());
            metaCache.save(data, result -> notifyDone(callback, result));

        } catch (Exception e) {
            AppLog.err(e.getMessage());
            AppLog.err("Couldn't cache image: " + fileName);
        }
    }

    private static void notifyDone(Runnable runnable, List<FileMetaData> result) {
        runnable.run();
    }


    @Override
    protected void updateEtagCheckDate(FileMetaData file) {
        // The save is queued without a callback, so nothing reports when it completes.
        file.setEtagCheckDate(System.currentTimeMillis());
        metaCache.save(file, null);
    }

    @Override
    protected boolean isLocalFileUsable(FileMetaData localFile) {
        long etagCheckTime = localFile.getEtagCheckDate();
        // one day in milliseconds
        long expiredRefDate = System.currentTimeMillis() - 86400000L;

        // True only when the last etag check is more than a day old: a check 25 hours ago returns
        // true, and one an hour ago returns false.
        return expiredRefDate > etagCheckTime;
    }


    public void removeLoading(String url) {
        super.loadFile(url, fileNameFromUrl(url));
    }

    private String fileNameFromUrl(String url) {
        // Takes the text after the last slash, so "a/b/logo.png" gives "logo.png". A URL without a
        // slash gives -1 plus 1, index 0, which is the whole string.
        int index = url.lastIndexOf("/") + 1;
        return url.substring(index);
    }

    private static void deleteCachedInBackground(final List<FileMetaData> file) {
        AppTasks.runInBackground(() -> deleteCachedFiles(file));
    }


    public void clearCache() {
        metaCache.fetchAll(meta -> deleteCachedInBackground(meta));
    }

    private static void deleteCachedFiles(List<FileMetaData> files) {
        // A failed deletion is logged with the record's URL, and the loop goes on to the remaining
        // files.
        for (FileMetaData curr : files) {
            try {
                ColumnDataStore.instance().deleteFile(curr.getFileName());
            } catch (Exception e) {
                AppLog.err("Couldn't delete file: " + curr.getUrl());
            }
        }
    }


    private static void deleteFiles(List<FileMetaData> files) {
        for (FileMetaData curr : files) {
            try {
                ColumnDataStore.instance().deleteFile(curr.getFileName());
            } catch (Exception e) {
                AppLog.err("Couldn't delete file: " + curr.getUrl());
            }
        }
    }
}
