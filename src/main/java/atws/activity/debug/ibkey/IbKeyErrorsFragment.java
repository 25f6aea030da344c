/*
 * Shows every activation error in a fixed-size RecyclerView list and reports a tapped row to the
 * ErrorSelectionListener passed to setOnIbKeyErrorsFragmentListener; a new adapter is built each
 * time the view is created.
 */
package atws.activity.debug.ibkey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.IbKeyError;
import atws.shared.ui.SelectionAdapter;

public class IbKeyErrorsFragment extends IbKeyBaseFragment {

    /**
     * IbKeyErrorsController implements this and calls the setter both on first creation and after
     * restore.
     */
    interface ErrorSelectionListener {
        void onErrorSelected(IbKeyError item);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    protected View onCreateViewGuarded(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ibkey_errors_fragment, container, false);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.errorsRecyclerView);
        recyclerView.setHasFixedSize(true);

        final IbKeyErrorsAdapter adapter = new IbKeyErrorsAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        //noinspection Convert2Diamond
        adapter.setItemClickListener(new SelectionAdapter.ItemClickListener<IbKeyError>() {
            @Override
            public void onItemClick(SelectionAdapter adapter, IbKeyError item, View view) {
                // Taps are dropped while no listener is set. The listener is not saved with
                // instance state, so the owner must set it again after recreation.
                if (m_listener != null) {
                    m_listener.onErrorSelected(item);
                }
            }
        });

        return view;
    }

    private ErrorSelectionListener m_listener;

    public void setOnIbKeyErrorsFragmentListener(final ErrorSelectionListener listener) {
        m_listener = listener;
    }
}
