/*
 * Generic callback that receives one result of type T through onResult.
 */
package atws.shared.util;

public interface ResultCallback<T> {
    void onResult(T result);
}
