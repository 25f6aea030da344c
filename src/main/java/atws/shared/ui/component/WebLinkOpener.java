package atws.shared.ui.component;

import android.app.Activity;

import atws.shared.sso.SsoAuthenticator;
import utils.AppLog;

/**
 * Opens a link of a list: a sign-on link through single sign-on, a web page in the app's page screen.
 */
public class WebLinkOpener {

    private WebLinkOpener() {
    }

    public static void openUrl(Activity activity, String url) {
        if (activity == null || AppLog.isEmpty(url)) {
            return;
        }
        SsoAuthenticator.handleSsoLink(activity, url);
    }
}
