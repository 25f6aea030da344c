package atws.activity.converter;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.resources.ResourceStrings;
import utils.AppLog;

/**
 * The currency conversion being entered: from and to currency and the amount; it builds the
 * confirm and preview dialogs and records the conversion order when submitted.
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

    public void submitOrder() {
        m_submitted = true;
        AppLog.log("Converter: conversion order " + describe(), true);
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

    public Dialog createPreviewDialog() {
        Activity activity = getActivity();
        return activity == null ? null : new AlertDialog.Builder(activity)
                .setTitle(ResourceStrings.getString(R.string.PREVIEW))
                .setMessage(describe())
                .setPositiveButton(R.string.OK, null)
                .create();
    }
}
