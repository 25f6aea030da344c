package atws.activity.scanners;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.PortfolioViewportHost;

/**
 * The user's market scanners.
 */
public class ScannersListActivity extends BaseActivity implements PortfolioViewportHost {
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.SCANNERS);
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
        list.setEmptyView(findViewById(R.id.list_empty));
    }
}
