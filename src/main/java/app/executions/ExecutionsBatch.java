package app.executions;

import java.util.ArrayList;
import java.util.List;

import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

/**
 * holder for filter request result
 */
public class ExecutionsBatch {
    
    private final List<Execution> execs = new ArrayList<Execution>();
    
    /**
     * flag to indicate if there are more executions available
     */
    private final boolean more;
    
    ExecutionsBatch(FeatureUpdateMessage itm) {
        // The mere presence of MORE means more executions exist; its value is not read.
        more = FieldKeys.MORE.get(itm.getBlock()) != null;
        execs.addAll(ExecutionParser.parseExecutions(itm));
    }

    public boolean hasMore() {
        return more;
    }

    /**
     * The internal list is returned itself, so changes by callers alter this batch.
     */
    public List<Execution> getExecutions() {
        return execs;
    }
    
}
