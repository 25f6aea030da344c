package atws.activity.mta;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import alert.AlertCallback;
import alert.AlertSpec;
import alert.AlertSpec.AlertSpecBuilder;
import atws.activity.alerts.AlertActivity;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.AppResources.StringKey;
import atws.shared.resources.ResourceStrings;
import mta.MtaRequest;

/**
 * The user's trading assistant alert (asked for with MtaRequest, made when he has none): its name, then its
 * conditions and state as the alerts list words them. A tap changes it in the alert screen; a server's error, or its
 * refusal of the change (Control.saveAlert, with no alerts list open), shows as MTA_ALERT_FAILED.
 */
public class MtaActivity extends BaseActivity {
    private static volatile MtaActivity s_screen;
    private ArrayAdapter<AlertSpec> m_adapter;

    /** Shows the server's refusal of a saved alert on the Trading Assistant's screen, if there is one. */
    public static void showRefused(String error) {
        MtaActivity screen = s_screen;
        if (screen != null) {
            screen.showFailure(error);
        }
    }

    /** Opened from the drawer, the screen has the drawer. */
    @Override
    protected boolean showNavMenu() {
        return fromNavMenu();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        s_screen = this;
        setContentView(R.layout.quotes_list_screen);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.MTA);
        ListView list = (ListView) findViewById(R.id.list_view);
        m_adapter = new ArrayAdapter<AlertSpec>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<AlertSpec>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AlertSpec alert = getItem(position);
                StringBuilder conditions = new StringBuilder();
                for (int i = 0; i < alert.getConditions().size(); i++) { // each joined to the one before by that one's operator
                    AlertSpecBuilder before = i > 0 ? (AlertSpecBuilder) alert.getConditions().get(i - 1) : null;
                    conditions.append(before == null ? "" : "o".equals(before.getOperator()) ? " or " : " and ").append(alert.getConditions().get(i));
                }
                ((TextView) view.findViewById(android.R.id.text1)).setText(alert.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText((conditions.length() > 0 ? conditions + " \u00B7 " : "") + alert.getStatus().getText());
                return view;
            }
        };
        list.setAdapter(m_adapter);
        list.setEmptyView(findViewById(R.id.list_empty));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, AlertActivity.class).putExtra(AlertActivity.ALERT, m_adapter.getItem(position))));
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        final MtaRequest request = new MtaRequest();
        request.request(new AlertCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    m_adapter.clear();
                    m_adapter.add(request.getAlert());
                });
            }

            @Override
            public void onFailure() {
                showFailure(request.getErrorMessage());
            }
        }, true);
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        if (s_screen == this) {
            s_screen = null;
        }
    }

    private void showFailure(String error) {
        runOnUiThread(() -> {
            if (!isFinishing()) {
                new AlertDialog.Builder(this).setTitle(ResourceStrings.getString(StringKey.MTA_ALERT_FAILED))
                        .setMessage(error).setPositiveButton(R.string.OK, null).show();
            }
        });
    }
}
