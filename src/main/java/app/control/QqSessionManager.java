/*
 * Creates managed order records whose keys are "QQ" plus a static counter. The counter is shared
 * across all instances, so keys run QQ1, QQ2 and onward.
 */
package app.control;

class QqSessionManager extends SessionManager {

    private static int sessionCounter = 1;

    @Override
    protected OrderRecord createSession(model.ActivityModel model) {
        OrderRecord order = new OrderRecord(model, nextId());
        order.setManaged(true);
        return order;
    }

    private String nextId() {
        return "QQ" + sessionCounter++;
    }
}
