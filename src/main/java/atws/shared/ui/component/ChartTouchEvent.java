/*
 * Replaces each URL span of a text view's current text with a span whose tap goes through one
 * decision: run the link callback when one is set, else open the URL with a view intent. A click
 * listener covers texts without links by running the callback with no URL. Each setter re-wraps
 * the text, so text set on the view afterwards keeps plain spans until a setter is called again.
 */
package atws.shared.ui.component;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import utils.AppLog;

/**
 * The link handling of a LinkTextView: a tap on a link opens it (or runs the link callback, when one
 * is set); a text without links runs the callback when tapped.
 */
public class ChartTouchEvent {
    /**
     * Shared handler of the main thread, on which callbacks that are not run directly are posted.
     */
    private static final Handler s_ui = new Handler(Looper.getMainLooper());

    private final TextView m_view;
    private Runnable m_callback;
    private boolean m_uiThreadCallback;
    private boolean m_closeWebViewAfterDownload;
    private boolean m_noUnderlines;

    public ChartTouchEvent(TextView view) {
        m_view = view;
    }

    /**
     * The callback runs in place of opening a link; on the UI thread when uiThreadCallback is set,
     * else posted after the tap.
     */
    public void setLinkClickCallback(Runnable callback, boolean uiThreadCallback) {
        m_callback = callback;
        m_uiThreadCallback = uiThreadCallback;
        wrapLinks();
        m_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With links the spans handle the tap, so the view's click only stands for texts
                // without any.
                if (!hasLinks()) {
                    runCallback(null);
                }
            }
        });
    }

    /**
     * A link to a download is opened in the browser, which the web page then leaves.
     */
    public void setCloseWebViewAfterDownload(boolean closeWebViewAfterDownload) {
        m_closeWebViewAfterDownload = closeWebViewAfterDownload;
        wrapLinks();
    }

    public void stripUnderLines() {
        m_noUnderlines = true;
        wrapLinks();
    }

    private boolean hasLinks() {
        final CharSequence text = m_view.getText();
        return text instanceof Spannable && ((Spannable) text).getSpans(0, text.length(), URLSpan.class).length > 0;
    }

    private void wrapLinks() {
        final CharSequence text = m_view.getText();
        if (text == null) {
            return;
        }
        // Plain text is wrapped in a new spannable, which is set back on the view once it has
        // links.
        final Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        final URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        if (spans.length == 0) {
            return;
        }
        for (URLSpan span : spans) {
            final int start = spannable.getSpanStart(span);
            final int end = spannable.getSpanEnd(span);
            // Start and end are read before removal, as the span has no position once removed.
            spannable.removeSpan(span);
            spannable.setSpan(new LinkSpan(span.getURL()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        m_view.setText(spannable);
        m_view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void runCallback(String url) {
        final Runnable callback = m_callback;
        if (callback == null) {
            if (url != null) {
                openUrl(url);
            }
            return;
        }
        // Run right away, within the tap's own call, or else posted to the main thread to run
        // after it.
        if (m_uiThreadCallback) {
            callback.run();
        } else {
            s_ui.post(callback);
        }
    }

    private void openUrl(String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (m_closeWebViewAfterDownload) {
                // The activity is started in a new task only when this flag is set.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            m_view.getContext().startActivity(intent);
        } catch (Exception e) {
            AppLog.warning("Link could not be opened: " + url + " " + e);
        }
    }

    private class LinkSpan extends URLSpan {
        LinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            runCallback(getURL());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Underlines are dropped only after stripUnderLines; colour and the rest come from the
            // base span.
            if (m_noUnderlines) {
                ds.setUnderlineText(false);
            }
        }
    }
}
