/*
 * Callback that receives OrderRecord events through onEvent.
 */
package app.control;

public interface ResultListener {
    void onEvent(OrderRecord record);
}
