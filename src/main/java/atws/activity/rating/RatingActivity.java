package atws.activity.rating;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.shared.util.ViewUtils;

/**
 * Rating the app: opens the app's page in the store, where the rating is given.
 */
public class RatingActivity extends BaseActivity {
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ViewUtils.getAppStoreLink(getPackageName()))));
        finish();
    }
}
