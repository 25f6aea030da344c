/*
 * Authentication test page. One button calls TokenAuth.startAuth and the other startPinAuth, and
 * this fragment receives the outcome as the callback and shows it in a toast. m_dialogOpened
 * records which flow is open and is saved with the instance state, so the same flow is started
 * again after recreation.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.shared.auth.token.TokenAuth;

import com.ib.fingerprint.FingerprintAuthCallback;

public class TestFragment extends BaseRootFragment implements FingerprintAuthCallback {

    private static final String AUTH_TYPE = "auth_type";

    private TokenAuth m_manager;
    /**
     * 0 means no flow is open, 1 means startAuth and 2 means startPinAuth.
     */
    private int m_dialogOpened;

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.test, container, false);

        // A new manager is made each time the view is created, tied to the activity's fragment
        // manager.
        m_manager = new TokenAuth(getActivity().getSupportFragmentManager(), this);

        rootView.findViewById(R.id.auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_manager.startAuth();
                m_dialogOpened = 1;
            }
        });

        rootView.findViewById(R.id.auth2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_manager.startPinAuth();
                m_dialogOpened = 2;
            }
        });

        // Restores the saved flow: a saved 2 calls startPinAuth again and keeps 2, while a saved 0
        // starts nothing.
        if (savedInstanceState != null) {
            int dialog = savedInstanceState.getInt(AUTH_TYPE);
            if (dialog == 1) {
                m_manager.startAuth();
            } else if (dialog == 2) {
                m_manager.startPinAuth();
            }

            m_dialogOpened = dialog;
        }

        return rootView;
    }


    public void authSucceedWithFingerprint(long callUid) {
        Toast.makeText(getActivity(), "Fingerprint auth succeed", Toast.LENGTH_LONG).show();
        // Reset so that a later save does not restart a flow that has ended; the other two
        // callbacks do the same.
        m_dialogOpened = 0;
    }

    public void authSucceedWithPin(long callUid) {
        Toast.makeText(getActivity(), "Pin auth succeed", Toast.LENGTH_LONG).show();
        m_dialogOpened = 0;
    }

    public void authFailed(String errorMsg, long callUid, boolean noscape) {
        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
        m_dialogOpened = 0;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saves the current code under AUTH_TYPE so that onCreateViewGuarded can read it back
        // after recreation.
        outState.putInt(AUTH_TYPE, m_dialogOpened);
    }

    @Override
    public long callUid() {
        return 0;
    }

    @Override
    public String toString() {
        return "Authentication";
    }
}
