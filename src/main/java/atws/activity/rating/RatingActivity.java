package atws.activity.rating;

import android.os.Bundle;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;

/**
 * Asks the user to rate the app.
 */
public class RatingActivity extends BaseActivity {
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.message_screen);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.RATE_APP);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.RATE_APP_MESSAGE);
    }
}
