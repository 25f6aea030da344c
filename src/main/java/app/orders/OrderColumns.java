/*
 * Keeps the ordered registry of all known order status columns and uses it to turn a raw feature
 * update into an OrderStatusMessage. Each public constant builds an OrderColumn whose constructor
 * calls register, so loading this class fills the list. populate parses the message body once,
 * then walks the list in registration order and copies each column's single text value into the
 * status. Tags that no column claims are ignored. A column whose tag is missing or repeated in the
 * message is left out of the status.
 */
package app.orders;

import java.util.Hashtable;

import messages.FeatureUpdateMessage;
import messages.MessageParser;
import messages.fields.FieldKeys;
import utils.ObjectList;

public class OrderColumns {
    /**
     * Shared registry that register appends to and populate reads; it has no de-duplication, so
     * registering one column twice would add its value twice. It must be declared before the
     * constants below: static fields initialize top to bottom, and each constant's constructor
     * calls register, which would otherwise find this list still null.
     */
    private final static ObjectList columns = new ObjectList();

    public final static OrderColumn orderId = new OrderColumn("order id", FieldKeys.ORDER_ID);
    public final static OrderColumn conId = new OrderColumn("conidex", FieldKeys.CONIDEX);
    public final static OrderColumn symbol = new OrderColumn("symbol", FieldKeys.SYMBOL);
    public final static OrderColumn side = new OrderColumn("side", FieldKeys.SIDE);
    public final static OrderColumn description1 = new OrderColumn("description1", FieldKeys.DESCRIPTION1);
    public final static OrderColumn description2 = new OrderColumn("description2", FieldKeys.DESCRIPTION2);
    public final static OrderColumn listingExchange = new OrderColumn("listingExchange", FieldKeys.LISTING_EXCHANGE);
    public final static OrderColumn optionAccount = new OrderColumn("option_acct", FieldKeys.OPTION_ACCT);
    public final static OrderColumn company = new OrderColumn("company", FieldKeys.COMPANY);
    public final static OrderColumn size = new OrderColumn("size", FieldKeys.SIZE);
    public final static OrderColumn cashQuantity = new OrderColumn("cash quantity", FieldKeys.CASH_QUANTITY);
    public final static OrderColumn totalSize = new OrderColumn("total size", FieldKeys.TOTAL_SIZE);
    public final static OrderColumn totalCashSize = new OrderColumn("total cash size", FieldKeys.TOTAL_CASH_SIZE);
    public final static OrderColumn display = new OrderColumn("display", FieldKeys.DISPLAY);
    public final static OrderColumn account = new OrderColumn("account", FieldKeys.ACCOUNT);
    public final static OrderColumn type = new OrderColumn("type", FieldKeys.ORDER_TYPE);
    public final static OrderColumn limit = new OrderColumn("limit", FieldKeys.LIMIT_PRICE);
    public final static OrderColumn stop = new OrderColumn("stop", FieldKeys.STOP_PRICE);
    public final static OrderColumn offsetAmount = new OrderColumn("offset amt", FieldKeys.OFFSET_AMOUNT);
    public final static OrderColumn offsetPercent = new OrderColumn("offset pct", FieldKeys.OFFSET_PERCENT);
    public final static OrderColumn trailingAmount = new OrderColumn("trailing amt", FieldKeys.TRAILING_AMOUNT);
    public final static OrderColumn trailingAmountUnit = new OrderColumn("trailing amt unit", FieldKeys.TRAILING_AMOUNT_UNIT);
    public final static OrderColumn cumFill = new OrderColumn("cum fill", FieldKeys.CUM_FILL);
    public final static OrderColumn sizeAndFills = new OrderColumn("size and fills", FieldKeys.SIZE_AND_FILLS);
    public final static OrderColumn ordStatus = new OrderColumn("ord status", FieldKeys.ORDER_STATUS);
    public final static OrderColumn ordStatusDescription = new OrderColumn("ord status description", FieldKeys.ORDER_STATUS_DESCRIPTION);
    public final static OrderColumn tif = new OrderColumn("tif", FieldKeys.TIF);
    public final static OrderColumn startTime = new OrderColumn("start time", FieldKeys.START_TIME);
    public final static OrderColumn endTime = new OrderColumn("end time", FieldKeys.END_TIME);
    public final static OrderColumn fgColor = new OrderColumn("fg color", FieldKeys.FG_COLOR);
    public final static OrderColumn bgColor = new OrderColumn("bg color", FieldKeys.BG_COLOR);
    public final static OrderColumn notEditable = new OrderColumn("not editable", FieldKeys.NOT_EDITABLE);
    public final static OrderColumn cannotCancel = new OrderColumn("cannot cancel", FieldKeys.CANNOT_CANCEL);
    public final static OrderColumn outsideRth = new OrderColumn("outside rth", FieldKeys.OUTSIDE_RTH);
    public final static OrderColumn securityType = new OrderColumn("security type", FieldKeys.SECURITY_TYPE);
    public final static OrderColumn availChartPeriods = new OrderColumn("avail chart periods", FieldKeys.AVAIL_CHART_PERIODS);
    public final static OrderColumn orderActive = new OrderColumn("order active", FieldKeys.ORDER_ACTIVE);
    public final static OrderColumn parentOrderId = new OrderColumn("parent_order_id", FieldKeys.PARENT_ORDER_ID);
    public final static OrderColumn lmtPriceOffset = new OrderColumn("lmt price offset", FieldKeys.LMT_PRICE_OFFSET);
    public final static OrderColumn workingIndicator = new OrderColumn("working indicator", FieldKeys.WORKING_INDICATOR);
    /**
     * The display name comes from the key itself rather than a literal.
     */
    public final static OrderColumn orderKey = new OrderColumn(FieldKeys.ORDER_KEY.getName(), FieldKeys.ORDER_KEY);
    public final static OrderColumn allocationMethod = new OrderColumn("allocation method", FieldKeys.ALLOCATION_METHOD);
    public final static OrderColumn allocationPercentage = new OrderColumn("allocation percentage", FieldKeys.ALLOCATION_PERCENTAGE);
    public final static OrderColumn orderSubtype = new OrderColumn("order subtype", FieldKeys.ORDER_SUBTYPE);
    public final static OrderColumn algoAttributes = new OrderColumn("algo attributes", FieldKeys.ALGO_ATTRIBUTES);
    public final static OrderColumn editableFields = new OrderColumn("editable fields", FieldKeys.EDITABLE_FIELDS);
    public final static OrderColumn usePriceManagementAlgo = new OrderColumn("use price management algo", FieldKeys.USE_PRICE_MANAGEMENT_ALGO);
    public final static OrderColumn manualOrderTime = new OrderColumn("manual_order_time", FieldKeys.MANUAL_ORDER_TIME);
    public final static OrderColumn orderDescription = new OrderColumn("order_description", FieldKeys.ORDER_DESCRIPTION);
    public final static OrderColumn orderDescriptionWithContract = new OrderColumn("order_description_with_contract", FieldKeys.ORDER_DESCRIPTION_WITH_CONTRACT);
    public final static OrderColumn orderCurrency = new OrderColumn("order_currency", FieldKeys.ORDER_CURRENCY);
    public final static OrderColumn decisionMaker = new OrderColumn("decision_maker", FieldKeys.DECISION_MAKER);
    public final static OrderColumn hasManualOrderTimeUi = new OrderColumn("has_manual_order_time_ui", FieldKeys.HAS_MANUAL_ORDER_TIME_UI);
    public final static OrderColumn muniComplianceStr = new OrderColumn("muni_compliance_str", FieldKeys.MUNI_COMPLIANCE_STR);
    public final static OrderColumn orderOrigin = new OrderColumn("order_origin", FieldKeys.ORDER_ORIGIN);
    public final static OrderColumn childrenOrderIds = new OrderColumn("children_order_ids", FieldKeys.CHILDREN_ORDER_IDS);

