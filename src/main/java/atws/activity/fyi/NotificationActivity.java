package atws.activity.fyi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.activity.base.PortfolioViewportHost;

/**
 * The notification centre: the notifications (FYIs), the bulletins and the push registration, opened on the page
 * of the atws.fyi.notification_mode extra. A screen of the drawer: its toolbar's button opens it.
 */
public class NotificationActivity extends BaseSingleFragmentActivity implements PortfolioViewportHost {
    @Override
    protected ActivityListener createFragment() {
        NotificationFragment fragment = new NotificationFragment();
        fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        return fragment;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_notifications;
    }

    /** The notifications changed (one came, one was read): the centre's tab counts them, whichever page is shown. */
    @Override
    public void onFyisUpdated() {
        super.onFyisUpdated();
        if (fragment() instanceof NotificationFragment) {
            ((NotificationFragment) fragment()).fyiUpdateArrived(null);
        }
    }

    /** The toolbar's configure button: the notification settings. */
    public void onConfigureClick(View view) {
        startActivity(new Intent(this, FyiSettingsActivity.class));
    }
}
