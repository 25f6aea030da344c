/*
 * Builds the message that places an order, or changes one when an order id is set, and fills
 * preview requests with the same order fields. Constructors and the two factories set the common
 * fields. Other fields pass through extra, which keeps only those with a value. getBody reads the
 * state at call time: the block's own fields, then this order's fields, an optional OCA group
 * marker, and then each attached order in sequence. Attached orders and setters must therefore be
 * in place before getBody or fillPreview is called.
 */
package app.orders;

import java.util.ArrayList;
import java.util.List;

import messages.Field;
import messages.fields.FieldKeys;
import orders.OrderType;
import orders.preview.OrderPreview;

/**
 * A request to place ("o"), or with the order's id to modify, an order: account, contract, side,
 * quantity, order type, limit and auxiliary (stop) price, time in force and the rest of its
 * fields. Orders attached to it (profit taker, stop loss) travel in the same message, each in a
 * block that starts with its ITEM_SEQUENCE. The reply carries ORDER_ID and ORDER_STATUS.
 */
public class OrderRequest extends OrderRequestBase {
    public static final String TYPE = "o";

    private String m_account;
    private String m_conid;
    private char m_side;
    private Double m_quantity;
    private String m_orderType;
    private Double m_limitPrice;
    private Double m_auxPrice;
    private String m_timeInForce;
    private Boolean m_outsideRth;
    /**
     * Written as ORDER_ID; null for a new order, set for a change of an existing one.
     */
    private Long m_origOrderId;
    private String m_clientOrderId;
    private String m_parentOrderId;
    private String m_allocation;
    private String m_currencyHint;
    private boolean m_linked;
    private boolean m_ocaLinked;
    private Long m_manualTime;
    private Boolean m_manualTimeUi;
    /**
     * Orders sent in this same message, in the order they were added; their positions give their
     * ITEM_SEQUENCE numbers, starting at 1.
     */
    private final List<OrderRequest> m_attached = new ArrayList<>();
    /**
     * Further fields, each written after the common ones in the order they were added; never holds
     * a field with a null value.
     */
    private final List<Field> m_extra = new ArrayList<>();

    private OrderRequest() {
        super(TYPE);
    }

    public OrderRequest(String account, String conidEx, char side, double quantity, String orderType,
                        Double limitPrice, Double auxPrice, String timeInForce) {
        this();
        m_account = account;
        m_conid = conidEx;
        m_side = side;
        m_quantity = quantity;
        m_orderType = orderType;
        m_limitPrice = limitPrice;
        m_auxPrice = auxPrice;
        m_timeInForce = timeInForce;
    }

    /** An existing order made again with its fields (exit strategy: the parent of attached orders). */
    public OrderRequest(String timeInForce, String conid, Character side, Double size, Double displaySize, String orderType,
                        Double limitPrice, Double stopPrice, Double trailingAmount, Double trailingPercent, Double trailingStopPrice,
                        String exchange, Object algo, Object algoParams, Long origOrderId, Boolean outsideRth,
                        Character manualOrderIndicator, String clientOrderId, Object conditions, boolean transmitLater,
                        Double limitPriceOffset, String trailingUnit, String cashQuantity, Boolean residentTime,
                        boolean manualEntryRequired) {
        // A null side becomes 'B' and a null size becomes 0. The account stays null, so no account
        // is carried from this path.
        this(null, conid, side != null ? side : 'B', size != null ? size : 0, orderType, limitPrice, stopPrice, timeInForce);
        m_origOrderId = origOrderId;
        m_outsideRth = outsideRth;
        m_clientOrderId = clientOrderId;
        extra(FieldKeys.DISPLAY.create(displaySize));
        extra(FieldKeys.TRAILING_AMOUNT.create(trailingAmount));
        extra(FieldKeys.OFFSET_PERCENT.create(trailingPercent));
        // The trailing stop price goes into an AUX_PRICE extra field, apart from m_auxPrice, which
        // holds stopPrice and is written as STOP_PRICE.
        extra(FieldKeys.AUX_PRICE.create(trailingStopPrice));
        extra(FieldKeys.EXCHANGE.create(exchange));
        extra(FieldKeys.LMT_PRICE_OFFSET.create(limitPriceOffset));
        extra(FieldKeys.TRAILING_AMOUNT_UNIT.create(trailingUnit));
        extra(FieldKeys.CASH_QUANTITY.create(cashQuantity));
    }

