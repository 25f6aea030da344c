package common.graphics;

import android.graphics.Color;

/**
 * Colors of the app's views that are the same in every theme.
 */
public final class Colors {
    public static final int TRANSPARENT = Color.TRANSPARENT;
    /** The background of the sliding panels. */
    public static final int BACKGROUND = Color.rgb(0xFA, 0xFA, 0xFA);

    private Colors() {
    }

    public static int rgb(int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }

    /** A chart bar's size (minutes) kept to the limit: bars around zero are at most that wide. */
    public static int adjust(int limit, int size) {
        return Math.min(limit, size);
    }
}
