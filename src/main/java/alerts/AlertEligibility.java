package alerts;

import contract.ContractInfo;

/**
 * Which contracts an order alert may watch: any single contract (a combination has no one price to
 * watch).
 */
public final class AlertEligibility {
    private AlertEligibility() {
    }

    public static boolean isEligible(ContractInfo contract) {
        return contract != null && contract != ContractInfo.COMBO && contract != ContractInfo.NONE;
    }
}
