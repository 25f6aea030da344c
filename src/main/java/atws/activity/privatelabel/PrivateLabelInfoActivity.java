package atws.activity.privatelabel;

import android.os.Bundle;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.PortfolioViewportHost;

/**
 * Information about the app's provider.
 */
public class PrivateLabelInfoActivity extends BaseActivity implements PortfolioViewportHost {
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.message_screen);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.ABOUT);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.PRIVATE_LABEL_INFO);
    }
}
