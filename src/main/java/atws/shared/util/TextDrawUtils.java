/*
 * Draws text with anti-aliasing, shifting the given coordinates according to horizontal and
 * vertical alignment bits taken from a gravity value.
 */
package atws.shared.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextDrawUtils {

    public static void drawAlignedText(Canvas canvas, Paint paint, String text, int gravity, float x, float y, int widgetWidth) {

        // horizontal alignment bits
        int hAlign = gravity & 7;

        // Value 5 places the text's right edge at x + widgetWidth and 6 centers it; any other
        // value keeps x as the left edge. Example: x 10, width 100, text width 40 gives 70 or 40.
        if (hAlign == 5) {
            x = x + widgetWidth - paint.measureText(text);
        } else if (hAlign == 6) {
            x = x + (widgetWidth - paint.measureText(text)) / 2.0f; // move to  center
        }

        // vertical alignment bits
        int vAlign = gravity & 0x38;
        // Value 40 lifts y by the full text height (descent minus ascent) and 32 by half of it;
        // other values leave y unchanged.
        if (vAlign == 40) {
            y = y - (paint.descent() - paint.ascent());
        } else if (vAlign == 32) {
            y = y - (paint.descent() - paint.ascent())  / 2.0f; // move to center
        }

        paint.setAntiAlias(true);
        canvas.drawText(text, x, y, paint);
        paint.setAntiAlias(true);
    }
}
