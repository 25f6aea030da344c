/*
 * Maps a drop-down row's displayed text to a view type. A row whose text equals one of the special
 * items' text gets that constant's number, and every other row is NORMAL (0). The numbers run from
 * 0 to 6 in declaration order, so each stays below the number of constants.
 */
package atws.shared.activity.order;

import app.orders.OrderTypeItem;
import app.orders.TimeInForceItem;
import app.orders.DecisionMakers.DecisionMaker;
import utils.AppLog;

enum OrderFieldType {
    NORMAL(0, ""),
    IBOT_KEY(1, OrderTypeItem.IBOT_KEY.getText()),
    TIF_ORTH(2, TimeInForceItem.USE_ORTH.getText()),
    EDIT_PRESET(3, OrderTypeItem.EDIT_PRESET.getText()),
    DECISION_MAKER(4, DecisionMaker.VIEW_ALL.getText()),
    MIDPRICE(5, OrderTypeItem.MIDPRICE.getText()),
    TIF_USE_ALGO(6, TimeInForceItem.USE_ALGO.getText());

    private final int value;
    private final String text;

    int getValue() {
        return value;
    }

    String getText() {
        return text;
    }

    OrderFieldType(int value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Scans in declaration order, so the first constant with equal text wins; NORMAL has empty
     * text, so an empty row also maps to NORMAL.
     */
    static OrderFieldType fromText(String text) {
        for (OrderFieldType orderFieldType : OrderFieldType.values()) {
            if (AppLog.areEqual(orderFieldType.getText(), text)) {
                return orderFieldType;
            }
        }
        return NORMAL;
    }
}
