package atws.shared.activity.scanners;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import atws.shared.activity.watchlist.QuotePageType;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.WatchlistPage;
import chart.ChartLegend;
import utils.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's cloud scanners (the scanner pages kept with the watchlists), for the screens that list scanners.
 */
public class CloudScannersManager {
    private static final CloudScannersManager s_instance = new CloudScannersManager();
    private final List<CloudScannersListener> m_listeners = new CopyOnWriteArrayList<>();

    public static CloudScannersManager instance() {
        return s_instance;
    }

    /** The listener is told at once what there is. */
    public void addListener(CloudScannersListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
        listener.onRefresh();
    }

    public void removeListener(CloudScannersListener listener) {
        m_listeners.remove(listener);
    }

    /** The cloud's scanners could not be loaded: the listeners are told. */
    public void notifyFailed() {
        for (CloudScannersListener l : m_listeners) {
            l.onCloudFailed();
        }
    }

    /** The cloud scanners: id, name and parameters of each scanner page. */
    public List<ChartLegend> scanners() {
        List<ChartLegend> result = new ArrayList<>();
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings != null) {
            for (WatchlistPage p : settings.getPages()) {
                if (p.getType() == QuotePageType.SCANNER) {
                    try {
                        result.add(new ChartLegend(p.getId(), p.getName(), new JSONObject(AppLog.isEmpty(p.getSource()) ? "{}" : p.getSource())));
                    } catch (JSONException e) {
                        AppLog.warning("CloudScannersManager: unreadable scanner " + p.getName());
                    }
                }
            }
        }
        return result;
    }
}
