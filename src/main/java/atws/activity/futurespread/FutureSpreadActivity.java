package atws.activity.futurespread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.app.R;

/**
 * A futures spread: its symbol and legs.
 */
public class FutureSpreadActivity extends BaseActivity {
    private static final String SYMBOL = "atws.spread.symbol";
    private static final String LEGS = "atws.spread.legs";
    private static final String UNDERLYING = "atws.spread.underlying";

    public static Intent getStartActivityIntent(Activity activity, String symbol, String leg, String underlying, boolean quickAdd, int counter) {
        return getStartActivityIntent(activity, symbol, Collections.singletonList(leg), underlying, quickAdd, counter);
    }

    public static Intent getStartActivityIntent(Activity activity, String symbol, List<String> legs, String underlying, boolean quickAdd, int counter) {
        return new Intent(activity, FutureSpreadActivity.class)
                .putExtra(SYMBOL, symbol)
                .putStringArrayListExtra(LEGS, new ArrayList<>(legs))
                .putExtra(UNDERLYING, underlying)
                .putExtra("atws.selectcontract.quick_add_to_watchlist", quickAdd)
                .putExtra("atws.intent.counter", counter);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.message_screen);
        ((TextView) findViewById(R.id.message_title)).setText(getIntent().getStringExtra(SYMBOL));
        List<String> legs = getIntent().getStringArrayListExtra(LEGS);
        ((TextView) findViewById(R.id.message_text)).setText(legs == null ? "" : TextUtils.join("\n", legs));
    }
}
