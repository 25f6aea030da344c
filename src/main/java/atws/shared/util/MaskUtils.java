/*
 * Replaces digits with X in a string while leaving its last two characters readable.
 */
package atws.shared.util;

import com.ib.net.NetworkUtils;

public class MaskUtils {

    public static String maskDigits(String input) {
        return NetworkUtils.buildString(integer -> maskCharAt(input, integer));
    }

    private static String maskCharAt(String input, Integer integer) {
        // Gives null for an index at or past the end. Otherwise a digit before the last two
        // positions becomes X and anything else is kept, e.g. in "1234-5678" index 6 gives X and
        // index 7 gives "7".
        if (integer >= input.length()) {
            return null;
        }
        return Character.isDigit(input.charAt(integer)) && integer < (input.length() - 2)
                ? "X" : input.substring(integer, integer + 1);
    }
}
