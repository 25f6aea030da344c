/*
 * Shows a disclaimer whose HTML arrives through createFragment's arguments and lets the user move
 * on with a review button. The content is read in onCreateGuarded and loaded, with the theme's CSS
 * injected, when the view is built.
 */
package atws.activity.ibkey.depositcheck;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.util.WebViewUtils;

public class IbKeyCheckDisclaimerFragment extends IbKeyBaseFragment {

    private static final String CONTENT = "IbKeyCheckDisclaimerFragment.content";

    private String m_content;
    private DisclaimerListener m_listener;

    interface DisclaimerListener {

        void onReviewClicked();
    }

    public void setOnIbKeyCheckDisclaimerFragmentListener(DisclaimerListener disclaimerListener) {
        m_listener = disclaimerListener;
    }

    public static IbKeyCheckDisclaimerFragment createFragment(String content) {
        IbKeyCheckDisclaimerFragment fragment = new IbKeyCheckDisclaimerFragment();
        Bundle arguments = createBundle(0);
        arguments.putString(CONTENT, content);
        fragment.setArguments(arguments);
        return fragment;
    }

    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_content = getArguments().getString(CONTENT);
    }

    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // WebViewUtils returns whether a WebView could be created along with the inflated root;
        // when it could not, the content is not loaded and the review button gets no listener.
        Pair<Boolean, View> disclaimer = WebViewUtils.inflateWebView(inflater, R.layout.ibkey_check_disclaimer_fragment, container,
                false);
        View containerView = disclaimer.second;
        boolean webViewSupported = disclaimer.first;
        if (webViewSupported) {
            WebView webView = (WebView) containerView.findViewById(R.id.contentWebView);
            String str = WebViewUtils.injectThemeCss(container.getContext(), m_content);
            // A null MIME type makes WebView treat the data as text/html.
            webView.loadData(str, null, null);
            containerView.findViewById(R.id.reviewButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Clicks do nothing while no listener is registered.
                    if (m_listener != null) {
                        m_listener.onReviewClicked();
                    }
                }
            });
        }
        return containerView;
    }

    protected int getTitleTextResId() {
        return R.string.DISCLAIMER;
    }
}
