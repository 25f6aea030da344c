/*
 * Fills a list with direct-debit accounts. Each account is followed by its requests and deposited
 * checks, merged by timestamp and closed by a group or empty footer, and a select-all row may head
 * the list. A filter decides which accounts and items appear. A configure button lives in the host
 * activity and is found by an id from the arguments. It is shown only while the fragment is
 * started and bit 0 of the type mask is set. Button clicks and type selections go to the listener.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.check.DdCheck;
import atws.directdebit.transaction.AbstractTransaction;
import atws.directdebit.transaction.DdAccount;
import atws.directdebit.transaction.DdActionEvent;
import atws.ibkey.model.directdebit.DdEmptyItem;
import atws.ibkey.model.directdebit.DdGroupItem;
import atws.ibkey.model.directdebit.DdSelectAllItem;
import atws.directdebit.transaction.NestedTransaction;
import atws.shared.ui.SelectionAdapter;

public class IbKeyDdAllRequestsFragment extends IbKeyDdRequestsFragment<IbKeyDdAllRequestsFragment.AllRequestsListener, DdAccount> {
    /**
     * This button belongs to the activity layout, not this fragment's view, so it is hidden on
     * stop and unhooked on detach.
     */
    private View m_configBtn;
    private RecyclerView m_requestRV;
    /**
     * Decides which accounts, requests and checks createRootData lists.
     */
    private FilterType m_filter = FilterType.ALLPATH_FILTER;
    /**
     * When this is null as the view is built, the type list is hidden.
     */
    private TransactionTypeAdapter m_typeAdapter;
    /**
     * A bit mask of selected types in which bit 0 decides the config button. For example, 3 shows
     * the button and 2 hides it.
     */
    private int m_selectedTypes = 0;
    private boolean m_isStarted;
    private static final String CONFIG_ID = "configId";
    private DdAccount[] m_accounts;
    private static final boolean SHOW_TYPE_SELECTOR = false;

    @Override
    protected RecyclerView getRecyclerView() {
        return m_requestRV;
    }

    /**
     * The config button id rides along with the base action-button arguments and is read in
     * onActivityCreated.
     */
    public static Bundle createBundle(int actionButtonId, int configBtnId) {
        Bundle args = IbKeyBaseFragment.createBundle(actionButtonId);
        args.putInt(CONFIG_ID, configBtnId);
        return args;
    }

    public static IbKeyDdAllRequestsFragment createFragment(int  actionButtonId, int configBtnId) {
        IbKeyDdAllRequestsFragment fragment = new IbKeyDdAllRequestsFragment();
        fragment.setArguments(createBundle(actionButtonId, configBtnId));
        return fragment;
    }

    /**
     * Gets type-mask changes and config button clicks from this fragment.
     */
    interface AllRequestsListener extends IbKeyDdRequestsFragment.RequestsListener {
        void onTypeSelected(int mask);
        void onConfigClicked();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_directdebit_requests_fragment, container, false);
        m_requestRV = (RecyclerView) view.findViewById(R.id.requestRecyclerView);
        RecyclerView typeRV = (RecyclerView) view.findViewById(R.id.typeRecyclerView);
        // The adapter is read only here, so one set after the view is built is not shown until the
        // view is built again.
        if (m_typeAdapter != null) {
            typeRV.setAdapter(m_typeAdapter);
        } else {
            typeRV.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button is looked up in the activity because it lies outside this fragment's view.
        // Clicks are dropped while no listener is attached.
        m_configBtn = getActivity().findViewById(getArguments().getInt(CONFIG_ID));
        m_configBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onConfigClicked();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        m_isStarted = true;
        if (m_configBtn != null) {
            // The mask is read at each start, so a change made through setFilteredTypes shows on
            // the next start.
            boolean configVis = (m_selectedTypes & 1) != 0;
            m_configBtn.setVisibility(configVis ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        m_isStarted = false;
        if (m_configBtn != null) {
            m_configBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, getRecyclerView returns null until the view is built again.
        m_requestRV = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_typeAdapter = null;
        if (m_configBtn != null) {
            m_configBtn.setOnClickListener(null);
            m_configBtn = null;
        }
    }

    @Override
    public void setDataItems(DdAccount[] items, int... args) {
        super.setDataItems(items, args);
        // Keeps the last accounts passed in.
        m_accounts = items;
    }

    @Override
    protected DdActionEvent[] createRootData(DdAccount[] accounts, boolean hideReceiptCheckBox) {
        // The first pass counts the exact array size, and the second pass fills it, so both passes
        // must agree. For example, under ALLPATH, one account with 2 requests and 1 check plus one
        // empty account gives 5 + 2 = 7 items. If the first account also has requests but no
        // direct debit allowed, a select-all row makes 8.
        int fulfilledCount = 0, actionItemCount = 0;
        for (DdAccount account : accounts) {
            if (m_filter.matchesFilter(account)) {
                actionItemCount += 2; // account item and footer
                actionItemCount += m_filter.getPathCount(account);
                actionItemCount += m_filter.getCheckCount(account);
                if (m_filter.hasRequestGroup(account)) {
                    fulfilledCount++;
                }
            }
        }
        // The select-all row appears only when receipt boxes are shown and at least one account
        // has a request group. Its flag is true when exactly one account does.
        boolean showSelectAll = !hideReceiptCheckBox && fulfilledCount > 0;
        DdActionEvent[] result = new DdActionEvent[actionItemCount + (showSelectAll ? 1 : 0)];
        int outIx = 0;
        if (showSelectAll) {
            result[outIx++] = new DdSelectAllItem(fulfilledCount == 1);
        }
        for (DdAccount account : accounts) {
            if (m_filter.matchesFilter(account)) {
                result[outIx++] = account;
                int paths = 0, checks = 0;
                NestedTransaction[] reqs = m_filter.getPaths(account);
                DdCheck[] deposits = m_filter.getChecks(account);

                // Merge requests and checks ordered by timestamp.
                while (paths < reqs.length && checks < deposits.length) {
                    AbstractTransaction next;
                    // When the request compares lower, the check goes out first. On a tie the
                    // request goes first.
                    if (reqs[paths].compareByTimestamp(deposits[checks]) < 0) {
                        next = deposits[checks++];
                    } else {
                        next = reqs[paths++];
                    }
                    result[outIx++] = next;
                }
                // Only one of these tails can still hold items once the merge loop ends.
                if (paths < reqs.length) {
                    System.arraycopy(reqs, paths, result, outIx, reqs.length - paths);
                    outIx += reqs.length - paths;
                }
                if (checks < deposits.length) {
                    System.arraycopy(deposits, checks, result, outIx, deposits.length - checks);
                    outIx += deposits.length - checks;
                }
                // An account with neither requests nor checks ends with an empty item instead of a
                // group footer.
                result[outIx++] = reqs.length > 0 || deposits.length > 0 ? new DdGroupItem() : new DdEmptyItem();
            }
        }
        return result;
    }

    public void setFilteredTypes(int pathTypesMask) {
        // Only stored here; the config button picks it up on the next onStart.
        m_selectedTypes = pathTypesMask;
    }

    @Override
    protected boolean isItemClickable() {
        return true;
    }

    /**
     * Each filter returns arrays whose lengths match its counts, which createRootData relies on to
     * size its array. ALLPATH_FILTER keeps every account and turns null arrays into empty ones.
     * The other two keep only accounts with requests, or only accounts eligible for deposited
     * checks.
     */
    private enum FilterType {
        REQUEST_FILTER {
            @Override boolean matchesFilter(DdAccount account) {
                return account.hasRequests();
            }
            @Override NestedTransaction[] getPaths(DdAccount account) {
                return account.getRequests();
            }
            @Override DdCheck[] getChecks(DdAccount account) {
                return EMPTY_CHECKS;
            }
            @Override int getPathCount(DdAccount account) {
                return account.getRequests().length;
            }
            @Override int getCheckCount(DdAccount account) { return 0; }
            // Counts toward the select-all row when the account has requests but direct debit is
            // not allowed.
            @Override boolean hasRequestGroup(DdAccount account) {
                return account.hasRequests() && !account.isDirectDebitAllowed();
            }
        },
        CHECK_FILTER {
            @Override boolean matchesFilter(DdAccount account) {
                return account.isDepositCheckEligible();
            }
            @Override NestedTransaction[] getPaths(DdAccount account) {
                return EMPTY_PATHS;
            }
            @Override DdCheck[] getChecks(DdAccount account) {
                return account.getChecks();
            }
            @Override int getCheckCount(DdAccount account) {
                return account.getChecks().length;
            }
            @Override int getPathCount(DdAccount account) { return 0; }
            // Check-only lists never count toward the select-all row.
            @Override boolean hasRequestGroup(DdAccount account) { return false; }
        },
        ALLPATH_FILTER {
            @Override boolean matchesFilter(DdAccount account) {
                return true;
            }
            @Override NestedTransaction[] getPaths(DdAccount account) {
                return account.getRequests() != null ? account.getRequests() : EMPTY_PATHS;
            }
            @Override DdCheck[] getChecks(DdAccount account) {
                return account.getChecks() != null ? account.getChecks() : EMPTY_CHECKS;
            }
            @Override int getPathCount(DdAccount account) {
                return account.getRequests() != null ? account.getRequests().length : 0;
            }
            @Override int getCheckCount(DdAccount account) {
                return account.getChecks() != null ? account.getChecks().length : 0;
            }
            @Override boolean hasRequestGroup(DdAccount account) {
                return account.hasRequests() && !account.isDirectDebitAllowed();
            }
        };

        /**
         * Shared empty arrays stand in for missing requests or checks.
         */
        private static final DdCheck[] EMPTY_CHECKS = new DdCheck[0];
        private static final NestedTransaction[] EMPTY_PATHS = new NestedTransaction[0];
        abstract boolean matchesFilter(DdAccount account);
        abstract NestedTransaction[] getPaths(DdAccount account);
        abstract DdCheck[] getChecks(DdAccount account);
        abstract int getPathCount(DdAccount account);
        abstract int getCheckCount(DdAccount account);
        abstract boolean hasRequestGroup(DdAccount account);
    }

    private final SelectionAdapter.SelectionChangeListener m_typeSelectionListener = new TypeSelectionListener();
    private class TypeSelectionListener implements SelectionAdapter.SelectionChangeListener {
        @Override
        public void onSelectionChanged(SelectionAdapter source, int[] added, int[] removed) {
            // Forwards the type adapter's whole selection mask, not just the added and removed
            // rows.
            if (getListener() != null) {
                TransactionTypeAdapter adapter = (TransactionTypeAdapter) source;
                getListener().onTypeSelected(adapter.getSelectionFlags());
            }
        }
    }
}
