/*
 * Callback for a finished operation; error reporting comes from ErrorCallback.
 */
package AlvoVik;

public interface CompletionListener extends ErrorCallback {
	void onComplete();
}
