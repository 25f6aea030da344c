package atws.activity.converter;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import android.widget.Toast;

import java.util.Map;

import app.control.Control;
import app.orders.OrderMessageListener;
import app.orders.OrderMessageResponse;
import app.orders.OrderRequest;
import app.orders.OrderRequestBase;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.alerts.DialogFactory;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.resources.ResourceStrings;
import currency.CurrencyEntry;
import currency.CurrencyRepository;
import messages.fields.FieldKeys;
import utils.AppLog;

/**
 * The currency conversion being entered: from and to currency and the amount; it builds the
 * confirm and preview dialogs and sends the conversion order when submitted.
 */
public class ConverterModel extends BaseSubscription<Activity> {
    private String m_fromCurrency = "USD";
    private String m_toCurrency = "EUR";
    private String m_amount = "";
    private boolean m_submitted;

    public ConverterModel(SubscriptionKey key) {
        super(key);
    }

    public String getFromCurrency() {
        return m_fromCurrency;
    }

    public String getToCurrency() {
        return m_toCurrency;
    }

    public String getAmount() {
        return m_amount;
    }

    public void set(String from, String to, String amount) {
        m_fromCurrency = from;
        m_toCurrency = to;
        m_amount = amount;
        m_submitted = false;
    }

    public String describe() {
        return m_amount + " " + m_fromCurrency + " -> " + m_toCurrency;
    }

    /**
     * The conversion is an order on the currency pair between the base currency and the other one
     * (from the cash balances): the pair's first currency is sold when it is the one converted
     * from (the amount is its quantity), else bought for the amount at the pair's price. The
     * answer is shown on the screen.
     */
    public void submitOrder() {
        m_submitted = true;
        AppLog.log("Converter: conversion order " + describe(), true);
        final String from = m_fromCurrency;
        final String to = m_toCurrency;
        final String description = describe();
        if (!checkAmount()) {
            return;
        }
        final double amount = Double.parseDouble(m_amount);
        CurrencyRepository.repository.request(new CurrencyRepository.CurrencyLoadListener() {
            @Override
            public void onLoaded(Map<String, CurrencyEntry> map) {
                CurrencyEntry entry = pairEntry(map, from, to);
                if (entry == null) {
                    onError("no conversion from " + from + " to " + to);
                    return;
                }
                boolean sell = entry.getPair().startsWith(from + ".");
                double quantity = sell ? amount : Math.round(amount / entry.getPrice() * 100) / 100.0;
                OrderRequest order = new OrderRequest(Control.getInstance().getSelectedAccount().getId(), entry.getConidEx(),
                        sell ? 'S' : 'B', quantity, "MKT", null, null, "DAY");
                Control.getInstance().submitOrderRequest(order, new OrderMessageListener() {
                    @Override
                    public void onOrderResponse(OrderRequestBase response) {
                        show(description + ": " + FieldKeys.ORDER_STATUS.get(response), true);
                    }

                    @Override
                    public void onOrderMessage(OrderMessageResponse response) {
                        show(String.valueOf(response.getMessages()), false);
                    }

                    @Override
                    public void onTimeout() {
                        onError("timeout");
                    }

                    @Override
                    public void onError(String errMsg) {
                        show(errMsg, false);
                    }
                });
            }

            @Override
            public void onError(String error) {
                show(error, false);
            }
        });
    }

    /** Whether the amount is a number; if not, the screen says so. */
    public boolean checkAmount() {
        try {
            Double.parseDouble(m_amount);
            return true;
        } catch (NumberFormatException e) {
            show(ResourceStrings.getString(R.string.CURRENCY_CONVERSION) + ": " + m_amount + "?", false);
            return false;
        }
    }

    /** The cash balance whose currency pair converts between the two currencies, or null. */
    static CurrencyEntry pairEntry(Map<String, CurrencyEntry> map, String from, String to) {
        CurrencyEntry entry = map.get(from) != null && !map.get(from).isBaseCurrency() ? map.get(from) : map.get(to);
        String pair = entry != null ? entry.getPair() : null;
        return pair != null && (pair.equals(from + "." + to) || pair.equals(to + "." + from)) ? entry : null;
    }

    /** The order's answer (a submitted order) or a failure, on the screen. */
    private void show(final String text, final boolean submitted) {
        postToUi(() -> {
            Activity activity = getActivity();
            if (activity instanceof BaseActivity && submitted) {
                ((BaseActivity<?>) activity).notifyOrderSubmit(text);
            } else if (activity != null) {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public Dialog createConfirmDialog() {
        Activity activity = getActivity();
        return activity == null ? null : new AlertDialog.Builder(activity)
                .setTitle(ResourceStrings.getString(R.string.CURRENCY_CONVERSION))
                .setMessage(describe())
                .setPositiveButton(R.string.YES, (d, w) -> submitOrder())
                .setNegativeButton(R.string.NO, null)
                .create();
    }

    /** The conversion previewed; Transmit goes on to the transmit confirmation (94). */
    public Dialog createPreviewDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(ResourceStrings.getString(R.string.PREVIEW))
                .setMessage(describe())
                .setPositiveButton(R.string.TRANSMIT, (d, w) -> activity.showDialog(DialogFactory.TRANSMIT_CONFIRM))
                .setNegativeButton(R.string.CANCEL, null)
                .create();
        // built again for the next preview, with its amount
        dialog.setOnDismissListener(d -> activity.removeDialog(16));
        return dialog;
    }
}
