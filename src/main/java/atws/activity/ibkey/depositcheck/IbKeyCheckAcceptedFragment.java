/*
 * Shows the deposit-check accepted result: a success icon and a Done button that leaves through
 * the activity's normal back handling. The title comes from the deposit title resource supplied to
 * the parent details fragment.
 */
package atws.activity.ibkey.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.app.R;

public class IbKeyCheckAcceptedFragment extends IbKeyCheckDetailsFragment {

    public static IbKeyCheckAcceptedFragment createFragment() {
        return new IbKeyCheckAcceptedFragment();
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ibkey_check_accepted_fragment, container, false);
        ImageView icon = (ImageView) rootView.findViewById(R.id.resultImageView);
        icon.setImageResource(IbKeyAlertFragment.successImage());

        View v = rootView.findViewById(R.id.doneButton);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done acts like a hardware back press, so the host's back handling decides where
                // the flow goes next.
                getActivity().onBackPressed();
            }
        });
        return rootView;
    }
}
