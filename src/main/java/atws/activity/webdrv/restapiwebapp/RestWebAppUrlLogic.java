/*
 * Builds the URL of a REST web app and asks its host to load it once SSO params are available.
 * loadWebappWhenReady either uses the empty params (when the configuration skips SSO) or asks
 * RestWebAppSsoParamsMgr. The params come back through ssoListener, which stores them and calls
 * loadWebapp. loadWebapp builds the query string and sends a WebAppLoadRequest through
 * UrlLogicCallback. When the page reports an SSO validation failure, a forced renewal goes through
 * the same path.
 */
package atws.activity.webdrv.restapiwebapp;

import utils.AppLog;

import webapp.WebAppLoadRequest;

import atws.activity.webdrv.restapiwebapp.RestWebAppSsoParamsMgr.SsoParams;

import atws.app.R;
import atws.app.TwsApp;
import atws.shared.app.AccountInfo;

import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.util.ViewUtils;

import app.control.AllowedFeatures;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class incapsulating logic of fetching sso data and loading the webapp into WebView
 */
public class RestWebAppUrlLogic {

    private String webAppUrl;
    protected final UrlLogicCallback callback;
    /**
     * Only cleared in reset.
     */
    private final AtomicBoolean loading = new AtomicBoolean();

    public RestWebAppUrlLogic(WebAppUrlData settings, UrlLogicCallback callback) {
        this.settings = settings;
        this.callback = callback;
    }

    protected WebAppUrlData settings;

    /**
     * The last params handed to this instance; null until the first delivery and after reset.
     */
    private final AtomicReference<SsoParams> ssoParams = new AtomicReference<>(null);

    /**
     * Leaves settings null; getBaseUrl and buildUrl read it without a null check.
     */
    public RestWebAppUrlLogic(UrlLogicCallback callback) {
        this.callback = callback;
    }

    public String getBaseUrl() {
        return settings.getBaseUrl();
    }

    public void loadWebappWhenReady() {
        // With SSO skipped, the empty params are delivered at once on the calling thread, so no
        // request is made and the URL carries no USERID or XYZAB.
        if (settings != null && settings.isSkipSsoAuthentication()) {
            ssoListener.onSsoParamsReceived(SsoParams.EMPTY);
            return;
        } else if (SsoAuthenticator.isSsoAvailable()) {
            RestWebAppSsoParamsMgr.requestOrGetSsoParams(ssoListener);
        } else {
            AppLog.log("requestSsoParamsAndLoadWebapp skipped - !canRequestSSO", true);
        }
    }

    /**
     * Hook for subclasses; by default any delivery reloads the page, and changed says whether the
     * token differs from the previous one.
     */
    protected void onSsoParamsChanged(SsoParams params, boolean changed) {
        loadWebapp(changed);
    }

    protected void loadWebapp(boolean reloaded) {
        SsoParams holder = ssoParams.get();
        // No params yet means a request has not completed, so another request or cache lookup is
        // made instead of loading.
        if (holder == null) {
            loadWebappWhenReady();
        } else if (holder.isValid() && callback.isGuiReady()) {
            final String baseUrl = settings.getBaseUrl();

            webAppUrl = buildUrl(baseUrl, holder);
            final String loadedUrl = getLoadedUrl();

            // reloaded is true only when the token changed from an earlier delivery.
            callback.loadWebData(new WebAppLoadRequest(webAppUrl, loadedUrl).withReload(reloaded));
            AppLog.log(String.format("RestWebappUrlLogic.loadWebapp: %s", loadedUrl), true);
        } else {
            AppLog.error("RestWebAppUrlLogic.loadWebappIfReady can't load webapp. holder.isValid() = " + holder.isValid() + " is GUI ready = " + callback.isGuiReady());
        }
    }

    public String getLoadedUrl() {
        return encodeUrl(webAppUrl);
    }

    public String encodeUrl(String url) {
        return ViewUtils.encodeUrl(url);
    }

    /**
     * Unregistering needs settings to be set; ssoParams is cleared in all cases, so the next
     * loadWebapp requests params again.
     */
    public void reset() {
        if (settings != null) {
            RestWebAppSsoParamsMgr.removeListener(ssoListener);
        }
        ssoParams.set(null);
        loading.set(false);
    }


    /**
     * SSO parameters callback.
     */
    private final RestWebAppSsoParamsMgr.SsoListener ssoListener = new RestWebAppSsoParamsMgr.SsoListener() {

        /**
         * Delivers received from the proxy (via SSO) parameters.
         * Constructs a URL to be loaded in WebViewer using this params.
         */
        @Override
        public void onSsoParamsReceived(SsoParams ssoParams) {
            final SsoParams told = RestWebAppUrlLogic.this.ssoParams.get();
            // A first delivery never counts as a change; later ones do only if the token differs,
            // so new params with the same token reload with the flag off.
            final boolean changed = told != null && !AppLog.areEqual(told.getToken(), ssoParams.getToken());
            if (told != null) {
                AppLog.log(String.format("RestWebAppUrlLogic: SSO token %s", changed? "has been changed" : " has not change"), true);
            }
            RestWebAppUrlLogic.this.ssoParams.set(ssoParams);
            onSsoParamsChanged(ssoParams, changed);
        }

        @Override
        public void onSsoRequestFailed(String failureText) {
            // Type 100 is passed to showMessage with a "nothing to display" text.
            callback.showMessage(100, ResourceStrings.getString(R.string.NOTHING_TO_DISPLAY_AT_THIS_TIME));
        }
    };

