package atws.activity.performance;

import android.view.View;

import atws.shared.ui.ExpandablePanel;

/**
 * The expandable performance section of a screen (the order ticket): its header and the web view
 * wrapper the performance web app shows in.
 */
public class PerformanceDetailsHeader extends ExpandablePanel {
    private final PerformanceDetailsWebViewWrapper m_webViewWrapper;

    public PerformanceDetailsHeader(PerformanceDetailsWebViewWrapper webViewWrapper, View root, int contentId, int webViewId,
                                    String title, boolean expanded) {
        super(root, contentId, contentId, title, expanded);
        m_webViewWrapper = webViewWrapper;
    }

    public PerformanceDetailsWebViewWrapper getWebViewWrapper() {
        return m_webViewWrapper;
    }
}
