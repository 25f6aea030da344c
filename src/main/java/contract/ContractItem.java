package contract;

/**
 * One entry of a contract search result: a contract (Contract) or a company (model.CompanyItem).
 */
public interface ContractItem {
    String getSymbol();

    boolean isCompany();
}
