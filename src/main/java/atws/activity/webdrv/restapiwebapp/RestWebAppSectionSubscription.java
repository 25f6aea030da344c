/*
 * Subscription for one web app section of a contract details screen, built from the section's
 * persisted settings and an order record. The constructor assembles WebAppUrlData and a nested URL
 * logic that substitutes the conid into a {conid} placeholder. Each subscribe pushes the current
 * conid into that logic and starts the load, and onDetach resets it. Loaded data goes to a
 * PerformanceDetailsWebViewWrapper consumer, while showMessage reports errors and clears the
 * loaded flag that gates the "more" link. No handshake of its own is sent.
 */
package atws.activity.webdrv.restapiwebapp;

import android.app.Activity;

import app.control.OrderRecord;

import utils.AppLog;
import core.ClientSession;

import webapp.WebAppComponentType;
import webapp.WebAppLoadRequest;
import webapp.WebAppHandshakePayload;

import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import atws.activity.webdrv.restapiwebapp.fundamentals.FundamentalsWebAppUrlLogic;
import atws.activity.webdrv.section.GuiSectionWebApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentAccess;
import atws.shared.persistent.PersistentSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class RestWebAppSectionSubscription extends GuiSectionWebApp implements RestWebAppUrlLogic.UrlLogicCallback {
    private final PersistentAccess persistentAccess;
    private final OrderRecord orderRecord;
    /**
     * Built once in the constructor; its conid is refreshed from the conid field on each
     * subscribe.
     */
    private final ConidUrlFundamentals urlLogic;
    /**
     * Conid for the URL, returned by isActivityAttached; null until setConid is called.
     */
    private Integer conid;
    /**
     * Cleared by showMessage and set again by load data that has a URL. The "more" link is
     * shown only while this is true, through sendSignOff.
     */
    private boolean loaded = true;
    /**
     * Together with a conid and a non-empty title this permits auto start; ShowMoreSectionView
     * sets it to the panel's expanded state.
     */
    private boolean skipSso;

    public RestWebAppSectionSubscription(PersistentAccess persistentAccess, boolean skipSso, OrderRecord orderRecord) {
        super(persistentAccess.id());
        this.persistentAccess = persistentAccess;
        this.skipSso = skipSso;
        this.orderRecord = orderRecord;
        PersistentAccess.WebAppSettings settings = persistentAccess.webAppSettings();
        // The data ends up with the order record's conid, because the second setConid replaces the
        // value taken from isActivityAttached.
        WebAppUrlData data = new WebAppUrlData().setRelUrl(settings.relUrl()).setConid(isActivityAttached())
                .setConid(orderRecord.conid());
        String customUrl = PersistentSettings.instance.customWebAppUrl();
        // a configured custom URL replaces the section's base URL and bypasses SSO
        if (ClientSession.instance().allowsCustomUrls() && AppLog.isNotEmpty(customUrl)) {
            data.setBaseUrl(customUrl);
            data.setSkipSsoAuthentication(true);
            AppLog.warning("RestWebAppSectionSubscription: is using custom URL, it will skip SSO authentication");
        } else {
            data.setBaseUrl(settings.baseUrl());
        }
        // This subscription acts as the URL logic's callback, so messages the logic reports arrive
        // in showMessage.
        urlLogic = new ConidUrlFundamentals(data, this);
    }

    @Override
    protected String getSubscriptionName() {
        // Example: a page name of "fundamentals" gives the subscription name "fundamentals.html".
        return persistentAccess.pageName() + ".html";
    }

    public Integer isActivityAttached() {
        return conid;
    }

    public void setConid(Integer id) {
        conid = id;
    }

    public void setSkipSso(boolean skipSso) {
        this.skipSso = skipSso;
    }

    public boolean sendSignOff() {
        return loaded;
    }

    @Override
    public BaseSubscription.DisconnectPolicy disconnectPolicy() {
        return BaseSubscription.DisconnectPolicy.UNSUBSCRIBE_ON_DISCONNECT;
    }

    /**
     * Opens the full web app screen with the section's base and more URLs, the current conid, the
     * given subtitle and the order record's conid-exchange; when the activity is missing or
     * destroyed it only logs an error.
     */
    public void openMoreUrl(String subTitle) {
        Activity activity = activity();
        if (activity == null || activity.isDestroyed()) {
            AppLog.err("RestWebAppSectionSubscription.openMoreUrl: activity is null OR already destroyed");
            return;
        }
        PersistentAccess.WebAppSettings settings = persistentAccess.webAppSettings();
        String moreUrl = settings.moreUrl();
        Integer conid = isActivityAttached();
        AppLog.info(String.format("RestWebAppSectionSubscription.openMoreUrl %s (%s)", moreUrl, conid));
        activity.startActivity(FundamentalsWebAppActivity.createIntent(activity, settings.baseUrl(), moreUrl, conid, subTitle, orderRecord.getConidExchange()));
    }

    @Override
    protected void subscribe() {
        AppLog.log(toString() + ".subscribe", true);
        // The conid is copied on every subscribe, so a setConid made after construction takes
        // effect on the next load.
        urlLogic.setConid(isActivityAttached());
        urlLogic.loadWebappWhenReady();
    }

    @Override
    public boolean isAutoStartAllowed() {
        // Example: skipSso true, conid 12345 and title "ABC" allow auto start; a null conid or an
        // empty title blocks it.
        return (skipSso && isActivityAttached() != null && !AppLog.isEmpty(getTitle()));
    }

    @Override
    public void onDetach() {
        AppLog.log("RestWebAppSectionSubscription.unsubscribe", true);
        // Only the URL logic is reset here; the loaded flag, conid and skipSso keep their values.
        urlLogic.reset();
    }

    @Override
    protected void showQuoteDetails(String conidEx, String secType) {
        // Quote details are opened only when the requested conidEx differs from the section title.
        if (!AppLog.areEqual(getTitle(), conidEx)) {
            super.showQuoteDetails(conidEx, secType);
        }
    }

    @Override
    public void loadWebData(WebAppLoadRequest webAppLoadData) {
        // Only requests carrying a URL set loaded; requests without a URL leave it unchanged, so
        // an earlier showMessage still keeps the more link hidden.
        if (webAppLoadData.getUrl() != null) {
            loaded = true;
        }
        // The consumer must be a PerformanceDetailsWebViewWrapper, as any other type makes the
        // cast throw; a null consumer ends the load with an error log.
        PerformanceDetailsWebViewWrapper performanceDetailsWebViewWrapper = (PerformanceDetailsWebViewWrapper) getConsumer();
        if (performanceDetailsWebViewWrapper == null) {
            AppLog.err("RestWebAppSectionSubscription.loadWebapp failed: no consumer found");
            return;
        }
        // The loading indicator is turned on before the data reaches the web view.
        setLoadingVisible(true, performanceDetailsWebViewWrapper);
        performanceDetailsWebViewWrapper.loadWebViewData(webAppLoadData);
    }

    @Override
    protected String extractAction(JSONObject data, String url) throws JSONException {
        // When the URL logic treats the URL as an SSO validation failure, null is returned and the
        // base action extraction is skipped.
        if (urlLogic.handleSsoValidationFailed(url)) {
            return null;
        }
        return super.extractAction(data, url);
    }

    @Override
    public void showMessage(int type, String text) {
        // Cleared before the consumer check, so sendSignOff returns false after any message, even
        // when no consumer is found.
        loaded = false;
        PerformanceDetailsWebViewWrapper performanceDetailsWebViewWrapper = (PerformanceDetailsWebViewWrapper) getConsumer();
        if (performanceDetailsWebViewWrapper == null) {
            AppLog.err("RestWebAppSectionSubscription.onSsoRequestFailed: no consumer found");
        } else {
            WebDrivenCallbacks.updateLoadingState(type, text, performanceDetailsWebViewWrapper);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + persistentAccess.id() + ";conidForURL=" + isActivityAttached();
    }

    @Override
    protected String buildSettingsKey() {
        return super.buildSettingsKey() + "_" + this.viewKey;
    }

    /**
     * Returns no handshake payload, and sendHandshake below is empty, so this class sends no
     * handshake itself.
     */
    @Override
    protected WebAppHandshakePayload getProtocol() {
        return null;
    }

    @Override
    public void sendHandshake() {
    }

    /**
     * URL logic that replaces every {conid} placeholder in the decorated URL with getEnvParam's
     * value, or with an empty string when that value is null.
     */
    private static class ConidUrlFundamentals extends FundamentalsWebAppUrlLogic {
        public ConidUrlFundamentals(WebAppUrlData webAppUrlData, RestWebAppUrlLogic.UrlLogicCallback urlLogicCallback) {
            super(webAppUrlData, urlLogicCallback);
        }

        @Override
        protected String decorateUrl(String baseUri, RestWebAppSsoParamsMgr.SsoParams ssoParams) {
            String decorateUrl = super.decorateUrl(baseUri, ssoParams);
            StringBuilder sb = new StringBuilder();
            sb.append(getEnvParam() == null ? "" : getEnvParam());
            sb.append("");
            // Example: "x?c={conid}" with value 12345 becomes "x?c=12345", and with null it
            // becomes "x?c=".
            return decorateUrl.replace("{conid}", sb.toString());
        }
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.FUNDUMENTALS;
    }
}
