/*
 * Caches colors by integer position; lookups return a nullable Integer.
 */
package atws.shared.util;

public interface ColorCache {
    Integer getColorFromCache(int position);
    void saveColorToCache(int position, int color);
}