    /**
     * Example: base "B", relative path "/r", theme "T", locale "en_US", user "u", token "t" and no
     * nightly setting give "B/r?theme=T&lang=en_US&USERID=u&XYZAB=t". The env parameter is left
     * out because its value is blank.
     */
    protected String buildUrl(String restBaseUrl, SsoParams params) {
        String relUrl = settings.getRelUrl();
        final StringBuilder url = new StringBuilder(restBaseUrl);
        if (AppLog.isNotBlank(relUrl)) {
            url.append(relUrl);
        }
        appendParam(url, "theme", ViewUtils.getThemeName());
        appendParam(url, "lang", TwsApp.instance().getResources().getConfiguration().locale.toString());

        String userId = params.getUserId();
        appendParam(url, "USERID", userId);
        // Missing credentials are only logged, and the URL is still built and loaded without them.
        if (AppLog.isBlank(userId) && !settings.isSkipSsoAuthentication()) {
            AppLog.error("RestWebAppSectionSubscription.injectUrlParams: USERID is missing");
        }

        String xyzabToken = params.getToken();
        appendParam(url, "XYZAB", xyzabToken);
        if (AppLog.isBlank(xyzabToken) && !settings.isSkipSsoAuthentication()) {
            AppLog.error("RestWebAppSectionSubscription.injectUrlParams: XYZAB is missing");
        }

        appendParam(url, "env", getEnvParam());
        return decorateUrl(url.toString(), params);
    }

    /**
     * Returns "nightly" when the stored environment setting contains it or the feature flag forces
     * it, and an empty string otherwise, which appendParam then skips.
     */
    private String getEnvParam() {
        StringBuilder env = new StringBuilder();

        if (AppLog.sanitize(PersistentSettings.instance.getEnvSetting()).contains("nightly") ||
                AllowedFeatures.forceNightlyEnvSetting.isEnabled()) {
            env.append("nightly");
        }
        return env.toString();
    }

    protected static StringBuilder appendParam(StringBuilder b, String nm, String val) {
        // Blank names or values add nothing, so optional parameters can be passed without checks
        // at the call site.
        if (b != null && AppLog.isNotBlank(nm) && AppLog.isNotBlank(val)) {
            // The first parameter opens the query with "?", and later ones add "&" unless the
            // builder already ends with one.
            if (!b.toString().contains("?")) {
                b.append("?");
            } else if (!b.toString().endsWith("&")) {
                b.append("&");
            }
            b.append(nm);
            b.append("=");
            b.append(AppLog.sanitize(val));
        }
        return b;
    }

    protected static StringBuilder appendEncodedParam(StringBuilder b, String nm, String val) {
        if (b != null && AppLog.isNotBlank(nm) && AppLog.isNotBlank(val)) {
            try {
                // The value is URL-encoded as UTF-8 and then added through appendParam.
                return appendParam(b, nm, URLEncoder.encode(val, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                // On encoding failure the parameter is left out and the builder is returned
                // unchanged.
                AppLog.logError("RestWebAppUrlLogic.appendParamWithEncodeValue can't encode param: " + nm + "with value " + val, e);
            }
        }
        return b;
    }

    protected boolean handleSsoValidationFailed(String type) {
        if (!AppLog.isSameKey(type, "sso_validation_failed")) {
            return false;
        }
        // The renewal runs later on the UI thread, while the true result tells the caller at once
        // to drop the message.
        AccountInfo.runOnUiThread(this::onSsoValidationFailed);
        return true;
    }


    private void onSsoValidationFailed() {
        AppLog.log("RestWebAppUrlLogic.onSsoValidationFailed", true);
        UrlLogicCallback callback = this.callback;
        if (callback != null) {
            callback.showMessage(200, ResourceStrings.getString(R.string.SESSION_HAS_EXPIRED_AUTHENTICATION_IN_PROGRESS));
        }
        // requestNew is true, so cached params are dropped and a renewal is forced, subject to the
        // manager's backoff delay.
        RestWebAppSsoParamsMgr.requestOrGetSsoParams(ssoListener, true);
    }

    /**
     * Hook that lets subclasses change the finished URL; by default it is returned as is.
     */
    protected String decorateUrl(String url, SsoParams params) {
        return url;
    }

    /**
     * Implemented by the screen subscription, which links this logic to the web view.
     */
    public interface UrlLogicCallback {

        boolean isGuiReady();

        void showMessage(int type, String message);

        void loadWebData(WebAppLoadRequest request);
    }
}
