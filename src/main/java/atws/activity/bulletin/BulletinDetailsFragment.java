/*
 * Shows one bulletin at a time in a WebView, with previous and next buttons and a position
 * counter, all driven by the app-wide BulletinsHandler. While resumed the fragment is the
 * handler's listener, and the handler calls updateFromBulletinHandler when the current bulletin
 * changes; onPause removes it again. A bulletin shown while the fragment is on screen is marked
 * read through a delayed message on m_readHandler. The bulletin id to open comes from the
 * arguments on first creation and from saved state after a restore, and -1 lets the handler
 * choose.
 */
package atws.activity.bulletin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.bulletins.BulletinUpdateListener;
import atws.shared.bulletins.BulletinsHandler;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.Dismissible;
import atws.shared.util.WebViewUtils;
import messaging.Bulletin;

public class BulletinDetailsFragment extends BaseFragment implements ActivityListener, BulletinUpdateListener {

    /**
     * onPause removes messages with code 1, which is this value.
     */
    private static final int READ_MSG = 1;

    private WebView m_webView;
    private Button m_nextButton;
    private Button m_prevButton;
    private TextView m_bulletinCountIndex;
    /**
     * -1 means no specific bulletin was requested.
     */
    private int m_bulletinToShow;
    /**
     * True only on a fresh creation, letting the handler jump to the first unread bulletin; false
     * after a restore.
     */
    private boolean m_shiftToFirstUnread;
    private String m_bulletinStyle;
    private BulletinsHandler m_bulletinsHandler;
    private View m_containerView;
    private View m_noBulletinText;
    private View m_warningImage;
    private boolean m_onScreen;
    /**
     * Set by a hosting dialog. When present, Next stays visible on the last bulletin and dismisses
     * the dialog.
     */
    private Dismissible m_listener;
    /**
     * Receives the delayed READ_MSG messages and marks the bulletin they carry as read.
     */
    private final Handler m_readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bulletin bulletin = (Bulletin) msg.obj;
            m_bulletinsHandler.markAsRead(bulletin);

        }
    };


    @Override
    public void onScreen(boolean onScreen) {
        m_onScreen = onScreen;
        // The handler is null until the view has been created, so an earlier call only records the
        // flag.
        if (m_onScreen && m_bulletinsHandler != null) {
            markAsReadIfNeeded(m_bulletinsHandler.currentBulletin());
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Pair<Boolean, View> initPair = WebViewUtils.inflateWebView(inflater, R.layout.bulletin_details, container, false);
        m_containerView = initPair.second;
        m_bulletinsHandler = AppHolder.instance().services().bulletinsHandler();

        // When initPair.first is false, no views are looked up, so m_webView stays null and
        // updateFromBulletinHandler returns at once.
        if (initPair.first) {
            m_bulletinStyle = WebViewUtils.createThemeCss(getContext());
            m_prevButton = (Button) m_containerView.findViewById(R.id.prev_button);
            m_nextButton = (Button) m_containerView.findViewById(R.id.next_button);
            m_webView = (WebView) m_containerView.findViewById(R.id.bulletin_web_view);

            View.OnClickListener nextListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_bulletinsHandler.hasNext()) {
                        m_bulletinsHandler.navigate(BulletinsHandler.BulletinNavigation.NEXT);
                    } else if (m_listener != null) {
                        m_listener.dismiss();
                    }
                }
            };

            View.OnClickListener prevListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_bulletinsHandler.navigate(BulletinsHandler.BulletinNavigation.PREVIOUS);
                }
            };

            m_nextButton.setOnClickListener(nextListener);
            m_prevButton.setOnClickListener(prevListener);
            m_bulletinCountIndex = (TextView) m_containerView.findViewById(R.id.bulletin_count_index);
            m_noBulletinText = m_containerView.findViewById(R.id.no_bulletin_text);
            m_warningImage = m_containerView.findViewById(R.id.warning_image);
            configureWebView();

            if (savedInstanceState == null) {
                Bundle bulletinID = getArguments();
                // The same key is used when saving state; a missing argument bundle or key gives
                // -1.
                m_bulletinToShow = bulletinID != null ? bulletinID.getInt("atws.act.order.orderId", -1) : -1;
            } else {
                m_bulletinToShow = savedInstanceState.getInt("atws.act.order.orderId", -1);
            }
        }

        return m_containerView;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        // Only the id is saved. With no current bulletin nothing is written, so a restore falls
        // back to -1.
        Bulletin bulletin = m_bulletinsHandler.currentBulletin();

        if (bulletin != null) {
            outState.putInt("atws.act.order.orderId", bulletin.id());
        }
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_shiftToFirstUnread = savedInstanceState == null;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Registering before the explicit update means later navigation events also reach this
        // fragment.
        m_bulletinsHandler.setListener(this);
        if (m_bulletinToShow == -1) {
            updateFromBulletinHandler(m_bulletinsHandler.initialBulletin(m_shiftToFirstUnread));
        } else {
            updateFromBulletinHandler(m_bulletinsHandler.bulletinById(m_bulletinToShow));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels read marks still inside their 500 ms delay, so a bulletin left by pausing within
        // that time stays unread.
        m_readHandler.removeMessages(1);
        m_bulletinsHandler.setListener(null);
    }

    /**
     * Each call queues its own message; pending ones are not cancelled here, only in onPause.
     */
    private void markAsReadIfNeeded(Bulletin bulletin) {
        if (bulletin != null && m_onScreen) {
            Message msgRead = m_readHandler.obtainMessage(READ_MSG, bulletin);
            m_readHandler.sendMessageDelayed(msgRead, 500);
        }
    }

    @Override
    public void updateFromBulletinHandler(Bulletin bulletin) {
        if (m_webView == null) {
            return;
        }
        markAsReadIfNeeded(bulletin);
        if (bulletin != null) {
            // The bulletin HTML gets the theme CSS only when it carries no styling of its own. The
            // result is adjusted for right-to-left before loading with a null base URL.
            String data = WebViewUtils.injectHead(bulletin.text(), getCustomStyle(bulletin.text()));
            m_webView.loadDataWithBaseURL(null, WebViewUtils.applyRtl(data), "text/html", "UTF-8", null);
        }

        // With currentIndex() 0 and 3 bulletins, BULLETIN_TITLE is formatted with 1 and 3.
        int bulletinCount = m_bulletinsHandler.count();

        if (bulletinCount > 0) {
            m_bulletinCountIndex.setText(String.format(ResourceStrings.getString(R.string.BULLETIN_TITLE), m_bulletinsHandler.currentIndex() + 1, bulletinCount));
            m_noBulletinText.setVisibility(View.GONE);
            m_warningImage.setVisibility(View.VISIBLE);
            m_webView.setVisibility(View.VISIBLE);
        } else {
            m_noBulletinText.setVisibility(View.VISIBLE);
            m_warningImage.setVisibility(View.GONE);
            m_webView.setVisibility(View.GONE);
        }

        // shown when there is a next bulletin or the button can dismiss the dialog;
        // otherwise it keeps its space while bulletins exist and collapses when there are none
        m_nextButton.setVisibility((m_bulletinsHandler.hasNext() || m_listener != null) ? View.VISIBLE : (bulletinCount > 0 ? View.INVISIBLE : View.GONE));

        // the button reads DONE once there is no next bulletin
        m_nextButton.setText(ResourceStrings.getString(m_bulletinsHandler.hasNext() ? R.string.NEXT : R.string.DONE));

        // Previous follows the same rule as Next, without the dismiss case.
        m_prevButton.setVisibility((m_bulletinsHandler.hasPrevious()) ? View.VISIBLE : (bulletinCount > 0 ? View.INVISIBLE : View.GONE));
    }


    protected String getCustomStyle(String bulletinText) {
        // These are case-sensitive substring checks. Text containing " style=" or "<style" keeps
        // its own look and gets an empty string. Any other text gets the theme CSS built when the
        // view was created.
        boolean hasStyle = bulletinText.indexOf("<style") >= 0 ||
                bulletinText.indexOf("<TABLE style") >= 0 ||
                bulletinText.indexOf(" color=") >= 0 ||
                bulletinText.indexOf(" style=") >= 0;
        return hasStyle ? "" : m_bulletinStyle;
    }

    private void configureWebView() {
        WebSettings settings = m_webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);
        // Link taps go to SsoAuthenticator and are not loaded in the WebView itself.
        m_webView.setWebViewClient(new UrlOpeningWebViewClient());
    }

    public void dismissListener(Dismissible activity) {
        m_listener = activity;
    }

    private static class UrlOpeningWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SsoAuthenticator.handleSsoLink(view.getContext(), url);
            // Returning true tells the WebView the app has handled the URL.
            return true;
        }
    }
}
