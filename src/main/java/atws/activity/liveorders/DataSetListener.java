/*
 * Callback that receives the current list of executions whenever they change.
 */
package atws.activity.liveorders;

import app.executions.Execution;

import java.util.List;

public interface DataSetListener {

    void dataSetChanged(List<Execution> executions);
}
