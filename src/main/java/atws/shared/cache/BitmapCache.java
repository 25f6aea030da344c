/*
 * Keeps a singleton store of flag icon bitmaps whose download address comes from the links
 * service. The constructor requests the "fx_flag_url" links and, once a BASE_URL link arrives,
 * sets baseUrl and replays icon ids queued by enqueueLoad. loadBitmap answers from a 2 MB memory
 * cache, or downloads through ImageLoader and tracks each caller id per icon until
 * onBitmapDownloaded notifies them. When the last ImageLoader listener is removed, the cache and
 * all pending callbacks are dropped.
 */
package atws.shared.cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import utils.AppLog;
import utils.CryptoUtils;

import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.control.LinksCache;

import remotefile.RemoteFileLoader;

import image.ImageLoader;

import linkmodel.LinkItem;
import links.LinksCallback;

public class BitmapCache {
    private static BitmapCache instance;

    private final List<String> pendingLoads = new ArrayList<>();
    public String baseUrl;

    /**
     * Created on first call, which also starts the links request in the constructor.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    private BitmapCache() {
        LinksCache.getInstance().requestLinks("fx_flag_url", new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> links) {
                String info = null;
                if (!AppLog.isEmpty(links)) {
                    info = links.toString();
                }
                AppLog.log(CryptoUtils.concat("requestFlagLoaderLinks.OK: ", AppLog.isNotEmpty(info) ? ViewUtils.formatForLog(info) : info));
                List<LinkItem> flagLinks = links != null ? links.get("fx_flag_url") : null;
                // The last link with subtype BASE_URL wins; in debug configuration its address is
                // replaced by a fixed test location.
                for (LinkItem link : flagLinks != null ? flagLinks : new ArrayList<LinkItem>()) {
                    if ("BASE_URL".equals(link.getSubtype())) {
                        baseUrl = link.getUrl();
                        if (PersistentSettings.instance.isDebugConfig()) {
                            baseUrl = "http://qa-web.example/~testuser/dst/featurejars/devuser/assets/fx/flags/";
                        }
                    }
                }

                flushPendingLoads();
            }

            @Override
            public void onError(String msg) {
                AppLog.err("requestFlagLoaderLinks.failed: " + msg);
            }
        });
    }

    public void addListener(RemoteFileLoader.NewFileListener newFileListener) {
        ImageLoader.getInstance().addListener(newFileListener);
    }

    public void removeListener(RemoteFileLoader.NewFileListener newFileListener) {
        ImageLoader instance = ImageLoader.getInstance();
        instance.removeListener(newFileListener);
        // Once no loader listeners remain, bookkeeping and cached bitmaps are dropped, and
        // downloads that finish later are ignored by onBitmapDownloaded.
        if (instance.listenerCount() == 0) {
            listenersByUrl.clear();
            urlByRequest.clear();
            bitmapMemory.evictAll();
        }
    }

    /**
     * Before baseUrl is known the id is only queued, and flushPendingLoads replays it after the
     * links arrive.
     */
    public void enqueueLoad(String iconId) {
        synchronized (pendingLoads) {
            if (baseUrl == null) {
                pendingLoads.add(iconId);
                return;
            }
        }

        ImageLoader.getInstance().removeLoading(baseUrl + iconId);
    }

    public interface BitmapLoadedListener {
        void bitmapLoaded(Bitmap bitmap);
    }

    /**
     * Capacity is counted in bytes through getByteCount, so a bitmap reporting 16384 bytes uses
     * 16384 of the 2097152 budget and 128 of them fit before least recently used entries are
     * evicted.
     */
    private final LruCache<String, Bitmap> bitmapMemory = new LruCache<String, Bitmap>(2097152){
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Map<String, Map<Integer, BitmapLoadedListener>> listenersByUrl = new HashMap<>();
    private final Map<Integer, String> urlByRequest = new HashMap<>();

    /**
     * The id names one caller slot, so asking again with the same id for another icon detaches the
     * earlier listener. Example: id 7 asks for "a", then "b"; when "a" finishes only its other
     * listeners hear of it. With no baseUrl the listener gets null at once, and a cache hit is
     * delivered synchronously.
     */
    public void loadBitmap(String iconId, int id, final BitmapLoadedListener listener) {
        if (baseUrl != null) {
            Bitmap bitmap = bitmapMemory.get(iconId);
            if (bitmap == null) {
                String oldIconId = urlByRequest.get(id);
                if (oldIconId != null) {
                    listenersByUrl.get(oldIconId).remove(id); // Remove old listener
                    urlByRequest.remove(id);
                }

                Map<Integer, BitmapLoadedListener> listeners = listenersByUrl.get(iconId);
                if (listeners != null) { // Download already running, just register the listener
                    listeners.put(id, listener);
                } else {
                    listeners = new HashMap<>();
                    listeners.put(id, listener);
                    listenersByUrl.put(iconId, listeners);
                    // Only the first request for an icon starts a download; later ones join its
                    // listener map.
                    ImageLoader.getInstance().load(baseUrl + iconId, loaded -> onBitmapDownloaded(iconId, loaded));
                }
                urlByRequest.put(id, iconId);
            }
            else {
                listener.bitmapLoaded(bitmap);
            }
        }
        else {
            listener.bitmapLoaded(null);
        }
    }

    private void onBitmapDownloaded(String iconId, Bitmap bitmap) {
        if (ImageLoader.getInstance().listenerCount() == 0) { // No listeners left, result is discarded
            return;
        }

        // A failed download is not cached, but listeners are still told with null.
        if (bitmap != null) {
            bitmapMemory.put(iconId, bitmap);
        }

        Map<Integer, BitmapLoadedListener> listeners = listenersByUrl.get(iconId);
        if (listeners != null) {
            for (Map.Entry<Integer, BitmapLoadedListener> entry : listeners.entrySet()) {
                urlByRequest.remove(entry.getKey());
                entry.getValue().bitmapLoaded(bitmap);
            }
            // Removing the entry lets the next request for this icon hit the cache or start a
            // fresh download.
            listenersByUrl.remove(iconId);
        }
    }

    private void flushPendingLoads() {
        synchronized (pendingLoads) {
            // Replaying under the lock is possible because synchronized is reentrant and baseUrl
            // is now set, so enqueueLoad does not add the id back to the list.
            if (baseUrl != null) {
                for (String iconId : pendingLoads) {
                    enqueueLoad(iconId);
                }
                pendingLoads.clear();
            }
        }
    }

    public static String pngFileName(String name) {
        return name + ".png";
    }
}
