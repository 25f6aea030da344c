package atws.shared.activity.contracts;

import contract.Contract;
import contract.ContractDetail;
import domain.ContractDescriptor;

/**
 * The contracts a contract search offers to choose from.
 */
public final class ContractSearch {
    private ContractSearch() {
    }

    /**
     * One contract to choose (a future's expiry, an option's strike and right): the search result
     * with its variant, described for the list.
     */
    public static class ContractDetails {
        private final Contract m_result;
        private final ContractDetail m_detail;
        private final ContractDescriptor m_contract;

        public ContractDetails(Contract result, ContractDetail detail) {
            m_result = result;
            m_detail = detail;
            m_contract = new ContractDescriptor(result.getSymbol(), result.getDescription(),
                    detail.getSecTypeDescription() + (detail.getExchange() != null ? " " + detail.getExchange() : ""), null);
        }

        public ContractDescriptor getContract() {
            return m_contract;
        }

        public Contract getResult() {
            return m_result;
        }

        public ContractDetail getDetail() {
            return m_detail;
        }

        @Override
        public String toString() {
            return m_result.getSymbol() + " " + m_result.getDescription();
        }
    }
}
