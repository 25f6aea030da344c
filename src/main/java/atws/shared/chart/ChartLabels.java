/*
 * Lays out and draws a row of label chips followed by a gear icon, and resolves taps against the
 * same rectangles. drawLabels takes the labels and current period from the LabelCallback, places
 * one rectangle per label from left to right, sizes the gear from the first one, and reports the
 * total width and height back to the callback. The rectangles are kept between draws, so hitTest
 * finds nothing before the first drawLabels call. That call may skip painting and still do the
 * layout.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.chart.LabelCallback;
import utils.AppLog;
import atws.shared.AppResources.DimenIds;
import atws.shared.AppResources.DrawableIds;
import atws.shared.resources.ResourceStrings;

public class ChartLabels {
    private final LabelCallback callback;

    private final int fontSize = (int) ResourceStrings.getDimension(DimenIds.chart_font_size);

    private static final Drawable gearIcon = ResourceStrings.getDrawable(DrawableIds.config);

    private static int labelGap = ResourceStrings.getDimensionPixelSize(DimenIds.chart_label_gap);
    private static int labelSpacing = ResourceStrings.getDimensionPixelSize(DimenIds.chart_label_spacing);

    /**
     * Padding on each side of a chip's text, computed once from the static dimensions when the
     * class is initialized.
     */
    private static final int totalPadding = labelGap + labelSpacing;

    private final Paint paint = new Paint();

    private ArrayList<Rect> labelRects;
    private Rect gearRect = new Rect();

    private Rect highlightRect = new Rect();

    public ChartLabels(LabelCallback callback) {
        this.callback = callback;
        DebugFlags.setupPaint(paint, fontSize);
    }

    /**
     * labelX is used as the top y of the row; -1 selects half the font spacing.
     */
    public void drawLabels(Canvas canvas, ChartColors style, int left, int labelX, boolean skipPainting) {
        if (labelX == -1) labelX = (int) (paint.getFontSpacing() / 2);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        String period = StudyPeriodHelper.translatePeriod(callback.getPeriod());
        List<String> primaryLabels = callback.getLabels();
        // An empty list is handled like null, so a single chip holding the period is drawn.
        if (primaryLabels != null && primaryLabels.isEmpty()) primaryLabels = null;

        int labelCount = primaryLabels == null ? 1 : primaryLabels.size();

        if (labelRects == null) {
            labelRects = new ArrayList<Rect>(labelCount);
        }
        if (labelRects.size() != labelCount) {
            labelRects.clear();
            for (int i = 0; i < labelCount; i++) {
                labelRects.add(new Rect());
            }
        }

        int paintHeight = (int) paint.getFontSpacing();
        int textOffset = paint.getFontMetricsInt().descent;
        int x = left;
        if (primaryLabels != null) {
            for (int i = 0; i < labelCount; i++) {
                String label = StudyPeriodHelper.translatePeriod(primaryLabels.get(i));

                Rect curRect = labelRects.get(i);
                drawLabel(canvas, style, curRect, x, labelX, label, period, skipPainting, paintHeight, textOffset);
                // An empty label leaves its rectangle unchanged, so x advances by that rectangle's
                // previous width.
                x += curRect.width();
            }

            int offset = labelSpacing / 2;
            Rect rect0 = labelRects.get(0);
            int labelHeight = rect0.height();
            int top = rect0.top;
            int right = x + labelSpacing;

            int bottom = top + labelHeight;

            // The gear is a square as tall as the first chip, placed labelSpacing to the right of
            // the last chip.
            gearRect.set(right, top, right + labelHeight, bottom);

            if (!skipPainting) {
                gearIcon.setBounds(gearRect);
                gearIcon.draw(canvas);
            }

            // After drawing, the gear and the chips are enlarged as touch targets. With
            // labelSpacing 8, offset is 4, so the gear grows by 12 on each side and delta is 12;
            // every chip then grows by 12 up and down to match the gear's height.
            gearRect.inset(-offset - labelSpacing, -offset - labelSpacing);
            int delta = (gearRect.height() - labelHeight) / 2;
            for (int i = 0; i < labelCount; i++) {
                labelRects.get(i).inset(0, -delta);
            }

            // The reported height uses the chip bottom before enlargement, and the width uses the
            // enlarged gear's right edge.
            callback.setHeight(bottom + 1);
            callback.setWidth(gearRect.right + 1);
        } else {
            // With no labels, the gear rect is emptied so hitTest cannot return GEAR, and the
            // period chip is drawn without a highlight comparison.
            gearRect.setEmpty();
            final Rect extraRect = labelRects.get(0);
            drawLabel(canvas, style, extraRect, x, labelX, period, null, skipPainting, paintHeight, textOffset);

            callback.setHeight(extraRect.bottom - totalPadding + 1);
            callback.setWidth(extraRect.right + 1);
        }
    }

    private float measureText(String label) {
        return paint.measureText(label);
    }

    private Rect drawLabel(Canvas canvas, ChartColors style, Rect r, int left, int labelX, String label, String periodFrom6Months, boolean skipPainting, int paintHeight, int textOffset) {
        if (AppLog.hasText(label)) {
            int labelWidth = (int) measureText(label);
            // Padding goes on both sides: text 50 wide, with gap 4 and spacing 8, gives
            // totalPadding 12 and a chip 74 wide and font spacing plus 24 tall.
            int totalWidth = totalPadding * 2;

            r.set(left, labelX, left + labelWidth + totalWidth, labelX + paintHeight + totalWidth);
            if (!skipPainting) {
                // The chip equal to the period gets an accent fill and base-colored text. Other
                // chips get accent text and a base fill, and that fill is drawn only when the
                // style's isHighlightVisible is false.
                boolean highlight = AppLog.sameText(label, periodFrom6Months);
                if (!style.isHighlightVisible() || highlight) {
                    highlightRect.set(r);
                    highlightRect.inset(labelSpacing, labelSpacing);
                    paint.setColor(highlight ? style.getAccentColor() : style.getBaseColor());
                    canvas.drawRect(highlightRect, paint);
                }

                paint.setColor(highlight ? style.getBaseColor() : style.getAccentColor());
                // The baseline is top plus padding plus font spacing minus descent, which keeps
                // descenders inside the chip.
                canvas.drawText(label, left + totalPadding, labelX + totalPadding + paintHeight - textOffset, paint);
            }
            return r;
        }
        return null;
    }

    /**
     * The event position and, when given, point must both lie in the same rectangle. The first
     * chip containing the event decides: it returns the untranslated label at that index, or falls
     * through to the gear check. The controller treats GEAR as a settings tap and any other text
     * as a bar size.
     */
    public String hitTest(MotionEvent event, PointF point) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (null == labelRects) {
            return null;
        }
        for (int i = 0, size = labelRects.size(); i < size; i++) {
            Rect rect = labelRects.get(i);
            boolean contains = rect.contains(x, y);
            if (contains) {
                if (point != null) {
                    contains = rect.contains((int) point.x, (int) point.y);
                }

                if (contains) {
                    List<String> curLabels = callback.getLabels();
                    if (curLabels != null && i < curLabels.size()) {
                        return curLabels.get(i);
                    }
                }
                break;
            }
        }

        boolean contains = gearRect.contains(x, y);
        if (contains && (point != null)) {
            contains = gearRect.contains((int) point.x, (int) point.y);
        }

        return contains ? "GEAR" : null;
    }
}