    /** A new order (or, with an order id, a change of one). */
    public static OrderRequest create(String account, String conid, Double quantity, Object allocation, Object cashQuantity,
                                      String exchange, OrderType orderType, char side, double limitPrice, double auxPrice,
                                      String linkId, String reference, String timeInForce, Boolean outsideRth,
                                      Long orderId, String parentOrderId, boolean transmitLater, boolean closePosition) {
        // A null quantity becomes 0, and a price of exactly 0 means none. For example, limitPrice
        // 0.0 and auxPrice 101.5 give a null m_limitPrice and an m_auxPrice of 101.5.
        OrderRequest r = new OrderRequest(account, conid, side, quantity != null ? quantity : 0, orderType != null ? orderType.getCode() : null,
                limitPrice != 0 ? limitPrice : null, auxPrice != 0 ? auxPrice : null, timeInForce);
        r.m_outsideRth = outsideRth;
        r.m_origOrderId = orderId;
        r.m_parentOrderId = parentOrderId;
        // Any allocation object is kept as its string form.
        r.m_allocation = allocation != null ? String.valueOf(allocation) : null;
        r.extra(FieldKeys.CASH_QUANTITY.create(cashQuantity));
        r.extra(FieldKeys.EXCHANGE.create(exchange));
        r.extra(FieldKeys.GROUP_ID.create(linkId));
        r.extra(FieldKeys.ORDER_REFERENCE.create(reference));
        return r;
    }

    /** An order attached to a parent order (profit taker, stop loss). */
    public static OrderRequest createAttached(String timeInForce, String conid, Double quantity, String account, String allocation,
                                              Object cashQuantity, OrderType orderType, char side, double limitPrice, double auxPrice,
                                              Object algo, String parentOrderId, String exchange, boolean closePosition,
                                              boolean transmit, String currencyHint, Boolean outsideRth, boolean linked) {
        // There is no link id, no reference and no order id, so the attached order is always new;
        // it is tied to its parent only through parentOrderId.
        OrderRequest r = create(account, conid, quantity, allocation, cashQuantity, exchange, orderType, side, limitPrice, auxPrice,
                null, null, timeInForce, outsideRth, null, parentOrderId, !transmit, closePosition);
        r.m_currencyHint = currencyHint;
        r.m_linked = linked;
        return r;
    }

    private void extra(Field f) {
        // A null value adds nothing, so every setter below is a no-op for null. Each call with a
        // value appends a field, and nothing replaces an earlier field of the same key.
        if (f.getValue() != null) {
            m_extra.add(f);
        }
    }

    /** A field of the order beyond the common ones (a trailing amount, an offset); none when its value is null. */
    public void addField(Field f) {
        extra(f);
    }

    public void addAttachedOrder(OrderRequest attached) {
        m_attached.add(attached);
    }

    public List<OrderRequest> getAttachedOrders() {
        // This is the live list, so changes made through it show up in the next getBody.
        return m_attached;
    }

    /** The fields of this order (no request id, no attached orders). */
    private void writeOrder(messages.BaseMessage m) {
        // The parent and each attached order write the same keys, in this fixed order. In the
        // body, only the ITEM_SEQUENCE before each attached order's fields tells them apart.
        m.add(FieldKeys.ORDER_ID.create(m_origOrderId));
        m.add(FieldKeys.ACCOUNT.create(m_account));
        m.add(FieldKeys.CONID_EX.create(m_conid));
        m.add(FieldKeys.SIDE.create(m_side));
        m.add(FieldKeys.QUANTITY.create(m_quantity));
        m.add(FieldKeys.ORDER_TYPE.create(m_orderType));
        m.add(FieldKeys.LIMIT_PRICE.create(m_limitPrice));
        m.add(FieldKeys.STOP_PRICE.create(m_auxPrice));
        m.add(FieldKeys.TIF.create(m_timeInForce));
        m.add(FieldKeys.OUTSIDE_RTH.create(m_outsideRth));
        m.add(FieldKeys.PARENT_ORDER_ID.create(m_parentOrderId));
        m.add(FieldKeys.ALLOCATION_METHOD.create(m_allocation));
        m.add(FieldKeys.MANUAL_ORDER_TIME.create(m_manualTime));
        for (Field f : m_extra) {
            m.add(f);
        }
    }

