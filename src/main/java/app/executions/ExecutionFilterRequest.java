/*
 * Builds a filter request for an account's executions. The request lists the columns to return and
 * the period in days to the next execution block. It can be narrowed to one contract and limited
 * to executions since a start time.
 */
package app.executions;

import columns.ColumnMap;

import utils.AppLog;

import messages.BaseMessage;
import messages.fields.FieldKeys;

public class ExecutionFilterRequest extends BaseMessage {

    public ExecutionFilterRequest() {
        super("j");
    }

    public static BaseMessage createFilterRequest(String tradingAccountId, ColumnMap columns, int period, String symbol, String conid, long start) {
        ExecutionFilterRequest msg = new ExecutionFilterRequest();
        msg.prepare();
        msg.add(FieldKeys.ACCOUNT.create(tradingAccountId));
        
        msg.add(FieldKeys.FID_LIST.create(ColumnMap.toFidList(columns)));
        msg.add(FieldKeys.DAYS_TO_NEXT_EXECUTION_BLOCK.create(period));
        // A non-empty conid takes precedence, so only one of conid and symbol is sent.
        if (AppLog.isNotEmpty(conid)) {
            msg.add(FieldKeys.CONID_EX.create(conid));
        } else if (AppLog.isNotEmpty(symbol)) {
            msg.add(FieldKeys.SYMBOL_U.create(symbol));
        }
        
        // The since-time is added only when AppLog.isUnset says start holds a real value.
        if (!AppLog.isUnset(start)) {
            msg.add(FieldKeys.DOWNLOAD_SINCE.create(start));
        }
        return msg;
    }
}
