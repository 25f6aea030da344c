/*
 * Shows the selected account's currency balances as a selectable list, with optional manual
 * order-time and cancel-time rows, and opens a bottom sheet to close the chosen currencies. Data
 * and selection live in a CloseCurrenciesController (m_subscription). It must already be set by
 * getSubscription or setSubscription when the view is created, because onCreateViewGuarded reads
 * it right away. The callback exposed by dataCallback posts its updates to the UI thread. There it
 * refills the adapter, resyncs the continue button and the host's select-all button, and switches
 * between the list and an empty or loading message. Each selection change in the adapter is
 * written back to the controller, and the bottom sheet reads the controller when continue is
 * pressed.
 */
package atws.activity.converter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import account.Account;

import app.control.Control;

import utils.AppLog;

import atws.activity.base.BaseFragment;
import atws.activity.fxconversion.CloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.closeallpositions.CloseAllPositionsTimeControl;
import atws.shared.activity.order.OrderCapabilities;
import atws.shared.activity.order.OrderRow;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.SelectionAdapter;
import atws.shared.ui.table.TableItemDecoration;
import atws.shared.util.ViewUtils;
import currency.CurrencyEntry;

import java.util.List;

public class CloseCurrenciesFragment extends BaseFragment implements OrderCapabilities {

    private CloseAllPositionsTimeControl m_orderTimeControl;
    private CloseAllPositionsTimeControl m_orderCancelTimeControl;
    private CloseCurrenciesController m_subscription;
    private RecyclerView m_recyclerView;
    private CloseCurrenciesAdapter m_adapter;
    private Button m_continueButton;
    private TextView m_emptyView;
    private View m_manualOrderTimeView;
    private View m_manualOrderCancelTimeView;
    private View m_bottomPanelShadow;
    /**
     * Three states: null while nothing is known, false while loading, true once loading has
     * finished. It survives recreation through the saved-state bundle.
     */
    private Boolean m_dataArrived = null;

