package atws.activity.pdf;

import android.os.Bundle;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;

/**
 * The contract to read and accept before using the app.
 */
public class PdfContractActivity extends BaseActivity {
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.message_screen);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.CONTRACT);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.PDF_CONTRACT_MESSAGE);
    }
}
