/*
 * Callbacks for submitting an order's requests, resetting, showing an error text and closing.
 */
package atws.shared.activity.order;

import java.util.Hashtable;

public interface OrderEntryListener {
    void submitOrder( Hashtable requests, Long orderId, Long serverLaunchTime, String parentId );

    void reset();

    void showError( String str );

    void close();
}
