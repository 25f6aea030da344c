/*
 * Base for direct debit request screens. A subclass supplies the RecyclerView and decides whether
 * row clicks count. This class owns a DirectDebitAdapter, wires it into the list with a decoration
 * and swipe handling, and forwards row clicks to a typed listener. Data pushed through
 * setDataItems before onCreateGuarded is held and applied there, because the adapter exists only
 * from onAttach and the enroll-dismissed flag only from onCreateGuarded. That flag becomes true on
 * any selection change, survives recreation through the saved state, and is handed to
 * createRootData.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.directdebit.transaction.DdActionEvent;
import atws.shared.ui.SelectionAdapter;

/**
 * IBKEY Direct Debit requests screen.
 */
public abstract class IbKeyDdRequestsFragment<L extends IbKeyDdRequestsFragment.RequestsListener, D extends DdActionEvent> extends IbKeyBaseFragment {

    private static final String ENROLL_DISMISSED = "IbKeyDdRequestsFragment.enrollDismissed";

    /**
     * Null until onCreateGuarded. setDataItems treats null as not yet ready.
     */
    private Boolean m_isEnrollDismissed;
    private DirectDebitAdapter m_dataItemAdapter;
    private L m_listener;
    private D[] m_dataItems;
    /**
     * Pending data and positions are kept only between an early setDataItems and onCreateGuarded.
     */
    private int[] m_initialExpandedPositions;

    protected L getListener() {
        return m_listener;
    }

    public void setOnIbKeyDirectDebitRequestsFragmentListener(L listener) {
        m_listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A fresh adapter is made on every attach, and onDetach drops it.
        m_dataItemAdapter = new DirectDebitAdapter<>(context);
        m_dataItemAdapter.setItemClickListener(new SelectionAdapter.ItemClickListener<DdActionEvent>() {
            @Override
            public void onItemClick(SelectionAdapter selectionAdapter, DdActionEvent data, View view) {
                if (m_listener != null && isItemClickable()) {
                    m_listener.onItemClick(data, view);
                }
            }
        });
        m_dataItemAdapter.setSelectionListener(new DirectDebitAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                // Any change of selection marks the enroll prompt as dismissed. The flag takes
                // effect the next time root data is built.
                m_isEnrollDismissed = true;
            }
        });
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        if (savedInstanceState != null) {
            m_isEnrollDismissed = savedInstanceState.getBoolean(ENROLL_DISMISSED);
        } else {
            m_isEnrollDismissed = false;
        }

        // Apply data items saved before the adapter was ready.
        if (m_dataItems != null) {
            // Pending data goes through createRootData with the restored flag. It is then cleared
            // so it is not applied twice.
            m_dataItemAdapter.setRootData(createRootData(m_dataItems, m_isEnrollDismissed), m_initialExpandedPositions);

            m_dataItems = null;
            m_initialExpandedPositions = null;
        }
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);

        RecyclerView rv = getRecyclerView();
        rv.setHasFixedSize(true); // optimization

        LinearLayoutManager llm = new LinearLayoutManager(rv.getContext(), RecyclerView.VERTICAL, false);
        rv.setLayoutManager(llm);
        rv.setAdapter(m_dataItemAdapter);

        DirectDebitItemDecoration itemDecoration = new DirectDebitItemDecoration(rv.getContext());
        rv.addItemDecoration(itemDecoration);

        // Swipe gestures on rows go to a SelectionAdapter.SelectionSwipeCallback.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SelectionAdapter.SelectionSwipeCallback());
        itemTouchHelper.attachToRecyclerView(rv);
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putBoolean(ENROLL_DISMISSED, m_isEnrollDismissed);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view until onDetach, so it is unhooked from the list being
        // destroyed.
        getRecyclerView().setAdapter(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_dataItemAdapter = null;
    }

    public void setDataItems(D[] data, int...selectedPositions) {
        // Both conditions hold only after onAttach and onCreateGuarded have run. Otherwise the
        // latest call wins and replaces any earlier pending data.
        if (m_isEnrollDismissed != null && m_dataItemAdapter != null) { // Updates posted after adapter inited.
            m_dataItemAdapter.setRootData(createRootData(data, m_isEnrollDismissed), selectedPositions);
        } else { // Save initial updates till adapter initialized.
            m_dataItems = data;
            m_initialExpandedPositions = selectedPositions;
        }
    }

    public int[] getExpandedPositions() {
        // Null when the fragment is not attached.
        return (m_dataItemAdapter != null) ? m_dataItemAdapter.getSelectedPositions() : null;
    }

    public void notifyDataItemChanged(DdActionEvent data) {
        if (m_dataItemAdapter != null) {
            int index = m_dataItemAdapter.positionOf(data);
            // positionOf yields -1 for data not in the list, and that case is ignored.
            if (index != -1) {
                m_dataItemAdapter.notifyItemChanged(index);
            }
        }
    }

    protected DdActionEvent[] createRootData(D[] requests, boolean isEnrollDismissed) {
        // The default returns the requests unchanged and ignores the flag. Subclasses may override
        // it to add or reshape rows.
        return requests;
    }

    protected abstract RecyclerView getRecyclerView();

    protected abstract boolean isItemClickable();


    interface RequestsListener {
        void onItemClick(DdActionEvent request, View anchor);
    }
}
