/*
 * Holds one order's latest status message and reads each order property from it through FieldKeys
 * accessors, so most getters reflect whatever the last stored status carried. subscribe stores the
 * listener and asks Control for status updates. Its callback fills a partial update's missing
 * fields from the previous status, re-parses the algo attributes into extraFields, stores the
 * result and notifies the listener. unsubscribe clears the listener first, then sends a request
 * with no order id, whose callback only logs. requestId tracks the outstanding request: each new
 * request first hands the old id to Control.sendRawMessage, and each callback clears it once its
 * request ends.
 */
package app.orders;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import atws.shared.activity.order.IOrderData;
import app.control.Control;
import messages.fields.FieldKeys;
import messages.Field;
import utils.AppLog;
import utils.CryptoUtils;

public class OrderData implements IOrderData, atws.shared.activity.order.OrderData {
    /**
     * Set by subscribe and cleared by unsubscribe; callbacks read it at call time, so a cleared
     * listener silences late replies.
     */
    private OrderStatusListener listener;
    /**
     * Null until the first status is accepted; hasData reports this, and the getters read from it
     * either way.
     */
    private OrderStatusMessage status;
    private Long orderId;
    private String label;
    /**
     * Key to value pairs from the algo attributes, kept in arrival order; updated only when a
     * status carries attributes.
     */
    private Map<String, String> extraFields;
    /**
     * Id returned by Control for the request in flight, or null once its callback has run.
     */
    private String requestId;

    @Override
    public Long getOrderId() {
        return orderId;
    }

    public String getReference() {
        return FieldKeys.REFERENCE.get(status);
    }

    public String getParentOrderId() {
        return FieldKeys.PARENT_ORDER_ID.get(status);
    }

    public String getConid() {
        return FieldKeys.CONIDEX.get(status);
    }

    public String getSymbol2() {
        return FieldKeys.SYMBOL.get(status);
    }

    @Override
    public Character getSide() {
        return FieldKeys.SIDE.get(status);
    }

    public Character getOptionAccount() {
        return FieldKeys.OPTION_ACCT.get(status);
    }

    public Number getSize() {
        // A set cash quantity decides which field is the size: for example, with CASH_QUANTITY
        // present the cash amount is returned even if SIZE is also set.
        return (isCashQuantity() ? FieldKeys.CASH_QUANTITY : FieldKeys.SIZE).get(status);
    }

    @Override
    public boolean isCashQuantity() {
        return FieldKeys.CASH_QUANTITY.get(status) != null;
    }

    public Number getTotalSize() {
        return FieldKeys.TOTAL_SIZE.get(status);
    }

    public Number getTotalCashSize() {
        return FieldKeys.TOTAL_CASH_SIZE.get(status);
    }

    public Number getEffectiveTotal() {
        // Follows the same switch as getSize, choosing the total cash size for cash quantity
        // orders and the total size otherwise.
        return (isCashQuantity() ? FieldKeys.TOTAL_CASH_SIZE : FieldKeys.TOTAL_SIZE).get(status);
    }

    public Double getDisplay() {
        // The display field is read as text and converted through AppLog.parseDouble.
        String res = FieldKeys.DISPLAY.getText(status);
        return AppLog.parseDouble(res);
    }

    @Override
    public String getAccount() {
        return FieldKeys.ACCOUNT.get(status);
    }

    @Override
    public String getOrderType() {
        return FieldKeys.ORDER_TYPE.get(status);
    }

    public String getOrderSubtype() {
        return FieldKeys.ORDER_SUBTYPE.get(status);
    }

    public String getLimitPrice() {
        return FieldKeys.LIMIT_PRICE.get(status);
    }

    public String getLimitPriceString() {
        return FieldKeys.LIMIT_PRICE.get(status);
    }

    public String getStopPrice() {
        return FieldKeys.STOP_PRICE.get(status);
    }

    public Double getOffsetAmount() {
        return FieldKeys.OFFSET_AMOUNT.get(status);
    }

    public Double getOffsetPercent() {
        return FieldKeys.OFFSET_PERCENT.get(status);
    }

    public Double getTrailingAmount() {
        return FieldKeys.TRAILING_AMOUNT.get(status);
    }

    public String getTrailingAmountUnit() {
        return FieldKeys.TRAILING_AMOUNT_UNIT.get(status);
    }

