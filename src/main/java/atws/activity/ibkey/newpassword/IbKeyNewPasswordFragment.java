/*
 * Shows a password passed in the fragment arguments as a PasswordHolder parcel, decrypting it only
 * while building the view. On save it stores the current local key, and on recreation it compares
 * that saved key with the current one. When the keys differ, the text is left empty and the
 * password is not decrypted. The Done button acts as a back press.
 */
package atws.activity.ibkey.newpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

import com.ib.session.EncryptedString;
import com.ib.session.PasswordHolder;

import java.util.Arrays;

import app.control.Control;

public class IbKeyNewPasswordFragment extends IbKeyBaseFragment {

    private static final String PASSWORD = "password";
    /**
     * Bundle key prefixed with the class name.
     */
    private static final String SECURITY_SEED = IbKeyNewPasswordFragment.class.getSimpleName() + ".securitySeed";

    public static IbKeyNewPasswordFragment createFragment(PasswordHolder password) {
        IbKeyNewPasswordFragment ret = new IbKeyNewPasswordFragment();
        Bundle b = new Bundle();
        b.putParcelable(PASSWORD, password);
        ret.setArguments(b);
        return ret;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.ibkey_newpassword_fragment, container, false);
        TextView passwordTextView = layout.findViewById(R.id.passwordTextView);

        // Starts true, so a first creation, which has no saved state, always decrypts.
        boolean keyMatches = true;
        if (savedInstanceState != null) {
            byte[] seedFromBundle = savedInstanceState.getByteArray(SECURITY_SEED);
            byte[] localKey = Control.getInstance().getLocalKey();
            //make sure the key is the same then on save instance
            keyMatches = Arrays.equals(seedFromBundle, localKey);
        }
        if (keyMatches) {
            // The stored PasswordHolder is cast to EncryptedString, so the parcel passed to
            // createFragment must be an EncryptedString.
            passwordTextView.setText(((EncryptedString) getArguments().getParcelable(PASSWORD)).getDecryptedValue()); //decrypt
        }

        View doneButton = layout.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done goes through the activity's back handling rather than calling finish
                // directly, so the host's back logic still applies.
                getActivity().onBackPressed();
            }
        });
        return layout;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Written on every save so that the comparison in onCreateViewGuarded sees the key that
        // was current at that moment.
        outState.putByteArray(SECURITY_SEED, Control.getInstance().getLocalKey());
    }
}
