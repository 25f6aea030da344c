/*
 * Shows a message chosen by the caller and asks for credentials to start recovery, passing them,
 * or a cancel, to a StartRecoveryListener. createFragment stores the message resource id in the
 * arguments. When the view is built, the string is fetched with "${keyApp}" as its argument.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.resources.ResourceStrings;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Explains why recovery is offered and takes the user's credentials to start it.
 */
public class IbKeyStartRecoveryFragment extends IbKeyBaseFragment {
    private static final String MESSAGE = "atws.ibkey.recovery.message";

    interface StartRecoveryListener {
        void onStartRecovery(String userName, String password);

        void onCancelRecovery();
    }

    private StartRecoveryListener m_listener;

    /**
     * The arguments hold only the message id. The controller sets the listener separately, and
     * sets it again after recreation.
     */
    public static IbKeyStartRecoveryFragment createFragment(int messageId) {
        IbKeyStartRecoveryFragment fragment = new IbKeyStartRecoveryFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    void setStartRecoveryListener(StartRecoveryListener listener) {
        m_listener = listener;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_start_recovery_fragment, container, false);
        ((TextView) view.findViewById(R.id.messageTextView)).setText(ResourceStrings.getString(getArguments().getInt(MESSAGE), "${keyApp}"));
        final TextInputLayout userName = view.findViewById(R.id.userNameHolder);
        final TextInputLayout password = view.findViewById(R.id.passwordHolder);
        addClearingTextChangedListener(userName);
        addClearingTextChangedListener(password);
        view.findViewById(R.id.recoverButton).setOnClickListener(v -> {
            // Here the user name is trimmed before it is checked and sent, so the listener gets it
            // without surrounding spaces; the password is passed as typed.
            String user = userName.getEditText().getText().toString().trim();
            String pwd = password.getEditText().getText().toString();
            if (user.isEmpty()) {
                // A one-space error only switches the field into its error state.
                userName.setError(" ");
            } else if (pwd.isEmpty()) {
                password.setError(" ");
            } else if (m_listener != null) {
                m_listener.onStartRecovery(user, pwd);
            }
        });
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onCancelRecovery();
            }
        });
        return view;
    }
}
