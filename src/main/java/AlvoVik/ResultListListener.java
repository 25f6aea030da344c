/*
 * Callback receiving a list of PhoneNumber results; errors come through ErrorCallback.
 */
package AlvoVik;

import java.util.ArrayList;

public interface ResultListListener extends ErrorCallback {
	void onResults(ArrayList<PhoneNumber> depositList);
}
