package app.orders;

/**
 * Receives the order rules of a contract (Control.requestOrderRules), or the failure.
 */
public interface RulesCallback {
    void onRules(ContractOrder rules);

    void onFail(String reason);
}
