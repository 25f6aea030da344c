package atws.activity.alerts;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import alert.AlertSpec;
import alert.AlertSpec.AlertSpecBuilder;
import alerts.AlertCategory;
import app.control.Control;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.alerts.AlertsSubscription;
import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import utils.ConditionList;

/**
 * A price alert of the selected account: its name, the contract's symbol, whether the price is to rise to or fall
 * to the value, and an email address to notify. A new one (the names of the others in the AlertNames extra) is
 * saved and activated; the alert of the atws.act.order.orderId extra (or the Alert extra) is changed: its first
 * condition, the others kept. What the checks refuse is shown
 * here, what the server refuses on the alerts list (or on the Trading Assistant's screen, which opened it).
 */
public class AlertActivity extends BaseActivity {
    public static final String NAMES = "atws.activity.alerts.AlertNames";
    public static final String ALERT_ID = "atws.act.order.orderId";
    public static final String ALERT = "atws.activity.alerts.Alert";

    private AlertSpec m_alert;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.alert_edit);
        findViewById(R.id.alert_save).setOnClickListener(v -> save());
        AlertsSubscription alerts = AppHolder.instance().getActivityHolder().getAlertsSubscription();
        Object id = getIntent().getExtras() != null ? getIntent().getExtras().get(ALERT_ID) : null;
        m_alert = getIntent().hasExtra(ALERT) ? (AlertSpec) getIntent().getSerializableExtra(ALERT)
                : id != null && alerts != null ? alerts.getAlertsView().getModel().getModel().findAlert(((Number) id).longValue()) : null;
        if (m_alert != null) {
            text(R.id.alert_name).setText(m_alert.getName());
            text(R.id.alert_email).setText(m_alert.getEmail());
            if (!m_alert.getConditions().isEmpty()) {
                AlertSpecBuilder condition = (AlertSpecBuilder) m_alert.getConditions().get(0);
                text(R.id.alert_symbol).setText(condition.getSymbol());
                text(R.id.alert_price).setText(condition.getValue());
                ((RadioButton) findViewById("<=".equals(condition.getComparison()) ? R.id.alert_below : R.id.alert_above)).setChecked(true);
            }
        }
    }

    private TextView text(int id) {
        return (TextView) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private void save() {
        String name = text(R.id.alert_name).getText().toString().trim();
        String symbol = text(R.id.alert_symbol).getText().toString().trim().toUpperCase(Locale.US);
        String email = text(R.id.alert_email).getText().toString().trim();
        ArrayList<String> names = getIntent().getStringArrayListExtra(NAMES);
        double price;
        try {
            price = Double.parseDouble(text(R.id.alert_price).getText().toString().trim());
        } catch (NumberFormatException e) {
            price = 0;
        }
        if (name.isEmpty()) {
            showError(ResourceStrings.getString(R.string.ALERT_NAME_MISSING));
        } else if (m_alert == null && names != null && names.contains(name)) {
            showError(ResourceStrings.getString(R.string.ALERT_NAME_TAKEN));
        } else if (!(price > 0)) {
            showError(ResourceStrings.getString(R.string.ALERT_PRICE_INVALID));
        } else if (!email.isEmpty() && !AlertsUtility.isValidEmail(email)) {
            showError(ResourceStrings.getString(R.string.ALERT_EMAIL_INVALID));
        } else {
            ConditionList conditions = new ConditionList();
            String comparison = ((RadioButton) findViewById(R.id.alert_below)).isChecked() ? "<=" : ">=";
            AlertSpecBuilder first = m_alert != null && !m_alert.getConditions().isEmpty() ? (AlertSpecBuilder) m_alert.getConditions().get(0) : null;
            conditions.add(new AlertSpecBuilder(first != null ? first.getType() : AlertCategory.PRICE.getId(), symbol, null, comparison,
                    String.format(Locale.US, "%.2f", price), first != null ? first.getOperator() : "a"));
            if (first != null) { // the alert's other conditions stay
                conditions.addAll(m_alert.getConditions().subList(1, m_alert.getConditions().size()));
            }
            submit(new AlertSpec(m_alert != null ? m_alert.getId() : null, name, Control.getInstance().getAccountId(), conditions,
                    email.isEmpty() ? null : email, null));
        }
    }

    /** Saves the alert through AlertsUtility.saveAlertWithEmail (a new one is activated too; the list, or the Trading Assistant's screen, shows what the server refuses). */
    private void submit(AlertSpec alert) {
        AlertsUtility.saveAlertWithEmail(alert);
        finish();
    }

    private void showError(final String message) {
        runOnUiThread(() -> text(R.id.alert_error).setText(message));
    }
}
