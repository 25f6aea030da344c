package atws.shared.ui.component;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/**
 * The app's web view in layouts, with what the web apps ask of the platform's WebView.
 */
public class TwsWebView extends GuardedWebView {

    public TwsWebView(Context context) {
        super(context);
    }

    public TwsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return true when the WebView works on this device (its cookies could be set up)
     */
    public static boolean isWebViewAvailable() {
        return isCookieSupported();
    }

    /**
     * @return true when web pages can follow the app's light or dark theme
     */
    public static boolean supportsThemes() {
        return isWebViewAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
