package atws.chart;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.extras.ActivityExtras;

/**
 * The chart of a contract on the whole screen, opened from its contract details with the
 * contract's extras; with price select, a price is to be picked on it.
 */
public class FullScreenChartActivity extends BaseActivity<BaseSubscription<?>> {
    public static final String PRICE_SELECT = "atws.chart.priceSelect";

    public static Intent createIntent(Context context, boolean priceSelect) throws PackageManager.NameNotFoundException {
        return new Intent(context, FullScreenChartActivity.class).putExtra(PRICE_SELECT, priceSelect);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.message_screen);
        ActivityExtras extras = ActivityExtras.fromIntent(getIntent());
        ((TextView) findViewById(R.id.message_title)).setText(extras != null ? extras.getSymbolText() : null);
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
