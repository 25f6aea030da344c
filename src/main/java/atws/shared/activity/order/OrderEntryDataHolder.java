package atws.shared.activity.order;

import app.control.PriceFormatter;
import app.orders.ContractOrder;
import app.orders.IndexedLabel;
import orders.OrderType;

/**
 * The values entered in an order ticket, as other views (the chart trader) read them.
 */
public interface OrderEntryDataHolder {
    /**
     * The time in force of an order that has none chosen.
     */
    IndexedLabel TIF_NONE = new IndexedLabel(-1, "");

    /**
     * The screen that holds the ticket.
     */
    interface Host {
        ContractOrder getContract();
    }

    /**
     * Told when the chosen time in force conflicts with the order type.
     */
    interface TifAndConflictedOrderTypeHolder {
    }

    Host getDataHolderActivity();

    PriceFormatter getOrderRules();

    OrderType getOrderType();

    char getSideKey();

    /** Limit price. */
    Object getQuantityValue();

    /** Stop price. */
    Object getPriceValue();

    /** Trigger price. */
    Object getTriggerValue();

    /** Price cap. */
    Object getAmountValue();
}
