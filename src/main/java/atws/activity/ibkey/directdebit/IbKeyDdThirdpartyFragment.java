/*
 * A bottom sheet dialog with a single action button whose tap is reported to a ThirdpartyListener,
 * along with the dialog itself. When no listener has been set, a tap does nothing.
 */
package atws.activity.ibkey.directdebit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Third party fragment shown as a bottom sheet dialog.
 */
public class IbKeyDdThirdpartyFragment extends BottomSheetDialogFragment {

    private ThirdpartyListener m_listener;

    public void setOnIbKeyDdThirdpartyFragmentListener(ThirdpartyListener listener) {
        m_listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.ibkey_directdebit_thirdparty_dialog, container, false);
        v.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    // The dialog instance goes to the listener, which therefore needs no separate
                    // reference to it.
                    m_listener.onAction(IbKeyDdThirdpartyFragment.this);
                }
            }
        });
        return v;
    }

    public interface ThirdpartyListener {
        void onAction(IbKeyDdThirdpartyFragment dialog);
    }
}