    /** The message as sent: this order's fields, then a block for each attached order. */
    @Override
    public String getBody() {
        // A fresh message on each call, so calling getBody again does not add the fields twice.
        messages.BaseMessage m = new messages.BaseMessage(TYPE);
        // Fields already in this request's block, such as standard tags, come before the order's
        // own fields.
        for (Field f : getBlock().fields()) {
            m.add(f);
        }
        writeOrder(m);
        // The OCA marker follows the parent's fields and comes before the first attached block.
        if (m_ocaLinked) {
            m.add(FieldKeys.GROUP_ID.create("oca"));
        }
        // With two attached orders, the body goes on with ITEM_SEQUENCE 1 and the first one's
        // fields, then ITEM_SEQUENCE 2 and the second's. The attached orders' own attached lists
        // and OCA flags are not written.
        for (int i = 0; i < m_attached.size(); i++) {
            m.add(FieldKeys.ITEM_SEQUENCE.create(i + 1));
            m_attached.get(i).writeOrder(m);
        }
        return m.getBody();
    }

    /** Puts this order's fields into a preview request. */
    public void fillPreview(OrderPreview preview) {
        // Only this order's fields go into the preview: the block fields, the OCA marker and the
        // attached orders are left out.
        writeOrder(preview);
    }

    public String orderType() {
        return m_orderType;
    }

    public Double limitPrice() {
        return m_limitPrice;
    }

    public Double auxPrice() {
        return m_auxPrice;
    }

    /** The quantity as text (null: none). */
    public String quantity() {
        // Text from String.valueOf on the Double, so a quantity of 100 reads "100.0".
        return m_quantity != null ? String.valueOf(m_quantity) : null;
    }

    public char side() {
        return m_side;
    }

    public char getSide() {
        return m_side;
    }

    public Double getQuantity() {
        return m_quantity;
    }

    public String getAccount() {
        return m_account;
    }

    public String getAllocation() {
        return m_allocation;
    }

    public String getConid() {
        return m_conid;
    }

    public String getTimeInForce() {
        return m_timeInForce;
    }

    public Boolean getOutsideRth() {
        return m_outsideRth;
    }

    public Long getOrigOrderId() {
        return m_origOrderId;
    }

    public String getClientOrderId() {
        return m_clientOrderId;
    }

    public String getCurrencyHint() {
        return m_currencyHint;
    }

    public boolean isLinked() {
        return m_linked;
    }

    /** An order made for a position (no parent order). */
    public boolean isPositionBased() {
        // True when neither an order id nor a client order id was given; orders from create or
        // createAttached without an order id count as position-based.
        return m_origOrderId == null && m_clientOrderId == null;
    }

    public Long getManualTime() {
        return m_manualTime;
    }

    public Boolean getManualTimeUi() {
        return m_manualTimeUi;
    }

    /**
     * Sent as MANUAL_ORDER_TIME by writeOrder, for this order and for each attached order that has
     * one.
     */
    public void setManualTime(Long manualTime) {
        m_manualTime = manualTime;
    }

    public void setManualTimeUi(Boolean manualTimeUi) {
        // Kept only to be read back; writeOrder does not send it.
        m_manualTimeUi = manualTimeUi;
    }

    /** The attached orders cancel each other: one that fills cancels the other. */
    public void setOcaLinked(boolean ocaLinked) {
        // Read only by getBody, which then adds a GROUP_ID field valued "oca".
        m_ocaLinked = ocaLinked;
    }

    public void setOrderReference(String reference) {
        extra(FieldKeys.ORDER_REFERENCE.create(reference));
    }

    public void setAlgoStrategy(String strategy) {
        extra(FieldKeys.ALGO_ATTRIBUTES.create(strategy));
    }

    public void setModelCode(String modelCode) {
        extra(FieldKeys.ACCOUNT_ALLOC_ID.create(modelCode));
    }

    public void setComboKey(String comboKey) {
        extra(FieldKeys.COMBO_POSITION.create(comboKey));
    }

    /** Where the order was made (the screen). */
    public void setOrderOrigin(String origin) {
        extra(FieldKeys.ORDER_ORIGIN.create(origin));
    }

    public void setSource(String source) {
        extra(FieldKeys.SOURCE.create(source));
    }

    public void setMuniComplianceData(String data) {
        extra(FieldKeys.MUNI_COMPLIANCE_STR.create(data));
    }
}
