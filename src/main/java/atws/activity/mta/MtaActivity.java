package atws.activity.mta;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import atws.activity.base.BaseActivity;
import atws.app.R;

/**
 * The trading assistant's messages.
 */
public class MtaActivity extends BaseActivity {
    /** Opened from the drawer, the screen has the drawer. */
    @Override
    protected boolean showNavMenu() {
        return fromNavMenu();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.MTA);
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
        list.setEmptyView(findViewById(R.id.list_empty));
    }
}
