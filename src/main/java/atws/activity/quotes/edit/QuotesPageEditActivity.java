package atws.activity.quotes.edit;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;

/**
 * Shows the symbols of the current watchlist page.
 */
public class QuotesPageEditActivity extends BaseActivity {
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        ((TextView) findViewById(R.id.list_title)).setText(getIntent().getStringExtra("atws.form.quotes.id_or_name"));
        String[] symbols = getIntent().getStringArrayExtra("atws.form.quotes.quotesPageContent");
        ((ListView) findViewById(R.id.list_view)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                symbols == null ? new String[0] : symbols));
    }
}
