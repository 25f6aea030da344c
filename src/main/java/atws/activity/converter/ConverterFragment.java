package atws.activity.converter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * The currency conversion form.
 */
public class ConverterFragment extends BaseFragment<ConverterModel> {
    private ConverterModel m_subscription;
    private EditText m_amount;
    private EditText m_from;
    private EditText m_to;

    @Override
    public ConverterModel getSubscription() {
        if (m_subscription == null) {
            m_subscription = new ConverterModel(new BaseSubscription.SubscriptionKey(ConverterFragment.class.getName()));
        }
        return m_subscription;
    }

    public void setSubscription(ConverterModel subscription) {
        m_subscription = subscription;
        show();
    }

    @Override
    protected void onCreateGuarded(Bundle bundle) {
        // the currency pair the converter was opened for ("EUR.USD": from EUR to USD)
        String pair = getArguments() != null ? getArguments().getString("atws.converter.fx_currency") : null;
        if (bundle == null && pair != null && pair.indexOf('.') > 0) {
            getSubscription().set(pair.substring(0, pair.indexOf('.')), pair.substring(pair.indexOf('.') + 1), "");
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.converter_fragment, container, false);
        m_amount = (EditText) view.findViewById(R.id.converter_amount);
        m_from = (EditText) view.findViewById(R.id.converter_from);
        m_to = (EditText) view.findViewById(R.id.converter_to);
        view.findViewById(R.id.converter_submit).setOnClickListener(v -> {
            read();
            showDialog(13);
        });
        show();
        return view;
    }

    private void read() {
        if (m_amount != null) {
            getSubscription().set(m_from.getText().toString().trim().toUpperCase(), m_to.getText().toString().trim().toUpperCase(), m_amount.getText().toString().trim());
        }
    }

    private void show() {
        if (m_amount != null) {
            ConverterModel model = getSubscription();
            m_amount.setText(model.getAmount());
            m_from.setText(model.getFromCurrency());
            m_to.setText(model.getToCurrency());
        }
    }

    public void reset() {
        getSubscription().set("USD", "EUR", "");
        show();
    }

    /**
     * Sends the conversion at once, or asks first when the setting says so.
     */
    public void transmitOrder(String confirmSetting) {
        boolean confirm = confirmSetting == null || Boolean.parseBoolean(confirmSetting);
        read();
        if (confirm) {
            showDialog(11);
        } else {
            getSubscription().submitOrder();
        }
    }

    /** The note on a currency screen's commission costs, in the accent colour. */
    static void setCommissionCostsText(TextView view, View shadow, int accentColor, String text) {
        view.setText(text);
        view.setTextColor(accentColor);
    }
}
