/*
 * Renders the home page in a web-driven fragment and can show an account chooser above it. It
 * reuses the subscription that locateSubscription finds, creating a HomepageSubscription only when
 * none exists, and uses LoadingWebAppSubscription as its web app processor. The account chooser
 * adapter is created at most once, only when the chooser is visible and a web view exists. It is
 * resumed and paused together with the fragment, and the web app toggles its visibility on the UI
 * thread.
 */
package atws.activity.homepage;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import utils.AppLog;

import atws.activity.webdrv.AccountChoicerProvider;
import atws.activity.webdrv.WebAppProcessor;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.restapiwebapp.LoadingWebAppSubscription;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.AccountChooserAdapter;
import atws.shared.util.ViewUtils;

/**
 * This fragment contains WebView instance that will be used for home page rendering.
 * Used from {@link atws.activity.homepage.HomepageActivity}.
 */
public class HomepageFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> implements AccountChoicerProvider {

    private AccountChooserAdapter m_accountChooserAdapter;
    private ViewGroup m_accountChooserContainer;

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        // A new HomepageSubscription is created only when locateSubscription returns null.
        WebDrivenSubscription subscription = (WebDrivenSubscription)locateSubscription();
        if (subscription == null) {
            subscription = new HomepageSubscription();
        }
        return subscription;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.HOMEPAGE;
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new LoadingWebAppSubscription(this);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        // If either condition fails, no adapter is created, and the resume, pause and visibility
        // calls have nothing to drive.
        if (isAccountChoicerVisible() && webView() != null) {
            setAccountChooser(rootView);
        }
        return rootView;
    }

    protected void setAccountChooser(final View rootView) {
        // The null check stops a second view creation from building another adapter. The container
        // found in the first view stays in use.
        if (m_accountChooserAdapter == null) {
            m_accountChooserContainer = (ViewGroup) rootView.findViewById(R.id.account_selector_container);
            m_accountChooserAdapter = AccountChooserAdapter.create(getContext());
            m_accountChooserAdapter.attach(m_accountChooserContainer);
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The adapter is resumed only if it exists and the chooser is still visible; pause uses
        // the same rule.
        if (m_accountChooserAdapter != null && isAccountChoicerVisible()) {
            m_accountChooserAdapter.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_accountChooserAdapter != null && isAccountChoicerVisible()) {
            m_accountChooserAdapter.pause();
        }
    }

    @Override
    public void showAccountChooserInGUI(boolean show) {
        Activity activity = activity();
        if (activity != null) {
            // The chooser is shown only when asked to show and the chooser is visible. The change
            // is posted to the UI thread because this method may be called from another thread.
            activity.runOnUiThread(() -> ViewUtils.setVisible(m_accountChooserContainer, show && isAccountChoicerVisible()));
        } else {
            AppLog.error("HomepageFragment.showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
        }
    }

    @Override
    protected int getWebDrivenLayout() {
        // This layout provides account_selector_container, which setAccountChooser looks up.
        return R.layout.web_driven_layout_with_acc_chooser;
    }

}
