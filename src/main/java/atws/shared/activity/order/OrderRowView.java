/*
 * Order row view that adds nothing to ViewSelector; setShown simply delegates to the superclass.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;

class OrderRowView extends ViewSelector {

	OrderRowView(View root, Activity activity, OrderRow.ValueListener valueListener ) {
		super( root, activity, valueListener );
	}

	@Override
	public void setShown(boolean show) {
		super.setShown(show);
	}

}
