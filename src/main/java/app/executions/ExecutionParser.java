/*
 * Turns execution updates into Execution objects. parseExecutions splits a multi-execution body
 * into one block per execution. writeExecutions copies a single-update block into an existing
 * message, one field for each ExecutionField constant.
 */
package app.executions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;
import messages.Field;

public class ExecutionParser {
    /**
     * The execution id tag marks where each execution's block begins in the body.
     */
    private static final int[] executionIdTags = new int[] {FieldKeys.EXECUTION_ID.getKey()};

    public static List<Execution> parseExecutions(FeatureUpdateMessage message) {
        List<Execution> result = new ArrayList<Execution>();

        Iterable<MessageBlock> ml = MessageParser.parse(executionIdTags, message.getBody());
        
        for (MessageBlock tme : ml) {
            final Execution ms = new Execution();
            result.add(ms);
           
            for (Field tf : tme.fields()) {
                Integer tag = tf.getTag();
                String value = tf.getValue();
                // An ExecutionField match is used first, with FieldKeys.forTag as the fallback.
                // Fields with a null value or an unknown tag are dropped.
                ExecutionField ef = ExecutionField.fromTag(tag);
                Field fld = null;
                if (value != null) {
                    if (ef != null) {
                        fld = ef.getField().createText(value);
                    } else {
                        FieldKeys.Key<?> key = FieldKeys.forTag(tag);
                        if (key != null) {
                            fld = key.createText(value);
                        }
                    }
                }
                if (fld != null) {
                    ms.add(fld);
                }
            }
        }
        return result;
    }

    public static void writeExecutions(final FeatureUpdateMessage update, final BaseMessage message) {
        final MessageBlock block = update.getBlock();

        // Adds one field for each constant, in declaration order, whatever text getText yields for
        // the block.
        for (ExecutionField execField : ExecutionField.values()) {
            message.add(execField.getField().createText(execField.getField().getText(block)));
        }
    }
}
