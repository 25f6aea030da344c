package atws.shared.activity.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.control.Control;

import atws.shared.activity.contracts.ContractSearch;
import atws.shared.activity.extras.ActivityExtras;

import callback.ResponseCallback;

import contract.Contract;
import contract.ContractDetail;
import contract.ContractInfo;
import contract.ContractItem;
import contract.SearchRequest;

import messages.FeatureUpdateMessage;

import utils.AppLog;

/**
 * The contract search and choice of a search screen: sends the searches to the server, keeps the
 * chosen contract (or, in quick add mode, the chosen contracts) and hands it to the listener.
 */
public class ContractSelection {

    /**
     * How a chosen derivative is opened: in web enabled mode its own screen (option chain, spread)
     * opens; otherwise the contract select screen. Options are chosen in web enabled mode while the
     * web app combo is on (choose).
     */
    public enum Mode {
        STANDARD, WEB_ENABLED;

        public boolean isWebEnabled() {
            return this == WEB_ENABLED;
        }
    }

    private final ContractSelectionListener m_listener;
    private final List<ActivityExtras> m_quickAdded = new ArrayList<ActivityExtras>();
    private final List<ContractSearch.ContractDetails> m_derivatives = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile Object m_derivativeSearch;
    private Mode m_mode = Mode.STANDARD;
    private Contract m_contract;
    private ContractDetail m_detail;
    private ComboInfo m_comboInfo;
    private boolean m_returnOnExit;
    private boolean m_quickAdd;

    public ContractSelection(ContractSelectionListener listener) {
        m_listener = listener;
    }

