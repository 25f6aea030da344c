package model;

import java.util.List;

import contract.ContractInfo;
import contract.ContractItem;

/**
 * A company found by a company search: its names, its main symbol and the sec types it has
 * contracts in. Picking it searches again by its name.
 */
public class CompanyItem implements ContractItem {
    private final String m_name;
    private final String m_companyName;
    private final String m_symbol;
    private String m_description;
    private List<ContractInfo> m_contracts;

    /**
     * @param name the name a search for the company's contracts uses
     * @param companyName the name the row shows
     */
    public CompanyItem(String name, String companyName, String symbol) {
        m_name = name;
        m_companyName = companyName;
        m_symbol = symbol;
    }

    public String getName() { return m_name; }

    public String getCompanyName() { return m_companyName; }

    @Override
    public String getSymbol() { return m_symbol; }

    @Override
    public boolean isCompany() { return true; }

    public String getDescription() { return m_description; }

    public void setDescription(String description) { m_description = description; }

    /** The sec types of the company's contracts; null when the reply listed none. */
    public List<ContractInfo> getContracts() { return m_contracts; }

    public void setContracts(List<ContractInfo> contracts) { m_contracts = contracts; }

    @Override
    public String toString() {
        return m_symbol + " " + m_companyName;
    }
}