    private CloseCurrenciesController.DataCallback m_callback = new CloseCurrenciesController.DataCallback() {
        @Override
        public void onDataLoaded() {
            // Each callback posts its view work to the UI thread and skips it when the fragment
            // has no activity.
            final CloseCurrenciesActivity activity = activity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The selection is reapplied only after the list is replaced, and continue
                        // is enabled only for a non-null, non-empty selection; for example, one
                        // checked currency enables it and none disables it.
                        m_adapter.setCurrencies(m_subscription.getCurrencyList());
                        activity.refreshSelectAllBtnVisibility(!m_subscription.isEmptyOrUnsupported());
                        m_adapter.setSelectedItems(m_subscription.getSelectedCurrencies());
                        List<CurrencyEntry> currencies = m_adapter.getSelectedCurrencies();
                        m_continueButton.setEnabled(currencies != null && !currencies.isEmpty());
                        activity.refreshSelectAllBtn(m_adapter.hasAllSelectedItems());
                    }
                });
            }
        }

        @Override
        public void onAccountSelected(Account account) {
            // Both time controls are created in onCreateViewGuarded, so an account change that
            // arrives earlier is dropped.
            if (m_orderTimeControl != null && m_orderCancelTimeControl != null) {
                m_orderTimeControl.onAccountSelected(account);
                m_orderCancelTimeControl.onAccountSelected(account);
            }
        }

        @Override
        public void setLoading(final boolean isLoading) {
            final CloseCurrenciesActivity activity = activity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Inverts the flag: isLoading true stores false, so an empty list shows
                        // the loading text; isLoading false stores true, so an empty list shows
                        // the no-non-base-currencies message.
                        m_dataArrived = !isLoading;
                        refreshViewsVisibility();
                    }
                });
            }
        }
    };

    @Override
    public boolean isManualOrderTimeSupported() {
        // Checks the account currently selected in Control, not one passed in;
        // refreshViewsVisibility uses this to decide whether both time rows and the shadow are
        // shown.
        return Account.requiresManualTime(Control.getInstance().getSelectedAccount());
    }

    private CloseCurrenciesActivity activity() {
        return (CloseCurrenciesActivity) getActivity();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.close_currencies, container, false);

        // Restored before refreshViewsVisibility runs below, so a recreated fragment shows the
        // right empty-list text instead of a blank one.
        if (savedInstanceState != null && savedInstanceState.containsKey("atws.close.currencies.data.arrived")) {
            m_dataArrived = savedInstanceState.getBoolean("atws.close.currencies.data.arrived");
        }

        initAccountChooser(view, false);

        m_recyclerView = view.findViewById(R.id.recycler);
        m_continueButton = view.findViewById(R.id.converter_btn);
        m_bottomPanelShadow = view.findViewById(R.id.bottom_panel_shadow);

        ConverterFragment.setCommissionCostsText((TextView) view.findViewById(R.id.commission_costs), m_bottomPanelShadow,
                ViewUtils.resolveColor(view, R.attr.colorAccent), ResourceStrings.getString(R.string.CREATE_ORDERS_TO_ESTIMATE));

        // Both time rows must be set up before refreshViewsVisibility, which returns early while
        // their views are still null.
        setupManualOrderTimeRow(view, savedInstanceState);
        setupManualOrderCancelTimeRow(view, savedInstanceState);

        m_emptyView = view.findViewById(R.id.empty_text);

        m_adapter = new CloseCurrenciesAdapter(activity());

        m_recyclerView.setAdapter(m_adapter);
        m_recyclerView.addItemDecoration(new TableItemDecoration(getContext()));

        m_continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCloseCurrencyBottomSheet();
            }
        });

        // Requires m_subscription to be set already, either by getSubscription or by
        // setSubscription from the host activity's onAttachFragment.
        m_adapter.setCurrencies(m_subscription.getCurrencyList());
        activity().refreshSelectAllBtnVisibility(!m_subscription.isEmptyOrUnsupported());

        refreshViewsVisibility();

        m_adapter.setSelectionListener(new SelectionAdapter.SelectionChangeListener() {
            @Override
            public void onSelectionChanged(SelectionAdapter adapter, int[] selection, int[] deselection) {
                CloseCurrenciesActivity activity = activity();
                // Ignores selection changes that arrive after the fragment has been detached from
                // its activity.
                if (!isAdded() || activity == null) {
                    return;
                }

                List<CurrencyEntry> currencies = m_adapter.getSelectedCurrencies();
                m_continueButton.setEnabled(currencies != null && !currencies.isEmpty());
                // The controller's selection is what openCloseCurrencyBottomSheet reads and what
                // the data callback reapplies after a reload, so it must be kept in step with the
                // adapter.
                m_subscription.setSelectedCurrencies(currencies);
                activity.refreshSelectAllBtn(m_adapter.hasAllSelectedItems());
            }
        });

        // Restores the selection stored in the controller, then enables continue from it the same
        // way the listener does.
        m_adapter.setSelectedItems(m_subscription.getSelectedCurrencies());
        List<CurrencyEntry> currencies = m_adapter.getSelectedCurrencies();
        m_continueButton.setEnabled(currencies != null && !currencies.isEmpty());
        return view;
    }

    private void setupManualOrderTimeRow(View view, Bundle savedInstanceState) {
        m_manualOrderTimeView = view.findViewById(R.id.cap_order_time);
        TextView orderTimeRowLabel = (TextView) m_manualOrderTimeView.findViewById(R.id.cap_row_label);
        orderTimeRowLabel.setText(R.string.MANUAL_ORDER_TIME);
        String savedOrderTime = savedInstanceState != null ? savedInstanceState.getString("atws.close.currencies.order.time.extra") : null;
        m_orderTimeControl = new CloseAllPositionsTimeControl(this, activity(), m_manualOrderTimeView, OrderRow.ValueListener.NO_OP);
        // A non-empty saved string restores the earlier time; otherwise the control starts from
        // the currently selected account.
        if (AppLog.isNotEmpty(savedOrderTime)) {
            m_orderTimeControl.restoreTime(savedOrderTime);
        } else {
            m_orderTimeControl.setAccount(Control.getInstance().getSelectedAccount());
        }
    }

    private void setupManualOrderCancelTimeRow(View view, Bundle savedInstanceState) {
        m_manualOrderCancelTimeView = view.findViewById(R.id.cap_order_cancel_time);
        TextView orderTimeCancelRowLabel = (TextView) m_manualOrderCancelTimeView.findViewById(R.id.cap_row_label);
        orderTimeCancelRowLabel.setText(R.string.MANUAL_CANCEL_TIME);
        // Shows the info button of the cancel-time row, which opens a hint dialog about the cancel
        // time.
        View order_cancel_info_button = m_manualOrderCancelTimeView.findViewById(R.id.cap_item_info);
        order_cancel_info_button.setVisibility(View.VISIBLE);
        order_cancel_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.createInfoDialog(activity(), R.string.CAP_ORDER_CANCEL_TIME_HINT, null).show();
            }
        });
        String savedOrderTime = savedInstanceState != null ? savedInstanceState.getString("atws.close.currencies.order.cancel.time.extra") : null;
        m_orderCancelTimeControl = new CloseAllPositionsTimeControl(this, activity(), m_manualOrderCancelTimeView, OrderRow.ValueListener.NO_OP);
        // Same restore rule as the order-time row, using the cancel-time key.
        if (AppLog.isNotEmpty(savedOrderTime)) {
            m_orderCancelTimeControl.restoreTime(savedOrderTime);
        } else {
            m_orderCancelTimeControl.setAccount(Control.getInstance().getSelectedAccount());
        }
    }

    @Override
    public CloseCurrenciesController getSubscription() {
        // Lazy lookup under SubscriptionKeys.CONVERTER, creating a new controller only when none
        // is found, so this always returns non-null.
        if (m_subscription == null) {
            m_subscription = (CloseCurrenciesController) locateSubscription(SubscriptionKeys.CONVERTER);
        }

        if (m_subscription == null) {
            m_subscription = new CloseCurrenciesController(SubscriptionKeys.CONVERTER);
        }
        return m_subscription;
    }

    /**
     * Delegates to the adapter's saveSelection; the host activity treats the result as whether
     * every row is now selected.
     */
    public boolean selectAll() {
        return m_adapter.saveSelection();
    }

    private void openCloseCurrencyBottomSheet() {
        // Builds a comma-terminated list from the controller's selection. For example, USD then
        // EUR gives "USD,EUR,", and an empty selection gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (CurrencyEntry currency : m_subscription.getSelectedCurrencies()) {
            sb.append(currency.getCurrency()).append(",");
        }

        // The order origin comes from the arguments the host activity copied from its intent, and
        // both times come from the two time controls.
        CloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity(), getChildFragmentManager(),
                sb.toString(), getArguments().getString("atws.act.contractdetails.orderOrigin"),
                m_orderTimeControl.getTime(), m_orderCancelTimeControl.getTime());
    }

    public CloseCurrenciesController.DataCallback dataCallback() {
        return m_callback;
    }

    public void refreshViewsVisibility() {
        // Returns early until onCreateViewGuarded has created all four views, so callbacks
        // arriving before then change nothing.
        if (m_emptyView == null || m_recyclerView == null || m_manualOrderTimeView == null || m_manualOrderCancelTimeView == null) {
            return;
        }

        if (hasNonBaseCurrencies(m_subscription.getCurrencyList())) {
            m_emptyView.setVisibility(View.GONE);
            m_recyclerView.setVisibility(View.VISIBLE);
            // The list is shown only when at least one usable non-base currency exists; the time
            // rows and the bottom shadow additionally depend on the account needing a manual time.
            ViewUtils.setVisible(m_manualOrderTimeView, isManualOrderTimeSupported());
            ViewUtils.setVisible(m_manualOrderCancelTimeView, isManualOrderTimeSupported());
            if (isManualOrderTimeSupported()) {
                m_bottomPanelShadow.setVisibility(View.VISIBLE);
            }
            return;
        }

        m_emptyView.setVisibility(View.VISIBLE);
        m_recyclerView.setVisibility(View.GONE);
        // null gives an empty text, true gives the no-non-base-currencies message, and false gives
        // the loading message.
        m_emptyView.setText(m_dataArrived == null ? "" : ResourceStrings.getString(m_dataArrived ? R.string.NO_NON_BASE_CURRENCIES : R.string.LOADING));
        m_manualOrderTimeView.setVisibility(View.GONE);
        m_manualOrderCancelTimeView.setVisibility(View.GONE);
    }

    private boolean hasNonBaseCurrencies(List<CurrencyEntry> currencies) {
        // Counts only entries that are neither unsupported nor the base currency; for example, a
        // list holding just the base currency and one unsupported currency returns false.
        for (CurrencyEntry currency : currencies) {
            if (!currency.isUnsupported() && !currency.isBaseCurrency())
                return true;
        }
        return false;
    }

    @Override
    public boolean isNewOrder() {
        return true;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle out) {
        // Times are saved only when both controls exist, matching the restore in the two setup
        // methods; m_dataArrived is omitted while null, so after a restore it stays null.
        if (m_orderTimeControl != null && m_orderCancelTimeControl != null) {
            out.putString("atws.close.currencies.order.time.extra", m_orderTimeControl.getSavedState());
            out.putString("atws.close.currencies.order.cancel.time.extra", m_orderCancelTimeControl.getSavedState());
        }
        if (m_dataArrived != null) {
            out.putBoolean("atws.close.currencies.data.arrived", m_dataArrived);
        }
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 174;
    }

    @Override
    protected String privacyModeWarningText() {
        // Fills the general privacy-mode warning with the close-currency-balance label.
        return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING,
                new Object[]{ResourceStrings.getString(R.string.CLOSE_CURRENCY_BALANCE)});
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each of these is null if the view was never created, hence the separate checks before
        // releasing listeners and time controls.
        if (m_adapter != null) {
            m_adapter.unregisterListener();
        }

        if (m_orderTimeControl != null) {
            m_orderTimeControl.release();
        }

        if (m_orderCancelTimeControl != null) {
            m_orderCancelTimeControl.release();
        }
    }

    /**
     * Called when a fragment is attached as a child of this fragment.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // When the close-currency bottom sheet attaches, it is given this fragment's controller as
        // its delegate.
        if (childFragment instanceof CloseCurrencyBottomSheetFragment) {
            BaseSubscription subscription = getSubscription();
            if (subscription == null) {
                subscription = locateSubscription();
            }
            if (subscription != null) {
                ((CloseCurrencyBottomSheetFragment) childFragment).attachAsDelegateToParent(subscription);
            }
        }
    }

    /**
     * Called by the host activity to inject a controller kept from an earlier fragment;
     * getSubscription then returns it instead of looking one up.
     */
    public void setSubscription(CloseCurrenciesController controller) {
        m_subscription = controller;
    }
}