    public Number getCumFill() {
        return FieldKeys.CUM_FILL.get(status);
    }

    public String getSizeAndFills() {
        return FieldKeys.SIZE_AND_FILLS.get(status);
    }

    public String getOrderStatus() {
        return FieldKeys.ORDER_STATUS.get(status);
    }

    public String getOrderStatusDescription() {
        return FieldKeys.ORDER_STATUS_DESCRIPTION.get(status);
    }

    @Override
    public String getTif() {
        return FieldKeys.TIF.get(status);
    }

    public String getStartTime() {
        return FieldKeys.START_TIME.get(status);
    }

    public String getEndTime() {
        return FieldKeys.END_TIME.get(status);
    }

    public String getFgColor() {
        return FieldKeys.FG_COLOR.get(status);
    }

    public String getBgColor() {
        return FieldKeys.BG_COLOR.get(status);
    }

    /**
     * Returns a Boolean as it can be null.
     */
    public Boolean isNotEditable() {
        return FieldKeys.NOT_EDITABLE.get(status);
    }

    /**
     * Returns a Boolean as it can be null.
     */
    public Boolean isCannotCancel() {
        return FieldKeys.CANNOT_CANCEL.get(status);
    }

    /**
     * Returns a Boolean as it can be null.
     */
    public Boolean isOutsideRth() {
        return FieldKeys.OUTSIDE_RTH.get(status);
    }

    /**
     * Returns a Boolean as it can be null.
     */
    public Boolean isUsePriceManagementAlgo() {
        return FieldKeys.USE_PRICE_MANAGEMENT_ALGO.get(status);
    }

    @Override
    public String getSecurityType() {
        return FieldKeys.SECURITY_TYPE.get(status);
    }

    /**
     * Returns a Boolean as it can be null.
     */
    public Boolean isOrderActive() {
        return FieldKeys.ORDER_ACTIVE.get(status);
    }

    public boolean hasData() {
        return status != null;
    }

    public Double getLmtPriceOffset() {
        return FieldKeys.LMT_PRICE_OFFSET.get(status);
    }

    public Character getWorkingIndicator() {
        return FieldKeys.WORKING_INDICATOR.get(status);
    }

    public Integer getOrderKey() {
        return FieldKeys.ORDER_KEY.get(status);
    }

    public Character getAllocationMethod() {
        return FieldKeys.ALLOCATION_METHOD.get(status);
    }

    public Double getAllocationPercentage() {
        return FieldKeys.ALLOCATION_PERCENTAGE.get(status);
    }

    /**
     * Fields parsed from the algo attributes.
     * Fields format:
     * <field_key><ASCII 001D><field_value><ASCII 001E>
     * Fields are separated by ASCII 001E.
     */
    public Map<String, String> getExtraFields() {
        return extraFields;
    }

    public String getEditableFields() {
        return FieldKeys.EDITABLE_FIELDS.get(status);
    }

    public Long getManualOrderTime() {
        return FieldKeys.MANUAL_ORDER_TIME.get(status);
    }

    public Boolean hasManualOrderTimeUi() {
        return FieldKeys.HAS_MANUAL_ORDER_TIME_UI.get(status);
    }

    public String getOrderDescription() {
        return FieldKeys.ORDER_DESCRIPTION.get(status);
    }

    public String getOrderDescriptionWithContract() {
        return FieldKeys.ORDER_DESCRIPTION_WITH_CONTRACT.get(status);
    }

    public String getOrderCurrency() {
        return FieldKeys.ORDER_CURRENCY.get(status);
    }

    public String getDecisionMaker() {
        return FieldKeys.DECISION_MAKER.get(status);
    }

    public String getMuniComplianceStr() {
        return FieldKeys.MUNI_COMPLIANCE_STR.get(status);
    }

    public String getOrderOrigin() { return FieldKeys.ORDER_ORIGIN.get(status); }

    public String getChildrenOrderIds() {
        return FieldKeys.CHILDREN_ORDER_IDS.get(status);
    }

