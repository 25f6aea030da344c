package atws.activity.calendar;

import android.view.ViewGroup;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.ContractDetailsPanel;
import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The calendar section of contract details: the contract's events, shown by the calendar web app
 * of the exchange the contract trades on once activated.
 */
public class CalendarSection extends ContractDetailsPanel {
    private String m_exchange;

    public CalendarSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.CALENDAR.id(), container, host, contractInfo, R.layout.fund_description, PersistentAccess.CALENDAR.expandedState());
    }

    public void setExchange(String exchange) {
        m_exchange = exchange;
    }

    public String exchange() {
        return m_exchange;
    }
}
