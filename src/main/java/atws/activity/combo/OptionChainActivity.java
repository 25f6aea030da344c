package atws.activity.combo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;

/**
 * The option chain of an underlying.
 */
public class OptionChainActivity extends BaseActivity {
    private static final String SYMBOL = "atws.combo.symbol";
    private static final String UNDERLYING = "atws.combo.underlying";
    private static final String SEC_TYPE = "atws.combo.secType";
    private static final String QUICK_ADD = "atws.selectcontract.quick_add_to_watchlist";

    public static Intent getStartActivityIntent(Activity activity, String symbol, String underlying, String secType, boolean quickAdd, int counter) {
        return new Intent(activity, OptionChainActivity.class)
                .putExtra(SYMBOL, symbol)
                .putExtra(UNDERLYING, underlying)
                .putExtra(SEC_TYPE, secType)
                .putExtra(QUICK_ADD, quickAdd)
                .putExtra("atws.intent.counter", counter);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.message_screen);
        String underlying = getIntent().getStringExtra(UNDERLYING);
        ((TextView) findViewById(R.id.message_title)).setText(getIntent().getStringExtra(SYMBOL));
        ((TextView) findViewById(R.id.message_text)).setText(underlying == null ? "" : underlying + " " + getIntent().getStringExtra(SEC_TYPE));
        if (locateSubscription() == null) {
            new ComboSubscription(underlying, getIntent().getStringExtra(SEC_TYPE));
        }
    }
}
