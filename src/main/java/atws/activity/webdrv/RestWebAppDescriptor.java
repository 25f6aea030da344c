/*
 * Keeps a static registry that maps a web app type to its base URL and single sign-on flag, filled
 * by parsing JSON config text or by direct registration. createDescriptors reads the "webapps"
 * array and skips entries with an unknown type, the tax optimizer type or an empty URL. It
 * replaces any earlier entry of the same type without clearing others, then runs every registered
 * listener even when the array is absent. Lookups return null for types that were never
 * registered.
 */
package atws.activity.webdrv;

import utils.AppLog;

import atws.activity.webdrv.restapiwebapp.WebAppUrlData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents REST WebApp parameters
 */
public class RestWebAppDescriptor {
    /**
     * Keyed by type, so a later entry for the same type replaces the earlier descriptor.
     */
    private static Map<WebAppType, RestWebAppDescriptor> descriptors = new HashMap<>();
    /**
     * Copy-on-write list, so notifyListeners iterates a snapshot and a listener may add or remove
     * listeners while being notified without a ConcurrentModificationException.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private final WebAppType type;
    private final WebAppUrlData restDescriptor;

    public WebAppUrlData getRestDescriptor() {
        return restDescriptor;
    }

    /**
     * Returns null and logs when no descriptor is registered for the type; the type's value is
     * read only for that log message.
     */
    public static RestWebAppDescriptor findDescriptor(WebAppType type) {
        RestWebAppDescriptor descriptor = descriptors.get(type);
        if (descriptor == null) {
            AppLog.info("RestWebAppDescriptor.byType webapp descriptor for type " + type.getValue() + "not found");
        }
        return descriptor;
    }

    public static void createDescriptors(String text) throws JSONException {
        // Text that is not a JSON object throws JSONException here, before any descriptor changes
        // or any listener runs.
        JSONObject json = new JSONObject(text);
        JSONArray webapps = json.optJSONArray("webapps");
        if (webapps != null) {
            for (int i = 0; i < webapps.length(); i++) {
                JSONObject webapp = webapps.optJSONObject(i);
                if (webapp != null) {
                    String typeName = webapp.optString("type");
                    WebAppType webAppType = WebAppType.fromValue(typeName);
                    // Type names that match no enum value come back as UNKNOWN and are only
                    // logged.
                    if (webAppType == WebAppType.UNKNOWN) {
                        AppLog.info("RestWebAppDescriptor.createDescriptors unknown webapp type: " + typeName);
                    } else if (webAppType == WebAppType.TAX_OPTIMIZER) {
                        AppLog.info("RestWebAppDescriptor.createDescriptors TAX OPTIMIZER skipped");
                    } else {
                        String uri = webapp.optString("url");
                        if (AppLog.isEmpty(uri)) {
                            AppLog.info("RestWebAppDescriptor.createDescriptors no URI for webapp : " + typeName);
                        } else {
                            WebAppUrlData restDescriptor = new WebAppUrlData()
                                    .setBaseUrl(uri)
                                    .setRelUrl(null)
                                    .setSkipSsoAuthentication(!webapp.optBoolean("sso"));
                            RestWebAppDescriptor desc = new RestWebAppDescriptor(webAppType, restDescriptor);
                            descriptors.put(webAppType, desc);
                        }
                    }
                }
            }
        } else {
            AppLog.warn("HomepageSubscription.setupURL No webapps section found in columns config file");
        }
        // Runs even when no webapps array was found, so listeners hear about every parse that did
        // not throw.
        notifyListeners();
    }

    /**
     * Adds or replaces a descriptor without notifying listeners.
     */
    public static void registerDescriptor(WebAppType type, WebAppUrlData uri) {
        descriptors.put(type,  new RestWebAppDescriptor(type, uri));
    }

    public static void clearDescriptors() {
        descriptors.clear();
    }

    private RestWebAppDescriptor(WebAppType type, WebAppUrlData restDescriptor) {
        this.type = type;
        this.restDescriptor = restDescriptor;
    }

    public static void addListener(Runnable listener) {
        // The duplicate check keeps a listener that is added twice to one run per notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
