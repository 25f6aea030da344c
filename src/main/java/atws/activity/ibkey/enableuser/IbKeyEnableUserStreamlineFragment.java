/*
 * Collects a user name and password and passes them to a StreamlineFragmentListener, which also
 * handles the instructions and cancel buttons. When that listener is an
 * IbKeyEnableUserBaseController, the screen's title, longer text and button label are taken from
 * it; otherwise the layout's own texts stay. The listener must therefore be set before the view is
 * created, as the controller's onContinueClicked does.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The credentials of the user to enable; the texts come from the controller.
 */
public class IbKeyEnableUserStreamlineFragment extends IbKeyBaseFragment {

    interface StreamlineFragmentListener {
        void onLoginClicked(String userName, String password);

        void reloadInfoFragment();

        void onKeyCancelled();
    }

    private StreamlineFragmentListener m_listener;

    public void setFragmentListener(StreamlineFragmentListener listener) {
        m_listener = listener;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_enable_user_streamline_fragment, container, false);
        final TextInputLayout userName = view.findViewById(R.id.userNameHolder);
        final TextInputLayout password = view.findViewById(R.id.passwordHolder);
        Button login = view.findViewById(R.id.loginButton);
        // The texts come from the controller's package-private abstract getters, so each subclass
        // sets its own wording without a bundle.
        if (m_listener instanceof IbKeyEnableUserBaseController) {
            IbKeyEnableUserBaseController controller = (IbKeyEnableUserBaseController) m_listener;
            ((TextView) view.findViewById(R.id.titleTextView)).setText(controller.getTitleResId());
            ((TextView) view.findViewById(R.id.longTitleTextView)).setText(controller.getLongTitle());
            login.setText(controller.getButtonTextResId());
        }
        addClearingTextChangedListener(userName);
        addClearingTextChangedListener(password);
        login.setOnClickListener(v -> {
            String user = userName.getEditText().getText().toString();
            String pwd = password.getEditText().getText().toString();
            // The checks run in order: a blank or all-space user name marks that field first, and
            // only with a non-empty password does the input reach the listener. The user name is
            // passed untrimmed, and the controller trims it.
            if (user.trim().isEmpty()) {
                // A single-space error puts the TextInputLayout into its error state without
                // readable message text.
                userName.setError(" ");
            } else if (pwd.isEmpty()) {
                password.setError(" ");
            } else if (m_listener != null) {
                m_listener.onLoginClicked(user, pwd);
            }
        });
        view.findViewById(R.id.instructionsButton).setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.reloadInfoFragment();
            }
        });
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onKeyCancelled();
            }
        });
        return view;
    }
}
