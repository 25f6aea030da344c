/*
 * Callback receiving a boolean verification outcome; failures arrive through the inherited error
 * method.
 */
package AlvoVik;

public interface BooleanResultListener extends ErrorCallback {
	void onResult(boolean verifyResult);
}
