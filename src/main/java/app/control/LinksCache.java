/*
 * Caches link lists per type in one shared instance and answers callers either from that cache or
 * by sending a links request through Control. The request carries a LinksResponseHandler built
 * from the callback and the requested types. The map is reachable through getLinksByType, and this
 * class itself only reads it or clears it. firstLinkOf reads the head of a type's list from any
 * such map.
 */
package app.control;

import utils.AppLog;
import atws.shared.util.ViewUtils;
import linkmodel.LinkItem;
import links.LinksCallback;
import links.LinksRequest;
import links.LinksResponseHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LinksCache {
    /**
     * ConcurrentHashMap lets callers on different threads read and update the map; it rejects null
     * keys, so a null type passed to get throws.
     */
    private final Map<String, List<LinkItem>> linksByType = new ConcurrentHashMap<>();

    public Map<String, List<LinkItem>> getLinksByType() {
        return this.linksByType;
    }

    private static LinksCache instance;
    private static final Object lock = new Object();

    private LinksCache() {
    }

    /**
     * Double-checked creation: the unlocked fast path returns an existing instance, and the second
     * null check under the lock stops two racing threads from each creating one.
     */
    public static LinksCache getInstance() {
        if (instance != null) return instance;
        synchronized (lock) {
            if (instance == null) {
                instance = new LinksCache();
            }
        }
        return instance;
    }

    /**
     * A non-empty cached list answers at once, and the listener gets the whole map rather than
     * only this type's list; otherwise a single-type request goes out and the handler calls back
     * later.
     */
    public void requestLinks(String type, LinksCallback listener) {
        List<LinkItem> cached = linksByType.get(type);
        if (!AppLog.isEmpty(cached)) {
            listener.onLinks(this.linksByType);
            if (AppLog.isDebug()) {
                AppLog.debug(ViewUtils.toLogMessage(String.format("LinksCache.requestLinks: type=\"%s\" using from cache \"%s\"", type, cached)));
            }
        } else {
            Control.getInstance().sendLinksRequest(LinksRequest.forType(type), new LinksResponseHandler(listener, type));
        }
    }

    public void requestLinksForTypes(String[] requestedTypes, LinksCallback callback) {
        boolean needRequest = false;
        for (String type : requestedTypes) {
            // Only key presence counts here, so a type cached with an empty list is treated as
            // satisfied, unlike in requestLinks. One missing type sends a request for all of them:
            // with types {a, b} and only a cached, both are requested.
            if (!linksByType.containsKey(type)) {
                needRequest = true;
                break;
            }
        }

        if (!needRequest) {
            callback.onLinks(linksByType);
        } else {
            Control.getInstance().sendLinksRequest(LinksRequest.forTypes(requestedTypes), new LinksResponseHandler(callback, requestedTypes));
        }
    }

    void clear() {
        linksByType.clear();
    }

    public LinkItem getFirstLink(String type) {
        return firstLinkOf(type, this.linksByType);
    }

    /**
     * Returns the first item of the type's list, or null when the type is absent or its list is
     * empty.
     */
    public static LinkItem firstLinkOf(String type, Map<String, List<LinkItem>> map) {
        List<LinkItem> caches = map.get(type);
        try {
            return caches != null && caches.size() != 0 ? caches.get(0) : null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
