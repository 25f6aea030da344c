package atws.activity.contractdetails;

import java.util.List;

import atws.shared.activity.liveorders.LiveOrdersSubscription;
import messages.fields.FieldKeys;
import utils.AppLog;

/**
 * The orders attached to an order (its child orders: profit taker, stop loss, ...) as its ticket
 * lists them under the contract's details: the live orders of the account whose parent is the
 * order, with the columns asked for; the section starts expanded unless the screen says otherwise.
 */
public class ContractDetailsController extends LiveOrdersSubscription {
    private final Long m_parentOrderId;
    private final Settings m_settings = new Settings();

    public ContractDetailsController(Long parentOrderId, List<Integer> columnIds) {
        super(null, columnIds, null);
        m_parentOrderId = parentOrderId;
        getRequest().setFilter(block -> m_parentOrderId != null && String.valueOf(m_parentOrderId).equals(FieldKeys.PARENT_ORDER_ID.get(block)));
    }

    public Long getParentOrderId() {
        return m_parentOrderId;
    }

    /** The key of the screen's list of the orders. */
    protected String getPageId() {
        return "cd";
    }

    @Override
    protected String getSubscriptionPrefix() {
        return getPageId();
    }

    @Override
    public void onError(String error) {
        AppLog.error("ContractDetailsController " + m_parentOrderId + ": " + error);
    }

    public Settings getSettings() {
        return m_settings;
    }

    /** How the section shows. */
    public static class Settings {
        private boolean m_expanded = true;

        public boolean isExpanded() {
            return m_expanded;
        }

        public void setExpanded(boolean expanded) {
            m_expanded = expanded;
        }
    }
}
