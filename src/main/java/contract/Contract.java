package contract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import utils.ContractPredicate;

/**
 * A contract found by a contract search: the underlying (conid, symbol, exchange, company) with the
 * sec type variants (ContractDetail) it is offered in.
 */
public class Contract implements ContractItem {
    private final int m_conid;
    private final String m_symbol;
    private final String m_exchange;
    private final String m_secType;
    private String m_companyName;
    private String m_description;
    private final List<ContractDetail> m_details = new ArrayList<>();
    private List<String> m_filterTypes;
    private String m_permissionTag;
    private String m_permissionAccount;

    public Contract(int conid, String symbol, String exchange, String secType) {
        m_conid = conid;
        m_symbol = symbol;
        m_exchange = exchange;
        m_secType = secType;
    }

    public int getConid() { return m_conid; }

    @Override
    public String getSymbol() { return m_symbol; }

    @Override
    public boolean isCompany() { return false; }

    public String getExchange() { return m_exchange; }

    public String getSecType() { return m_secType; }

    public String getCompanyName() { return m_companyName; }

    public void setCompanyName(String companyName) { m_companyName = companyName; }

    public String getDescription() { return m_description; }

    public void setDescription(String description) { m_description = description; }

    /** The variants, in reply order; the list is the contract's own (search filters edit it in place). */
    public List<ContractDetail> getDetails() { return m_details; }

    public void addDetail(ContractDetail detail) { m_details.add(detail); }

    public boolean isStock() { return ContractInfo.STOCK.matches(m_secType); }

    public boolean isFuture() { return ContractInfo.FUTURE.matches(m_secType); }

    public boolean isOption() { return ContractInfo.OPTION.matches(m_secType); }

    /** Restricted when every variant is (a contract without variants is not). */
    public boolean isRestricted() {
        for (ContractDetail detail : m_details) {
            if (!detail.isRestricted()) {
                return false;
            }
        }
        return !m_details.isEmpty();
    }

    /** True when at least one variant is restricted. */
    public boolean hasRestrictions() {
        for (ContractDetail detail : m_details) {
            if (detail.isRestricted()) {
                return true;
            }
        }
        return false;
    }

    /** Keys of the variants shown: all of them, or only the unrestricted ones. */
    public List<String> getVisibleTypes(boolean showAll) {
        List<String> types = new ArrayList<>();
        for (ContractDetail detail : m_details) {
            if ((showAll || !detail.isRestricted()) && !types.contains(detail.getSecType())) {
                types.add(detail.getSecType());
            }
        }
        return types;
    }

    /** All variants, or (not fully expanded) only the unrestricted ones. */
    public List<ContractDetail> getDerivatives(boolean expandFully) {
        return expandFully ? new ArrayList<>(m_details) : filterDetails(getVisibleTypes(false), m_details);
    }

    /** The sec types the search asked for; null when it asked for any. */
    public List<String> getFilterTypes() { return m_filterTypes; }

    public void setFilterTypes(List<String> filterTypes) { m_filterTypes = filterTypes; }

    /** The permission a restricted contract needs (opens the trading permission settings); null without one. */
    public String getPermissionTag() { return m_permissionTag; }

    public String getPermissionAccount() { return m_permissionAccount; }

    public boolean hasPermissionRequest() { return m_permissionTag != null && !m_permissionTag.isEmpty(); }

    /** The details whose sec type is one of types, in order. */
    public static List<ContractDetail> filterDetails(Collection<String> types, List<ContractDetail> details) {
        List<ContractDetail> result = new ArrayList<>();
        for (ContractDetail detail : details) {
            if (types.contains(detail.getSecType())) {
                result.add(detail);
            }
        }
        return result;
    }

    /** Like filterDetails, but no types (null or empty) keeps every derivative. */
    public static List<ContractDetail> filterDerivatives(List<ContractDetail> source, Collection<String> types) {
        return types == null || types.isEmpty() ? source : filterDetails(types, source);
    }

    @Override
    public String toString() {
        return m_symbol + ":" + m_conid + m_details;
    }

    /**
     * Accepts the details of one sec type kind.
     */
    public static class SecTypeFilter implements ContractPredicate<ContractDetail> {
        private final SecTypeConstants m_kind;

        public SecTypeFilter(SecTypeConstants kind) {
            m_kind = kind;
        }

        @Override
        public boolean accept(ContractDetail detail) {
            return detail != null && m_kind.toString().equals(detail.getSecType());
        }
    }
}
