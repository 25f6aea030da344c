/*
 * Conid URL logic that must resolve its base URL before loading. A descriptor already registered
 * for the link source is used directly. Otherwise the links cache is asked for the lookup key; the
 * first returned link becomes the URL data, is registered for the source, and the inherited load
 * proceeds. An empty result or a request error is reported through the callback with type 300.
 */
package atws.activity.webdrv.restapiwebapp;

import app.control.LinksCache;

import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.app.R;
import atws.shared.resources.ResourceStrings;

import linkmodel.LinkItem;
import links.LinksCallback;

import java.util.List;
import java.util.Map;

/**
 * Represents callback which obtains web app link (url, parameters) from server before the web application can be
 * actually shown.
 */
public class WebAppLinkSubscription extends ConidWebAppSubscription {

    private final String lookupKey;
    private final WebAppType linkSource;

    public WebAppLinkSubscription(RestWebAppUrlLogic.UrlLogicCallback callback, String lookupKey, WebAppType source) {
        super(callback);
        this.lookupKey = lookupKey;
        linkSource = source;
    }

    @Override
    public void loadWebappWhenReady() {
        RestWebAppDescriptor descriptor = RestWebAppDescriptor.findDescriptor(linkSource);
        if (descriptor != null) {
            // The descriptor's settings are used as they are and no links request is made.
            settings = descriptor.getRestDescriptor();
            super.loadWebappWhenReady();
            return;
        }
        LinksCache.getInstance().requestLinks(lookupKey, new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> results) {
                List<LinkItem> entries = results.get(lookupKey);
                if (entries.size() > 0) {
                    LinkItem le = entries.get(0);
                    WebAppUrlData data = new WebAppUrlData();
                    // SSO authentication is skipped unless the link's props equal "W" exactly;
                    // null or any other value skips it.
                    data.setSkipSsoAuthentication(!"W".equals(le.getProps()));
                    data.setBaseUrl(le.getUrl());
                    // Registered under the link source, so a later findDescriptor for that source
                    // can supply this data instead of a new request.
                    RestWebAppDescriptor.registerDescriptor(linkSource, data);
                    settings = data;
                    WebAppLinkSubscription.super.loadWebappWhenReady();
                } else {
                    callback.showMessage(300, ResourceStrings.getString(R.string.NO_LINK_FOR_WEBAPP_ERROR));
                }
            }

            @Override
            public void onError(String errorMessage) {
                callback.showMessage(300, errorMessage);
            }
        });
    }
}