    /**
     * Returns the sum of the size and the cumulative fill of this order.
     */
    public double getTotalAmount() {
        // Missing parts count as zero: size 100 with cumulative fill 40 gives 140.0, and with
        // neither field present the result is 0.0.
        final Number size = getSize();
        final Number cumFill = getCumFill();
        double result = 0;

        if (size != null) {
            result += size.doubleValue();
        }

        if (cumFill != null) {
            result += cumFill.doubleValue();
        }

        return result;
    }

    /**
     * Returns the cumulative fill when it is non-zero, otherwise the effective total (cash size or total size).
     */
    @Override
    public Number getImpact() {
        final Number cumFill = this.getCumFill();
        // A fill of 0 counts as no fill: with cumulative fill 0 and a total size of 200 the result
        // is 200; with fill 25 it is 25.
        return cumFill != null && cumFill.doubleValue() != 0d ? cumFill : getEffectiveTotal();
    }

    public OrderData(Long orderId) {
        this.orderId = orderId;
    }

    public void subscribe(OrderStatusListener listener) {
        // Defaults to a live subscription with an effective time of -1.
        this.subscribe(listener, true, -1L);
    }

    public void subscribe(OrderStatusListener listener, boolean subscribe, long effectiveTime) {
        // The listener is stored before the request is sent, so the callback can find it.
        this.listener = listener;
        requestOrderStatus(orderId, subscribe, effectiveTime, new OrderStatusCallback() {
            @Override
            public void onStatus(OrderStatusMessage st) {
                // Any reply ends the outstanding request, so its id is cleared and the next
                // request does not pass it to sendRawMessage.
                requestId = null;

                // The field is read once so that the null check and the calls below use the same
                // listener.
                final OrderStatusListener currentListener = OrderData.this.listener;
                if (currentListener == null) {
                    return;
                }

                if (AppLog.isDebug()) {
                    AppLog.debug(CryptoUtils.concat("requestOrderStatus.OK: ", st));
                }

                // A completed status replaces the stored one outright. A status that is not
                // completed is treated as partial: every field of the previous status whose tag it
                // lacks is copied in. For example, if the old status had SYMBOL and LIMIT_PRICE
                // and the new one has only LIMIT_PRICE, SYMBOL is carried forward. With no
                // previous status, nothing is merged, and the status is kept only if it carries a
                // message.
                boolean statusUpdated = OrderData.this.status != null && st.isCompleted();
                if (OrderData.this.status != null && !st.isCompleted()) {
                    for (Field field : OrderData.this.status.getBlock().fields()) {
                        if (st.getString(field.getTag()) == null) {
                            st.add(field);
                        }
                    }
                    statusUpdated = true;
                }

                if (statusUpdated || st.hasMessage()) {
                    // Extra fields are refreshed from the new status before it is stored and the
                    // listener notified, so onUpdate sees both together.
                    updateExtraFields(st);
                    OrderData.this.status = st;
                    currentListener.onUpdate();
                }
            }

            @Override
            public void onFail(String errString) {
                requestId = null;
                final OrderStatusListener currentListener = OrderData.this.listener;
                if (currentListener == null) {
                    return;
                }

                AppLog.err("requestOrderStatus.fail: " + errString);
                currentListener.onFail(errString);
            }

            // Lets OrderUpdateHandler match incoming responses to this order by id.
            @Override
            public Long getOrderId() {
                return orderId;
            }

            @Override
            public void onChange(Hashtable value, Long ticker, Long xref, String rawMessage) {
                OrderStatusListener currentListener = OrderData.this.listener;
                if (currentListener != null) {
                    currentListener.onChange(value, ticker, xref, rawMessage);
                }
            }

            @Override
            public void onTimeout() {
                requestId = null;
                OrderStatusListener currentListener = OrderData.this.listener;
                if (currentListener == null) {
                    return;
                }
                currentListener.onTimeout();
            }
        });
    }

    private void requestOrderStatus(Long ticker, boolean subscribe, long effectiveTime, OrderStatusCallback callback) {
        // Whatever request id is still outstanding is passed to Control before the new request's
        // id replaces it.
        Control.getInstance().sendRawMessage(requestId);
        requestId = Control.getInstance().sendOrder(ticker, subscribe, effectiveTime, callback);
    }

