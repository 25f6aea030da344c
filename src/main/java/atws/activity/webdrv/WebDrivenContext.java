/*
 * Exposes a web-driven screen's activity, web view, loading views and subscription so shared code
 * can drive them through one interface. WebDrivenFragment supplies these from its inflated layout
 * and returns itself as this context.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public interface WebDrivenContext {

    boolean isZoomAllowed(); // delegate

    /**
     * Delegate
     */
    void sendHandshakeIfNeeded();

    /**
     * Delegate
     */
    boolean destroyed();

    /**
     * Delegate
     */
    Activity activity();

    /**
     * Delegate
     */
    WebView webView();

    /**
     * Delegate
     */
    WebView renewWebView();

    /**
     * Delegate
     */
    public WebDrivenSubscription subscription();

    /**
     * Delegate
     */
    View contentView();

    /**
     * Delegate
     */
    TextView loadingSign();

    /**
     * Delegate
     */
    View loadingProgressBar();

    /**
     * Delegate
     */
    TextView loadingText();

    WebAppProcessor.WebappType webappType();

    void onPageLoadingFinished();
}
