/*
 * Section panel for a derivative's underlying, built from the UNDERLYING persistent id and config,
 * which also keeps the exchange string its creator passes in so callers can read it back.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The underlying of a derivative: its description and where it trades.
 */
public class UnderlyingSection extends ContractDetailsPanel {
    private final String m_exchange;

    public UnderlyingSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, String exchange) {
        super(PersistentAccess.UNDERLYING, container, host, contractInfo, ContractDetailsConfig.UNDERLYING);
        m_exchange = exchange;
    }

    public String exchange() {
        return m_exchange;
    }
}
