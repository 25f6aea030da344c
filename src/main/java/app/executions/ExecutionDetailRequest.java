/*
 * Builds a request for the details of one execution. The request carries the execution id, the
 * requested columns as a fid list and the trade time. It reports itself as a request and describes
 * itself by its fields.
 */
package app.executions;

import columns.ColumnMap;
import columns.ColumnSpec;

import messages.BaseMessage;
import messages.fields.FieldKeys;

public class ExecutionDetailRequest extends BaseMessage {

    @Override
    public String describe(String msgType) {
        return describeFields(msgType);
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    public ExecutionDetailRequest() {
        super("k");
    }

    public static BaseMessage createDetailRequest(String id, String tradeTime, ColumnSpec columns) {
        ExecutionDetailRequest msg = new ExecutionDetailRequest();
        // prepare() must run before the fields are added. The fields then go in this order: id,
        // fid list, trade time.
        msg.prepare();
        msg.add(FieldKeys.EXECUTION_ID.create(id));

        ColumnMap cm = ColumnMap.of(columns);
        msg.add(FieldKeys.FID_LIST.create(ColumnMap.toFidList(cm)));
        
        msg.add(FieldKeys.TRADE_TIME.create(tradeTime));
        return msg;
    }
}