    public void unsubscribe() {
        // Clearing the listener first makes any late replies to the earlier subscription return
        // without notifying anyone.
        listener = null;
        // The request carries a null order id with subscribe set to true and an effective time of
        // -1; its callback only clears requestId and logs.
        requestOrderStatus(null, true, -1, new OrderStatusCallback() {
            @Override
            public void onStatus(OrderStatusMessage value) {
                requestId = null;
                if (AppLog.isDebug()) {
                    AppLog.debug(CryptoUtils.concat("requestOrderStatus.unsubscribe.OK: ", value));
                }
            }

            @Override
            public void onFail(String errString) {
                requestId = null;
                if (AppLog.notEmpty(errString)) {
                    AppLog.err("requestOrderStatus.unsubscribe.fail: " + errString);
                }
            }

            @Override
            public Long getOrderId() {
                return orderId;
            }

            @Override
            public void onChange(Hashtable value, Long ticker, Long xref, String rawMessage) {
                OrderStatusListener currentListener = OrderData.this.listener;
                if (currentListener != null) {
                    currentListener.onChange(value, ticker, xref, rawMessage);
                }
            }

            @Override
            public void onTimeout() {
                requestId = null;
                if (AppLog.isDebug()) {
                    AppLog.debug("Fail on timeout on unsubscribe");
                }
            }
        });
    }

    private void updateExtraFields(OrderStatusMessage st) {
        Map<String, String> fields = parseExtraFields(st);
        // A status without algo attributes keeps the previous map instead of wiping it.
        if (fields != null) {
            extraFields = fields;
        }
    }

    private Map<String, String> parseExtraFields(OrderStatusMessage st) {
        Map<String, String> res = null;
        String attributes = FieldKeys.ALGO_ATTRIBUTES.get(st);
        if (AppLog.notEmpty(attributes)) {
            // Entries are split on the 001E separator and each entry on 001D: "A", 001D, "1",
            // 001E, "B" gives {A=1, B=""}; a key seen twice keeps its last value.
            String[] fields = attributes.split("\u001E");
            if (fields.length > 0) {
                res = new LinkedHashMap<String, String>();
                for (String fieldStr : fields) {
                    String[] keyValue = fieldStr.split("\u001D");
                    // An entry with no value part maps its key to an empty string.
                    String value = keyValue.length > 1 ? keyValue[1] : "";
                    res.put(keyValue[0], value);
                }
            }
        }
        return res;
    }

    @Override
    public String getSymbol() {
        return getSymbol2();
    }

    @Override
    public String getExchange() {
        return FieldKeys.EXCHANGE.get(status);
    }

    @Override
    public String getTimeInForce() {
        return getTif();
    }

    /** The order's price: its limit, else its stop price, else the price set on it. */
    @Override
    public String getPrice() {
        return getPriceLabel();
    }

    @Override
    public void setPrice(String price) {
        // The value is stored as the label that getPriceLabel falls back to when neither a limit
        // nor a stop price is set.
        setLabel(price);
    }

    @Override
    public String getContractType() {
        return getSecurityType();
    }

    @Override
    public Boolean getQuantityFlag() {
        return isCashQuantity();
    }

    /** The id the order was placed under (its client order id). */
    public String getClientOrderId() {
        return FieldKeys.ORDER_ID.get(status);
    }

    /** A stop limit order's limit price. */
    public String getStopLimitPrice() {
        return getLimitPrice();
    }

    /** A trailing order's current stop price. */
    public Double getTrailStopPrice() {
        return FieldKeys.AUX_PRICE.get(status);
    }

    public String getCashQuantity() {
        return FieldKeys.CASH_QUANTITY.getText(status);
    }

    // The order status carries none of these: an order placed here sets them on its request only.
    public Character getManualOrderIndicator() {
        return null;
    }

    public Boolean getResidentTime() {
        return null;
    }

    @Override
    public boolean isManualEntryRequired() {
        return false;
    }

    public String getAlgoStrategy() {
        return null;
    }

    public String getModelCode() {
        return null;
    }

    public String getComboKey() {
        return null;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getPriceLabel() {
        // For example, with an empty limit and stop "10.5" the result is "10.5"; with both empty,
        // the label set through setPrice or setLabel is returned, which may be null.
        String limit = getLimitPrice();
        if (AppLog.isEmpty(limit)) {
            limit = getStopPrice();
        }
        return AppLog.isEmpty(limit) ? label : limit;
    }
}