    /**
     * Copies each registered column that occurs exactly once in the message into the order status.
     */
    public static void populate(FeatureUpdateMessage msg, OrderStatusMessage order) {
        // The parsed table maps an Integer tag to an ObjectList of the string values seen for that
        // tag, as the casts below rely on.
        Hashtable orderValues = MessageParser.parse(msg.getBody());

        // Parse each field that we know about but don't fail when we encounter fields we don't know.
        for (int x = 0, ct = columns.size(); x < ct; x++) {
            // The list is untyped, so each entry is cast back to OrderColumn.
            OrderColumn property = (OrderColumn) columns.get(x);
            ObjectList values;
            // The lookup key must be an Integer built from the int tag, because the table is keyed
            // by boxed integers.
            if ((values = (ObjectList) orderValues.get(new Integer(property.getTag()))) == null) {
                continue;
            }

            // Only a tag that occurs exactly once is used; for example, a tag sent twice gives a
            // list of size 2 and the column is skipped entirely rather than picking either value.
            if (values.size() != 1) {
                continue;
            }

            String value = (String) values.get(0);
            // Every value is added as text through the column's key, whatever type the key's
            // getter later returns.
            order.add(property.createValue(value));
        }
    }

    /**
     * Called only from the OrderColumn constructor; columns are appended in creation order.
     */
    public static void register(OrderColumn property) {
        columns.add(property);
    }
}
