package atws.activity.base;

import atws.shared.persistent.PersistentSettings;
import utils.AppLog;

/**
 * Builds the addresses of the app's web pages from the configured web app base address.
 */
public class UrlFactory {
    private static final UrlFactory s_instance = new UrlFactory();

    public static UrlFactory instance() {
        return s_instance;
    }

    /**
     * @return the address of the path under the web app base, or the path itself when no base is set
     */
    public String url(String path) {
        final PersistentSettings settings = PersistentSettings.instance;
        final String base = settings != null ? settings.getWebAppBaseUrl() : null;
        if (AppLog.isEmpty(base) || path == null || path.startsWith("http")) {
            return path;
        }
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }
}
