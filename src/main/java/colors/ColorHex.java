package colors;

/**
 * Colors as HTML/CSS text.
 */
public class ColorHex {

    /** "#RRGGBB" (alpha left out). */
    public static String toHex(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
