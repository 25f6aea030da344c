package data.filters.base;

import app.ui.trades.ContractKey;

/**
 * The filter an order or trade feed starts with before the user picks one.
 */
public class ContractFilterDefaults {
    /** No contract filter: every row is shown. */
    public static final ContractFilterDefaults DEFAULT = new ContractFilterDefaults(ContractKey.empty());

    private final SearchFilter m_filter;

    public ContractFilterDefaults(SearchFilter filter) {
        m_filter = filter;
    }

    public SearchFilter getFilter() {
        return m_filter;
    }
}
