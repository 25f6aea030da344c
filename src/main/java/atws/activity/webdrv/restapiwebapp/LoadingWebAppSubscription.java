/*
 * Web app processor whose showWebView shows the web view and the account chooser and hides the
 * loading sign and loading text; the host is cast to AccountChoicerProvider, so the host must
 * implement it.
 */
package atws.activity.webdrv.restapiwebapp;


import atws.activity.webdrv.AccountChoicerProvider;
import atws.activity.webdrv.WebAppProcessor;
import atws.shared.util.ViewUtils;

public class LoadingWebAppSubscription  extends WebAppProcessor {

    public LoadingWebAppSubscription(AccountChoicerProvider context) {
        super(context);
    }

    @Override
    protected void showWebView() {
        ViewUtils.setVisible(host.webView(), true);
        ((AccountChoicerProvider)host).showAccountChooserInGUI(true);
        ViewUtils.setVisible(host.loadingSign(), false);
        ViewUtils.setVisible(host.loadingText(), false);
    }
}
