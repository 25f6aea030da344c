package atws.activity.portfolio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ui.base.AbstractDataItem;
import atws.shared.activity.account.AccountDataAdapter;
import atws.shared.persistent.PersistentSettings;
import contract.ContractInfo;
import display.ValueDisplayMode;

/**
 * The portfolio's rows (positions and cash, or in FX mode currency positions), filtered by the position filters and the search text, plus what the table needs to know
 * about its viewport, and the chosen account's values of the account data row's fields. Listeners are told when
 * the rows or the values change.
 */
public class PortfolioData {
    private final List<AbstractDataItem> m_allRows = new ArrayList<>();
    private final List<AbstractDataItem> m_rows = new ArrayList<>();
    private final List<Runnable> m_listeners = new CopyOnWriteArrayList<>();
    private List<String> m_accountFields = AccountDataAdapter.getAccountFields();
    private List<String[]> m_accountValues = new ArrayList<>();
    private ValueDisplayMode m_valueDisplayMode = PersistentSettings.instance.isFxPortfolio() ? ValueDisplayMode.FX : ValueDisplayMode.NORMAL;
    private String m_searchText;
    private int m_viewportPosition;
    private int m_visibleRowsCount = 12;
    private boolean m_loading = true;

    public List<AbstractDataItem> getRows() {
        return m_rows;
    }

    public void setRows(List<? extends AbstractDataItem> rows) {
        m_allRows.clear();
        m_allRows.addAll(rows);
        m_loading = false;
        refreshData();
    }

    public boolean isLoading() {
        return m_loading;
    }

    public void addListener(Runnable listener) {
        m_listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        m_listeners.remove(listener);
    }

    /**
     * Rebuilds the shown rows from all rows, the position filters (zero positions, combos, and cash rows but in FX
     * mode, whose rows are all currencies) and the search text.
     */
    public void refreshData() {
        m_rows.clear();
        String search = m_searchText == null ? null : m_searchText.trim().toUpperCase();
        boolean showZero = PersistentSettings.instance.getBoolean("PORTFOLIO_SHOW_ZERO", false);
        boolean showCombos = PersistentSettings.instance.getBoolean("PORTFOLIO_SHOW_COMBOS", true);
        boolean showCash = m_valueDisplayMode == ValueDisplayMode.FX || PersistentSettings.instance.getBoolean("PORTFOLIO_SHOW_CASH", true);
        for (AbstractDataItem row : m_allRows) {
            String name = row.getDisplayName();
            if ((showZero || !row.isClosedRow()) && (showCombos || row.getContract() != ContractInfo.COMBO) && (showCash || row.getContract() != ContractInfo.FOREX)
                    && (search == null || search.isEmpty() || (name != null && name.toUpperCase().startsWith(search)))) {
                m_rows.add(row);
            }
        }
        for (Runnable l : m_listeners) {
            l.run();
        }
    }

    public void applySearchText(String text) {
        m_searchText = text;
        refreshData();
    }

    public List<String> getAccountFields() {
        return m_accountFields;
    }

    /** The account's values of the account fields (a field is its value's name in capitals, "Net Liquidation": NET_LIQUIDATION), in the server's order. */
    public List<String[]> getAccountValues() {
        List<String[]> values = new ArrayList<>();
        for (String[] value : m_accountValues) {
            if (m_accountFields.contains(value[0].toUpperCase().replace(' ', '_'))) {
                values.add(value);
            }
        }
        return values;
    }

    /** The chosen account's values came (name and value each), or none yet for another account. */
    public void setAccountValues(List<String[]> values) {
        m_accountValues = values;
        for (Runnable l : m_listeners) {
            l.run();
        }
    }

    public void updateAccountFields(List<String> fields) {
        m_accountFields = fields == null ? new ArrayList<String>() : fields;
        refreshData();
    }

    /** The rows' mode (FX: the account's currency positions); another mode's rows are gone until they come. */
    public void setValueDisplayMode(ValueDisplayMode mode) {
        if (mode != m_valueDisplayMode) {
            m_allRows.clear();
            m_loading = true;
        }
        m_valueDisplayMode = mode;
        refreshData();
    }

    public ValueDisplayMode getValueDisplayMode() {
        return m_valueDisplayMode;
    }

    public int visibleRowsCount() {
        return m_visibleRowsCount;
    }

    public void setViewportPosition(int firstVisibleRow, boolean force) {
        m_viewportPosition = Math.max(0, firstVisibleRow);
    }

    public void syncViewport(int firstVisibleRow, boolean force) {
        setViewportPosition(firstVisibleRow, force);
    }
}