    /**
     * Sends the search; the listener gets the results.
     *
     * @return the id of the request
     */
    public String startSearch(final String text, SearchRequest.SearchMode mode, String secTypes, SearchRequest.SearchSource source) {
        return Control.getInstance().sendMessage(new SearchRequest(text, mode, secTypes, source), new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                m_listener.onSearchResults(text, SearchRequest.parseResults(message));
            }

            @Override
            protected void onError(String error) {
                AppLog.warning("Contract search '" + text + "' failed: " + error);
                m_listener.onSearchError(text, error);
            }
        });
    }

    public void setMode(Mode mode) {
        m_mode = mode;
    }

    public Mode getMode() {
        return m_mode;
    }

    public void setReturnOnExit(boolean returnOnExit) {
        m_returnOnExit = returnOnExit;
    }

    public boolean isQuickAdd() {
        return m_quickAdd;
    }

    public Contract getContract() {
        return m_contract;
    }

    public ContractDetail getDetail() {
        return m_detail;
    }

    /** The choice: the chosen contract's "conid@exchange" (cut at the '@', its conid). */
    public String getSymbol() {
        return m_contract != null ? m_contract.getConid() + "@" + m_contract.getExchange() : null;
    }

    /**
     * @return the combo of the chosen contract, or null when it is no combo
     */
    public ComboInfo getComboInfo() {
        return m_comboInfo;
    }

    public ComboSpec getComboSpec() {
        return m_comboInfo != null ? m_comboInfo.m_spec : null;
    }

    public boolean isWebAppCombo() {
        return m_comboInfo != null && !m_comboInfo.isSpread();
    }

    /**
     * A new choice begins: the contracts chosen in quick add mode are forgotten.
     */
    public void prepareSelection() {
        m_quickAdded.clear();
    }

    public void resetSelection() {
        m_contract = null;
        m_detail = null;
        m_comboInfo = null;
    }

    public void reset() {
        resetSelection();
        prepareSelection();
    }

    /**
     * The contract is chosen: with selectOnly it is only kept, else it goes to the listener. A
     * derivative variant of it (its futures, its options) is no contract yet: the contracts of the
     * variant are searched and offered to choose from (the listener opens the choice and reloads it
     * when they came).
     */
    public void selectContract(Contract contract, ContractDetail detail, boolean selectOnly) {
        choose(contract, detail);
        if (isDerivative(contract, detail)) {
            searchDerivatives(contract, detail);
            m_listener.onQuickAddChanged(m_quickAdd);
        } else if (!selectOnly) {
            m_listener.onInstrumentSelected(toExtras(contract, detail));
        }
    }

    private static boolean isDerivative(Contract contract, ContractDetail detail) {
        if (detail == null || detail.getSecType().equals(contract.getSecType())) {
            return false;
        }
        ContractInfo type = ContractInfo.fromKey(detail.getSecType());
        return type == ContractInfo.FUTURE || type == ContractInfo.OPTION || type == ContractInfo.FUTURE_OPTION || type == ContractInfo.WARRANT;
    }

    private void searchDerivatives(final Contract contract, final ContractDetail detail) {
        m_derivatives.clear();
        final Object search = new Object();
        m_derivativeSearch = search;
        Control.getInstance().sendMessage(new SearchRequest(contract.getSymbol() + ":" + contract.getConid(), SearchRequest.SearchMode.NAME, detail.getSecType(),
                SearchRequest.SearchSource.TRADITIONAL), new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                if (search != m_derivativeSearch) {
                    return;
                }
                for (ContractItem item : SearchRequest.parseResults(message)) {
                    if (item instanceof Contract) {
                        for (ContractDetail d : ((Contract) item).getDetails()) {
                            if (d.getSecType().equals(detail.getSecType())) {
                                m_derivatives.add(new ContractSearch.ContractDetails((Contract) item, d));
                            }
                        }
                    }
                }
                m_listener.onReload();
            }

            @Override
            protected void onError(String error) {
                m_listener.onSearchError(contract.getSymbol() + ":" + contract.getConid(), error);
            }
        });
    }

    /** The contracts of the derivative variant chosen, to choose one of. */
    public List<ContractSearch.ContractDetails> getDerivatives() {
        return m_derivatives;
    }

    /**
     * A row of the search is tapped: in quick add mode (isAdd) the contract joins the ones chosen,
     * which all go to the listener when the search returns them to its caller, else the listener
     * offers to add it to a watchlist; out of quick add mode it alone goes to the listener. A
     * derivative variant is chosen from its contracts first (as in selectContract).
     */
    public void select(Contract contract, ContractDetail detail, boolean isAdd) {
        choose(contract, detail);
        if (isDerivative(contract, detail)) {
            m_quickAdd = isAdd;
            searchDerivatives(contract, detail);
            m_listener.onQuickAddChanged(isAdd);
            return;
        }
        final ActivityExtras extras = toExtras(contract, detail);
        if (isAdd && !m_returnOnExit) {
            m_listener.onDialogItems(Collections.singletonList(extras.getSearchItem()));
        } else if (isAdd) {
            m_quickAdded.add(extras);
            m_listener.onInstrumentsSelected(m_quickAdded.toArray(new ActivityExtras[0]));
        } else {
            m_listener.onInstrumentSelected(extras);
        }
    }

    /**
     * With the web app combo on, a contract's options are chosen from their chain (web enabled
     * mode): futures options in the web app combo (a combo of futures, not a spread), the others in
     * the option chain.
     */
    private void choose(Contract contract, ContractDetail detail) {
        m_contract = contract;
        m_detail = detail;
        final String secType = detail != null ? detail.getSecType() : null;
        final boolean options = ContractInfo.OPTION.matches(secType) || ContractInfo.FUTURE_OPTION.matches(secType);
        setMode(options && Control.getInstance().getReadOnlyState().isWebAppComboEnabled() ? Mode.WEB_ENABLED : Mode.STANDARD);
        m_comboInfo = ContractInfo.COMBO.matches(secType) ? new ComboInfo(false, true, Collections.<String>emptyList())
                : m_mode.isWebEnabled() && ContractInfo.FUTURE_OPTION.matches(secType) ? new ComboInfo(true, false, Collections.<String>emptyList()) : null;
    }

    static ActivityExtras toExtras(Contract contract, ContractDetail detail) {
        final String exchange = detail != null && detail.getExchange() != null ? detail.getExchange() : contract.getExchange();
        final String secType = detail != null ? detail.getSecType() : null;
        ActivityExtras extras = new ActivityExtras(contract.getConid() + "@" + exchange, contract.getSymbol(), exchange, null, contract.getCompanyName(),
                contract.getSymbol(), null, detail != null ? detail.getTradingClass() : null, secType, null, contract.getDescription());
        if (extras.getContractInfo2() != null) {
            extras.getContractInfo2().setListing(exchange, contract.getCompanyName(), contract.getVisibleTypes(true).contains(ContractInfo.OPTION.getKey()));
        }
        return extras;
    }

    /**
     * A combo (several legs traded together).
     */
    public static class ComboInfo {
        private final boolean m_futures;
        private final boolean m_spread;
        private final ComboSpec m_spec;

        public ComboInfo(boolean futures, boolean spread, List<String> legs) {
            m_futures = futures;
            m_spread = spread;
            m_spec = new ComboSpec(legs);
        }

        public boolean isFutures() {
            return m_futures;
        }

        public boolean isSpread() {
            return m_spread;
        }
    }

    /**
     * The legs of a combo.
     */
    public static class ComboSpec {
        private final LegList m_legs;

        ComboSpec(List<String> legs) {
            m_legs = new LegList(legs);
        }

        public LegList getLegList() {
            return m_legs;
        }
    }

    public static class LegList {
        private final List<String> m_items;

        LegList(List<String> items) {
            m_items = new ArrayList<String>(items);
        }

        public List<String> getItems() {
            return m_items;
        }
    }
}
