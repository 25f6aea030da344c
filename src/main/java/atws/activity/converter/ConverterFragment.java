/*
 * Currency conversion form that copies its from, to and amount fields into a ConverterModel and
 * fills them back from it. The submit button opens dialog 16 only when the model accepts the
 * amount, and transmitOrder either asks first or sends at once. A ConverterChartFragment child is
 * added once and captured when it attaches. Each edit of either currency field, and each resume,
 * asks a CurrencyRepository for cash balances, then starts the chart on the UI thread with the
 * matching pair's conid, or with none. The model is created lazily and seeded from the opening
 * pair argument only on a fresh creation.
 */
package atws.activity.converter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import currency.CurrencyEntry;
import currency.CurrencyRepository;
import currency.CurrencySelection;

/**
 * The currency conversion form, with the chart of the currency pair between its two currencies.
 */
public class ConverterFragment extends BaseFragment<ConverterModel> {
    /**
     * Created on the first getSubscription call and replaceable through setSubscription, so code
     * reads it through the getter.
     */
    private ConverterModel m_subscription;
    private EditText m_amount;
    private EditText m_from;
    private EditText m_to;
    /**
     * Set in onAttachFragment. The balances answer can arrive before the child attaches or after
     * its view is gone, so each chart call checks both first.
     */
    private ConverterChartFragment m_chart;
    /** Cash balances asked for the chart's pair; a newer pick drops the answer of an older one. */
    private final CurrencyRepository m_pairs = new CurrencyRepository();

    @Override
    public ConverterModel getSubscription() {
        if (m_subscription == null) {
            m_subscription = new ConverterModel(new BaseSubscription.SubscriptionKey(ConverterFragment.class.getName()));
        }
        return m_subscription;
    }

    public void setSubscription(ConverterModel subscription) {
        m_subscription = subscription;
        // Does nothing until the view exists, because m_amount is still null before then.
        show();
    }

    @Override
    protected void onCreateGuarded(Bundle bundle) {
        // the currency pair the converter was opened for ("EUR.USD": from EUR to USD)
        String pair = getArguments() != null ? getArguments().getString("atws.converter.fx_currency") : null;
        // Runs only on a fresh creation (bundle null), so restored state is not overwritten, and
        // the dot must come after index 0. "EUR.USD" gives from EUR, to USD and an empty amount,
        // while ".USD" or "EURUSD" is ignored.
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
        // The fields are copied into the model first. When the amount does not parse, checkAmount
        // shows a toast and returns false, so no dialog opens.
        view.findViewById(R.id.converter_submit).setOnClickListener(v -> {
            read();
            if (getSubscription().checkAmount()) {
                showDialog(16);
            }
        });
        // The fields are filled before the watchers are attached, so this fill sends no chart
        // request; later show calls from reset or setSubscription do.
        show();
        TextWatcher picked = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                showChart();
            }
        };
        m_from.addTextChangedListener(picked);
        m_to.addTextChangedListener(picked);
        return view;
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle bundle) {
        // Looks in the container first, so a recreated fragment whose child manager already holds
        // a chart does not add a second one.
        if (getChildFragmentManager().findFragmentById(R.id.converter_chart_fragment) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.converter_chart_fragment, new ConverterChartFragment()).commit();
        }
    }

    @Override
    public void onAttachFragment(Fragment child) {
        super.onAttachFragment(child);
        if (child instanceof ConverterChartFragment) {
            // its subscription is there before its onCreate reads it
            m_chart = (ConverterChartFragment) child;
            m_chart.setSubscription(m_chart.getSubscription());
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Requests the chart again so it matches whatever the fields hold on return.
        showChart();
    }

    /** Once both currencies are named, the chart shows their pair (from the cash balances); none when they have none. */
    private void showChart() {
        // Trimmed and upper-cased, so " eur " counts as EUR. A code that is not exactly three
        // characters long, such as a half-typed one, sends no request.
        final String from = m_from.getText().toString().trim().toUpperCase();
        final String to = m_to.getText().toString().trim().toUpperCase();
        if (from.length() != 3 || to.length() != 3) {
            return;
        }
        // The listener captures this call's from and to values and posts all chart work to the UI
        // thread.
        m_pairs.request(new CurrencyRepository.CurrencyLoadListener() {
            @Override
            public void onLoaded(Map<String, CurrencyEntry> map) {
                // pairEntry returns null when neither balance carries a pair between the two
                // currencies, and the chart then starts with no selection.
                final CurrencyEntry entry = ConverterModel.pairEntry(map, from, to);
                BaseSubscription.postToUi(() -> {
                    if (m_chart != null && m_chart.getView() != null) {
                        m_chart.startChart(entry == null ? null : new CurrencySelection(entry.getConidEx()));
                    }
                });
            }

            @Override
            public void onError(String error) {
                // A failed load also clears the chart instead of leaving the previous pair on it.
                BaseSubscription.postToUi(() -> {
                    if (m_chart != null && m_chart.getView() != null) {
                        m_chart.startChart(null);
                    }
                });
            }
        });
    }

    private void read() {
        // Before the view is created the model is left untouched, because the fields are still
        // null.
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
        // Resets to USD to EUR with an empty amount; set also clears the model's submitted flag.
        getSubscription().set("USD", "EUR", "");
        show();
    }

    /**
     * Sends the conversion at once, or asks first when the setting says so.
     */
    public void transmitOrder(String confirmSetting) {
        // A null setting counts as confirm. Otherwise only "true", in any case, asks first, so
        // "false", "no" or "1" send at once.
        boolean confirm = confirmSetting == null || Boolean.parseBoolean(confirmSetting);
        // The fields are read first, so both dialog 11 and the direct submit use what is on
        // screen.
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
