/*
 * Extends ResultCallback with onFailure, which receives an error description as a string.
 */
package atws.shared.util;

public interface StringResultCallback<T> extends ResultCallback<T> {

    void onFailure(String exception);

}
