/*
 * Abstracts the Android host that order views use for their container, view lookup, activity and
 * listener.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import events.ViewListener;

public interface ActivityViewHost {

	ViewGroup getContainer();

	View findViewById(int id);

	Activity getActivity();

	void setListener(ViewListener listener);

}
