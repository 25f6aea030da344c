/*
 * Draws a paragraph number such as "3." in the leading margin of a span, indented by the width
 * given to the constructor; setNumber sets the label, which reads "0" until it is called.
 */
package atws.shared.ui;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

@SuppressLint("ParcelCreator")
public class NumberedLeadingMarginSpan extends LeadingMarginSpan.Standard {

    private String text = "0";

    public NumberedLeadingMarginSpan(int every) {
        super(every);
    }

    void setNumber(int number) {
        text = Integer.toString(number) + ".";
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
                                  int baseline, int bottom, CharSequence text, int start, int end,
                                  boolean first, Layout l) {

        // Only the line where the span starts gets the number, so wrapped lines of the same
        // paragraph keep a blank margin.
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Align align = null;
            // In right-to-left text the label is right-aligned at x, and the paint's alignment is
            // put back afterwards only if it was LEFT.
            if (dir < 0) {
                Paint.Align current = p.getTextAlign();
                if (Paint.Align.LEFT == current) {
                    align = current;
                }
                p.setTextAlign(Paint.Align.RIGHT);
            }
            c.drawText(this.text, x, baseline, p);
            if (align != null) {
                // reverting back align
                p.setTextAlign(align);
            }
        }
    }
}
