package atws.activity.quotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.app.R;
import model.ActivityModel;
import scanners.Scanner;

/**
 * Shows the instruments that a scanner returned.
 */
public class QuotesFromScannerActivity extends BaseActivity {
    private static final String NAME = "atws.quotes.scanner.name";
    private static final String ROWS = "atws.quotes.scanner.rows";
    private static final String VIEWER_ONLY = "atws.quotes.scanner.viewerOnly";

    /**
     * Null when the scanner found nothing.
     */
    public static Intent createStartIntent(Activity activity, Scanner scanner, boolean viewerOnly) {
        List<ActivityModel> models = scanner == null ? null : scanner.getModels();
        if (models == null || models.isEmpty()) {
            return null;
        }
        ArrayList<String> rows = new ArrayList<>();
        for (ActivityModel model : models) {
            rows.add(String.valueOf(model));
        }
        Intent intent = new Intent(activity, QuotesFromScannerActivity.class);
        intent.putExtra(NAME, scanner.getName());
        intent.putStringArrayListExtra(ROWS, rows);
        intent.putExtra(VIEWER_ONLY, viewerOnly);
        return intent;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_screen);
        ((TextView) findViewById(R.id.list_title)).setText(getIntent().getStringExtra(NAME));
        List<String> rows = getIntent().getStringArrayListExtra(ROWS);
        ((ListView) findViewById(R.id.list_view)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                rows == null ? new ArrayList<String>() : rows));
    }
}
