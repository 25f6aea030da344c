/*
 * Single-method callback for objects that can be asked to reconnect.
 */
package atws.activity.webdrv;

public interface Reconnectable {

    void reconnect();
}
