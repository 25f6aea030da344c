/*
 * Shows the intent's "ticker" extra as the title and its "tipranks_widget" extra as the text of
 * the message screen, under a title bar with a back button.
 */
package atws.activity.tipranks;

import android.os.Bundle;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * The analyst ratings page of a ticker ("ticker"), for one of its widgets ("tipranks_widget").
 */
public class TipRanksActivity extends BaseActivity<BaseSubscription<?>> {

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.message_screen);
        ((TextView) findViewById(R.id.message_title)).setText(getIntent().getStringExtra("ticker"));
        ((TextView) findViewById(R.id.message_text)).setText(getIntent().getStringExtra("tipranks_widget"));
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
