/*
 * Callbacks that order views use for view lookup, the activity, request failures and syncing order
 * data.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;

public interface OrderViewCallbacks {
	
	<T extends View> T findViewById(int id);
	Activity getActivity();
	void orderRequestFailed(String reason);
	void updateMainOrderFromOrderData();
}
