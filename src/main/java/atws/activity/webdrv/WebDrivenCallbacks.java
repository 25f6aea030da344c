/*
 * Operations a web-driven screen offers for loading data into its web app and sending messages to
 * it. Also holds a static helper that shows a load result in the screen's loading views.
 */
package atws.activity.webdrv;

import android.content.res.Resources;

import atws.shared.util.ViewUtils;

import webapp.WebAppData;

public interface WebDrivenCallbacks {

    /**
     * Delegate
     */
    void unsubscribe();

    /**
     * Delegate
     */
    void loadWebViewData(WebAppData data);

    /**
     * Delegate
     */
    void sendToWebApp(final String message);

    /**
     * Delegate
     */
    void sendHttpResponseToWebApp(String response);

    /**
     * Delegate
     */
    Resources getResources();

    String webViewData();

    WebDrivenContext webDrivenContextProvider();

    static void updateLoadingState(int statusCode, String message, WebDrivenContext webDrivenContext) {
        // Does nothing when the context has no web view, as with WebDrivenFragment when its layout
        // was inflated without web view support.
        if (webDrivenContext.webView() != null) {
            // Hides the loading overlay first, then shows the message and hides the loading sign.
            WebDrivenSubscription.setLoadingVisible(false, webDrivenContext);
            webDrivenContext.loadingText().setText(message);
            ViewUtils.setVisible(webDrivenContext.loadingSign(), false);
            // the progress bar stays visible only for HTTP 200
            boolean showLoadingProgressBar = (statusCode == 200);
            ViewUtils.setVisible(webDrivenContext.loadingProgressBar(), showLoadingProgressBar);
        }
    }
}
