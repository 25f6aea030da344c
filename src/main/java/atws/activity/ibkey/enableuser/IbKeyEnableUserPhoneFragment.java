/*
 * Lists the phones passed to init as radio buttons. It tells a PhoneFragmentListener either which
 * phone the code goes to or that a new phone is to be added. The phone list is copied into
 * m_phones and must be in place before the view is created, because the buttons are built from it
 * at that point.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

import com.ib.ibkey.model.phone.IbKeyPhone;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's phones on file: the activation code is sent to the chosen one, or a phone is added.
 */
public class IbKeyEnableUserPhoneFragment extends IbKeyBaseFragment {

    interface PhoneFragmentListener {
        void onPhoneActivation(IbKeyPhone phone);

        void showAddPhoneFragment();
    }

    private PhoneFragmentListener m_listener;
    private final List<IbKeyPhone> m_phones = new ArrayList<>();

    /**
     * Copies the list so later changes to the caller's list do not reach the buttons; a null list
     * leaves the fragment with no phones.
     */
    public void init(List<IbKeyPhone> phones) {
        m_phones.clear();
        if (phones != null) {
            m_phones.addAll(phones);
        }
    }

    public void setOnIbKeyEnableUserPhoneFragmentListener(PhoneFragmentListener listener) {
        m_listener = listener;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_enable_user_phone_fragment, container, false);
        final RadioGroup group = view.findViewById(R.id.phoneGroup);
        for (int i = 0; i < m_phones.size(); i++) {
            RadioButton button = new RadioButton(inflater.getContext());
            button.setId(View.generateViewId());
            // The tag holds the index into m_phones, which is how the send handler maps the
            // checked button back to its phone. The first phone starts out selected.
            button.setTag(i);
            button.setText(m_phones.get(i).toString());
            button.setChecked(i == 0);
            group.addView(button);
        }
        view.findViewById(R.id.sendCodeButton).setOnClickListener(v -> {
            // With no phones no button is checked, so the id is View.NO_ID, the lookup yields null
            // and the press does nothing.
            View checked = group.findViewById(group.getCheckedRadioButtonId());
            if (m_listener != null && checked != null) {
                m_listener.onPhoneActivation(m_phones.get((Integer) checked.getTag()));
            }
        });
        view.findViewById(R.id.addPhoneButton).setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.showAddPhoneFragment();
            }
        });
        return view;
    }
}
