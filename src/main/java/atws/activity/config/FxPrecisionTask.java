/*
 * Completes the FX precision request for FxPrecisionListener, taking the activity from the
 * listener's ConfigLogic host. On success it resets the precision box to the persisted value. If
 * precise orders are persisted as enabled, it re-enables, checks and saves the precise-orders box.
 */
package atws.activity.config;

import android.app.Activity;

import params.RequestParams;

import app.orders.SettingsSync;

import atws.shared.activity.config.ConfigTask;
import atws.shared.persistent.PersistentSettings;

class FxPrecisionTask extends ConfigTask {
    final FxPrecisionListener listener;

    FxPrecisionTask(FxPrecisionListener listener_, RequestParams params_, String message) {
        super(params_, message);
        listener = listener_;
    }

    @Override
    protected Activity getActivity() {
        return listener.configLogic.host.getActivity();
    }

    @Override
    protected void onSuccess() {
        if (listener.preference.isChecked() != PersistentSettings.instance.isFxPrecisionEnabled()) {
            listener.preference.setChecked(PersistentSettings.instance.isFxPrecisionEnabled());
        }
        if (PersistentSettings.instance.isFxPreciseOrdersEnabled()) {
            listener.allowPreciseOrders.setEnabled(true);
            listener.allowPreciseOrders.setSelectable(true);
            listener.allowPreciseOrders.setChecked(true);
            SettingsSync.save();
        }
    }
}
