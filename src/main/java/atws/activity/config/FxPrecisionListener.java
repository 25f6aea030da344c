/*
 * Handles toggles of the FX precision checkbox and keeps ALLOW_FX_PRECISE_ORDERS consistent with
 * it. That box is looked up once, in the constructor. Turning precision on enables it; turning
 * precision off disables it, and unchecks and saves it if it was checked. One request carries fxp,
 * plus pfxo false when precise orders had been on; FxPrecisionTask reconciles both boxes
 * afterwards.
 */
package atws.activity.config;

import params.RequestDispatcher;
import params.RequestParams;

import app.orders.SettingsSync;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

class FxPrecisionListener implements Preference.OnPreferenceChangeListener {

    final ConfigLogic configLogic;
    final CheckBoxPreference preference;
    CheckBoxPreference allowPreciseOrders;

    FxPrecisionListener(ConfigLogic configLogic_, CheckBoxPreference preference_) {
        configLogic = configLogic_;
        preference = preference_;
        allowPreciseOrders = (CheckBoxPreference) configLogic.host.findPreference("ALLOW_FX_PRECISE_ORDERS");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean b = (Boolean) newValue;
        final RequestParams params = new RequestParams();
        params.put("fxp", b);
        if (b) {
            allowPreciseOrders.setSelectable(true);
            allowPreciseOrders.setEnabled(true);
        } else {
            allowPreciseOrders.setSelectable(false);
            allowPreciseOrders.setEnabled(false);
            if (allowPreciseOrders.isChecked()) {
                params.put("pfxo", false);
                allowPreciseOrders.setChecked(false);
                SettingsSync.save();
            }
        }

        RequestDispatcher.send(params, new FxPrecisionTask(this, params, "setupFxPrecision"));
        // True lets the precision box keep the new value immediately.
        return true;
    }
}
