/*
 * Shows one checkbox per setting of the FyiSubscription, rebuilt each time onFyiSettings delivers
 * them, and sends each toggle back through the subscription's set with that setting's code. The
 * controller is looked up by FyiSubscription's key and is created only when none is found.
 */
package atws.activity.fyi;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.fyi.FyiSubscription;

/**
 * The notification settings: a switch for each kind of notification, kept by the server.
 */
public class FyiSettingsActivity extends BaseActivity<FyiSettingsController> implements FyiSubscription.Listener {
    private FyiSettingsController m_controller;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.fyi_settings);
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        // Cached after the first call, so later calls return the same controller.
        if (m_controller == null) {
            m_controller = SubscriptionKeys.find(new FyiSubscription.Key());
            if (m_controller == null) {
                m_controller = new FyiSettingsController(createSubscriptionKey());
            }
        }
        return m_controller;
    }

    @Override
    public void onFyiSettings(final FyiSubscription subscription) {
        LinearLayout list = (LinearLayout) findViewById(R.id.fyi_settings_list);
        // Old boxes are removed first, so repeated updates don't stack duplicate rows.
        list.removeAllViews();
        for (final FyiSubscription.Setting setting : subscription.settings()) {
            CheckBox box = new CheckBox(this);
            box.setText(setting.name);
            box.setChecked(setting.enabled);
            // Each toggle is sent at once, with the setting's code and the new checked value.
            box.setOnCheckedChangeListener((b, checked) -> subscription.set(setting.code, checked));
            list.addView(box);
        }
    }
}
