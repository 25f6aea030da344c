/*
 * Caches time-zone ids in a lazily created singleton and fetches them with a snapshot request only
 * when the cache is empty. A response replaces the list with the parsed TIMEZONES field and passes
 * it to the listener. An error goes to the listener, or is logged when there is none. If a
 * response is empty, or after clear, the next fetchTimezones call requests again. Calls made
 * before the first response arrives each send their own request.
 */
package app.control;

import messages.FeatureUpdateMessage;
import messages.MessageParser;
import messages.fields.FieldKeys;

import utils.AppLog;

import java.util.ArrayList;
import java.util.List;

public class TimezoneCache {
    private static volatile TimezoneCache instance;
    private static final Object lock = new Object();
    private List<String> timezones = new ArrayList<String>();

    private TimezoneCache() {
    }

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists, and the second check inside the lock keeps a single instance.
     */
    public static TimezoneCache getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (lock) {
            if (null == instance) {
                instance = new TimezoneCache();
            }
        }
        return instance;
    }

    public void fetchTimezones(final LinksListener listener) {
        if (!timezones.isEmpty()) {
            if (null != listener) {
                // Hands out the cached list object itself, not a copy.
                listener.onLinks(timezones);
            }
            return;
        }

        Control.getInstance().requestSnapshotCommand(requests.RequestKeys.timezones(), new callback.ResponseCallback() {
            @Override
            public void onResponse(FeatureUpdateMessage msg) {
                Integer[] timezoneFields = new Integer[]{FieldKeys.TIMEZONES.getKey()};
                List<String> timezoneIds = MessageParser.parse(msg.getBody(), timezoneFields).getAll(FieldKeys.TIMEZONES.getKey());
                // The cache becomes the parser's list itself, so clear later empties that same
                // list.
                timezones = timezoneIds;
                if (null != listener) {
                    listener.onLinks(timezoneIds);
                }
            }

            @Override
            protected void onError(String error) {
                if (null != listener) {
                    listener.onMessage(error);
                } else {
                    AppLog.warning("getting timezones failed due to " + error);
                }
            }
        });
    }

    /** The time zones fetched so far (none before the first fetch). */
    public List<String> getTimezones() {
        return timezones;
    }

    void clear() {
        timezones.clear();
    }
}
