/*
 * Pairs each execution field with its FieldKeys key. Parsing uses fromTag to find the constant for
 * an incoming tag, and writeExecutions copies one field per constant.
 */
package app.executions;

import messages.fields.FieldKeys;

/**
 * single field of execution message
 */
public enum ExecutionField {
    /**
     * Declaration order matters: writeExecutions adds fields in this order, and fromTag returns
     * the first constant whose key matches. The numeric code does not take part in tag matching.
     */
    EXECUTION_ID(0, FieldKeys.EXECUTION_ID), 
    SYMBOL(1, FieldKeys.SYMBOL_U), 
    SIDE(2, FieldKeys.SIDE), 
    DESCRIPTION(3, FieldKeys.DESCRIPTION), 
    TRADE_TIME(4, FieldKeys.TRADE_TIME), 
    SIZE(5, FieldKeys.SIZE_USD), 
    LAST(6, FieldKeys.LAST_PRICE), 
    REAL_PNL(7, FieldKeys.REALIZED_PNL), 
    ORDER_REF(8, FieldKeys.ORDER_REFERENCE), 
    SUBMITTER(9, FieldKeys.SUBMITTER),
    EXCHANGE(10, FieldKeys.EXCHANGE), 
    COMMISSION(11, FieldKeys.COMMISSION), 
    NET_AMOUNT(12, FieldKeys.NET_AMOUNT), 
    ACCOUNT(13, FieldKeys.ACCOUNT), 
    ACCOUNT_ALLOC_ID(35, FieldKeys.ACCOUNT_ALLOC_ID),
    COMPANY_NAME(14, FieldKeys.COMPANY_NAME), 
    CONTRACT_DESCRIPTION_1(15, FieldKeys.CONTRACT_DESCRIPTION_1), 
    CONTRACT_DESCRIPTION_2(16, FieldKeys.CONTRACT_DESCRIPTION_2), 
    SEC_TYPE(17, FieldKeys.SEC_TYPE),
    LISTING_EXCHANGE(18, FieldKeys.LISTING_EXCHANGE),
    AVAILABLE_CHART_PERIODS(19, FieldKeys.AVAILABLE_CHART_PERIODS),
    EXCH_EXEC_ID(20, FieldKeys.EXCH_EXEC_ID),
    EXCH_ORDER_ID(21, FieldKeys.EXCH_ORDER_ID),
    ORDER_ID(22, FieldKeys.ORDER_ID), 
    CONID_EX(23, FieldKeys.CONID_EX),
    POSITION(24, FieldKeys.COMBO_POSITION),
    FORMATTED_SIZE(28, FieldKeys.FORMATTED_SIZE),
    INVEST_TRADE_NAME(29, FieldKeys.INVEST_TRADE_NAME),
    FULL_ACTION_NAME(30, FieldKeys.ACTION_CODE_NAME),
    TAX_ELIGIBLE(34, FieldKeys.TAX_ELIGIBLE),
    ;
        
    private final long code;
    private final FieldKeys.Key<?> scalar;
    
    /**
     * A linear scan that compares the key's tag with Integer.equals. A null tag or an unknown tag
     * returns null.
     */
    public static ExecutionField fromTag(Integer tag) {
        for (ExecutionField ef: values()) {
            if (ef.getTag().equals(tag)) {
                return ef;
            }
        }
        return null;
    }

    public FieldKeys.Key<?> getField() {
        return scalar;
    }

    /**
     * Boxes the key's tag again on each call, so callers must compare with equals and not with ==.
     */
    public Integer getTag() {
        return new Integer(getField().getKey());
    }
    
    private ExecutionField(final long code, final FieldKeys.Key<?> scalar) {
        this.code = code;
        this.scalar = scalar;
    }
}
