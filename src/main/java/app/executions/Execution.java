/*
 * Holds one execution as a set of message fields and reads each detail back through its FieldKeys
 * key. Most getters return null when the field is absent. isTaxEligible and isZero turn missing
 * data into a plain boolean. The static anyTaxEligible checks a whole list of executions.
 */
package app.executions;

import utils.AppLog;

import java.util.List;

import messages.BaseMessage;
import messages.fields.FieldKeys;

import model.ActivityModel;

/**
 * holder for single execution details
 */
public class Execution extends BaseMessage {

    public Execution() {
        super("?");
    }

    public String getExecutionId() {
        return FieldKeys.EXECUTION_ID.get(this);
    }

    public String getSymbol() {
        return FieldKeys.SYMBOL_U.get(this);
    }

    public Character getSide() {
        return FieldKeys.SIDE.get(this);
    }
    
    public String getDescription() {
        return FieldKeys.ACTION_CODE_NAME.get(this);
    }
    
    public String getInvestTradeName() {
        return FieldKeys.INVEST_TRADE_NAME.get(this);
    }
    
    public String getTradeTime() {
        return FieldKeys.TRADE_TIME.get(this);
    }
    
    /**
     * Unlike most getters, this one returns the field's text form through getText.
     */
    public String getSize() {
        return FieldKeys.SIZE_USD.getText(this);
    }
    
    public String getFormattedSize() {
        return FieldKeys.FORMATTED_SIZE.get(this);
    }
    
    public String getLast() {
        return FieldKeys.LAST_PRICE.get(this);
    }
    
    public Double getRealPnl() {
        return FieldKeys.REALIZED_PNL.get(this);
    }
    
    public String getExchange() {
        return FieldKeys.EXCHANGE.get(this);
    }
    
    public Double getCommission() {
        return FieldKeys.COMMISSION.get(this);
    }
    
    public Double getNetAmount() {
        return FieldKeys.NET_AMOUNT.get(this);
    }
    
    public String getAccount() {
        return FieldKeys.ACCOUNT.get(this);
    }
    
    public String getAccountAllocId() {
        return FieldKeys.ACCOUNT_ALLOC_ID.get(this);
    }
    
    public String getCompanyName() {
        return FieldKeys.COMPANY_NAME.get(this);
    }
    
    public String getContractDescription1() {
        return FieldKeys.CONTRACT_DESCRIPTION_1.get(this);
    }
    
    public String getContractDescription2() {
        return FieldKeys.CONTRACT_DESCRIPTION_2.get(this);
    }
    
    public String getSecType() {
        return FieldKeys.SEC_TYPE.get(this);
    }
    
    public String getListingExchange() {
        return FieldKeys.LISTING_EXCHANGE.get(this);
    }
    
    public String getExchExecId() {
        return FieldKeys.EXCH_EXEC_ID.get(this);
    }
    
    public String getExchOrderId() {
        return FieldKeys.EXCH_ORDER_ID.get(this);
    }
    
    public String getOrderId() {
        return FieldKeys.ORDER_ID.get(this);
    }

    public String getConidEx() {
        return FieldKeys.CONID_EX.get(this);
    }

    public Boolean getAvailable() {
        return FieldKeys.AVAILABLE.get(this);
    }

    public boolean isTaxEligible() {
        // A missing tax-eligible field counts as false.
        return AppLog.defaultIfNull(FieldKeys.TAX_ELIGIBLE.get(this), false);
    }
    
    /**
     * The AVAILABLE flag decides the result whenever it is present. AVAILABLE false gives false
     * even if the exchange is ZERO. Only when the flag is absent does the exchange decide: it is
     * taken from conidEx through ActivityModel.exchangeOf if that field is present, else from
     * EXCHANGE.
     */
    public boolean isZero() {
        Boolean available = getAvailable();
        if (available != null) {
            return available.booleanValue();
        } else {
            final String cid = getConidEx();
            return "ZERO".equals(cid != null ? ActivityModel.exchangeOf(cid) : getExchange());
        }
    }
    
    /**
     * A null or empty list gives false. Null entries are skipped, and the scan stops at the first
     * eligible execution.
     */
    public static boolean anyTaxEligible(List<Execution> executions) {
        if (AppLog.isNullOrEmpty(executions)) {
            return false;
        }
        for (Execution e: executions) {
            if (e != null && e.isTaxEligible()) {
                return true;
            }
        }
        return false;
    }
}
