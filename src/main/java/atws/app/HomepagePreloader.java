package atws.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import utils.AppLog;

/**
 * Loads the homepage web app in the background during login, so it opens at once afterwards. Tells its listener
 * when the page has loaded, fails to load, or does not load in time: the login goes on then.
 */
public class HomepagePreloader extends WebViewClient {

    public interface Listener {
        void onLoadEnd(String url);
    }

    private static final long TIMEOUT_MILLIS = 30000;

    private final Listener m_listener;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private volatile boolean m_done;
    private volatile String m_url;

    public HomepagePreloader(Listener listener) {
        m_listener = listener;
    }

    /** Starts the load timer. */
    public void start() {
        m_done = false;
        m_handler.postDelayed(() -> fail("timeout"), TIMEOUT_MILLIS);
    }

    @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        m_url = url;
    }

    @Override public void onPageFinished(WebView view, String url) {
        m_url = url;
        finish();
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            m_url = request.getUrl().toString();
            fail(String.valueOf(error.getDescription()));
        }
    }

    /** The page tells it is ready (called by the page's script as native.loaded()). */
    @JavascriptInterface
    public void loaded() {
        m_handler.post(this::finish);
    }

    private void finish() {
        end(null);
    }

    private void fail(String reason) {
        end(reason);
    }

    private void end(String failure) {
        if (!m_done) {
            m_done = true;
            m_handler.removeCallbacksAndMessages(null);
            if (failure != null) {
                AppLog.warning("Homepage preload failed: " + failure);
            }
            m_listener.onLoadEnd(m_url);
        }
    }
}
