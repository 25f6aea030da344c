/*
 * Callback contract for a chart connection: opened, closed, and each incoming text message.
 */
package atws.shared.chart;

interface ChartConnectionListener {
    void onOpen();

    void onClose();

    void onMessage(String message);
}
