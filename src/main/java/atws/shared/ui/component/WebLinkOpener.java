package atws.shared.ui.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import atws.shared.R;
import utils.AppLog;

/**
 * Opens a web address in the browser.
 */
public class WebLinkOpener {

    private WebLinkOpener() {
    }

    public static void openUrl(Activity activity, String url) {
        if (activity == null || AppLog.isEmpty((CharSequence) url)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            AppLog.warning("No browser for " + url);
            Toast.makeText(activity, R.string.LOADING_FAILED, Toast.LENGTH_SHORT).show();
        }
    }
}
