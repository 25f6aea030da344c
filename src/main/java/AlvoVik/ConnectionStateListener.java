/*
 * Callback receiving two connection flags on change; errors come through ErrorCallback.
 */
package AlvoVik;

public interface ConnectionStateListener extends ErrorCallback {
	void onStateChanged(boolean canUseServer, boolean isConnected);
}
