/*
 * Supplies the wrapper that a section draws into, looked up either by component kind or by view
 * key.
 */
package atws.activity.webdrv.section;

import atws.activity.performance.PerformanceDetailsWebViewWrapper;

import webapp.WebAppComponentType;

public interface WebViewProvider {
    PerformanceDetailsWebViewWrapper webViewWrapper(WebAppComponentType.WebAppComponentKind typeToDraw);

    PerformanceDetailsWebViewWrapper webViewWrapper(String viewKey);
}
