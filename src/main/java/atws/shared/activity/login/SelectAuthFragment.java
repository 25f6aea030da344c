/*
 * Bottom sheet that lists second-factor authentication choices passed in its arguments and reports
 * the user's pick to a listener. Callers build the arguments with createBundle() and register a
 * SelectAuthListener. A tap on a list item sends that item back as an AuthToken. Any dismissal of
 * the sheet calls onCancelled on the listener.
 */
package atws.shared.activity.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.R;
import atws.shared.ui.SelectionAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ib.auth.AuthToken;
import com.ib.auth.SecondFactorType;

import java.util.ArrayList;

public class SelectAuthFragment extends BottomSheetDialogFragment {

    /**
     * Optional callback target; every call site checks for null, so the sheet works without one.
     */
    private SelectAuthListener m_listener;

    public interface SelectAuthListener {
        void onSecondFactorSelected(SelectAuthFragment dialog, AuthToken selectedItem);
        void onCancelled();
    }

    private SecondFactorAdapter m_secondFactorAdapter;

    public void setOnIbKeySelectAuthFragmentListener(SelectAuthListener listener) {
        m_listener = listener;
    }

    /**
     * The bundle key written here must match the one read in onCreateView().
     */
    public static Bundle createBundle(ArrayList<AuthToken> secondFactorList) {
        Bundle args = new Bundle();
        args.putSerializable("atws.auth.second_factor.list", secondFactorList);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back presses and outside taps do not close the sheet.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.select_auth_dialog, container, false);

        RecyclerView secondFactorRecyclerView =  v.findViewById(R.id.secondFactorRecyclerView);
        // Reads the list saved by createBundle(); getArguments() must be non-null, so the sheet
        // has to be created with that bundle.
        ArrayList<SecondFactorType> secondFactorList = (ArrayList<SecondFactorType>) getArguments().getSerializable("atws.auth.second_factor.list");

        m_secondFactorAdapter = new SecondFactorAdapter(secondFactorList, getContext());
        secondFactorRecyclerView.setAdapter(m_secondFactorAdapter);

        m_secondFactorAdapter.setItemClickListener(new SelectionAdapter.ItemClickListener<SecondFactorType>() {
            @Override
            public void onItemClick(SelectionAdapter adapter, SecondFactorType item, View view) {
                if (m_listener != null) {
                    // The clicked item is cast to AuthToken, relying on the list having been built
                    // from AuthToken values.
                    m_listener.onSecondFactorSelected(SelectAuthFragment.this, (AuthToken) item);
                }
            }
        });

        return v;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reads the listener into a local once, then checks it and calls it from that local.
        SelectAuthListener listener = m_listener;
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
