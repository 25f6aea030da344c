/*
 * A page that shows whether this device is registered for push messages and offers a button to
 * register it. The button turns push on in PushManager, asks PushClient to register, then redraws
 * at once. The page redraws again on every resume, so the status is read fresh from PushClient
 * each time the page returns.
 */
package atws.activity.ibpush;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.ibpush.client.PushClient;
import atws.shared.ibpush.manager.PushManager;

/**
 * The page of this device's push registration: whether it is registered, and a button that registers it.
 */
public class TwsPushFragment extends BaseFragment {
    private TextView m_status;
    private View m_register;

    @Override
    protected void onCreateGuarded(Bundle bundle) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.tws_push, container, false);
        m_status = (TextView) view.findViewById(R.id.push_status);
        m_register = view.findViewById(R.id.push_register);
        // Push is enabled before registering, and update() runs right after the request, so the
        // status shows whatever PushClient reports at that moment.
        m_register.setOnClickListener(v -> {
            PushManager.instance().setEnabled(true);
            PushClient.instance().register();
            update();
        });
        return view;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        update();
    }

    /**
     * The status text and the button move together: once registered, the button is removed from
     * the layout (GONE), so it cannot be pressed twice.
     */
    private void update() {
        boolean registered = PushClient.instance().isRegistered();
        m_status.setText(registered ? R.string.PUSH_REGISTERED : R.string.PUSH_NOT_REGISTERED);
        m_register.setVisibility(registered ? View.GONE : View.VISIBLE);
    }
}
