/*
 * Paints one study series over a chart slice in one of three modes: a stroked path through the
 * closes, filled bars up from the slice's bottom pixel, or filled bars from the pixel of value
 * zero. ChartPaintable.draw sets the canvas and colours before it calls the draw here. The loop
 * returns false as soon as isRunning turns false.
 */
package atws.shared.chart;

import android.graphics.Paint;
import android.graphics.Path;

import app.chart.ChartBars;
import app.chart.ChartData;
import app.chart.ChartSlice;
import app.chart.ChartState;
import app.chart.Scaler;
import study.StudyBarSettings.BarMode;

/**
 * One line of a study, painted over the chart's bars in its mode: a line through its values, bars
 * up from the slice's bottom, or bars from zero.
 */
public class ChartBar extends ChartPaintable {
    private final int m_barSize;
    private final BarMode m_mode;
    private final int m_studyIndex;

    public ChartBar(ChartData data, int barSize, BarMode mode, int studyIndex) {
        // The series counts as visible only when its data has at least one bar, and its colour
        // cycles through the study palette by index.
        super(data, true, new Style(ChartColors.studyColor(studyIndex), data.getBarCount() > 0));
        m_barSize = barSize;
        m_mode = mode;
        m_studyIndex = studyIndex;
    }

    public BarMode getMode() {
        return m_mode;
    }

    @Override
    public boolean draw(float xd, ChartState chartState, ChartSlice slice) {
        ChartData data = getData();
        Scaler x = slice.getPrimaryScaler();
        Scaler y = slice.getScaler();
        Paint paint = paint();
        paint.setColor(getStyle().getColor());
        paint.setStrokeWidth(2);
        Path path = new Path();
        boolean started = false;
        for (int i = 0, n = data.getBarCount(); i < n; i++) {
            if (!isRunning()) {
                return false;
            }
            ChartBars.ChartBar bar = data.getBarAt(i);
            // A close of Long.MAX_VALUE marks a bar without a value and is skipped, so in LINE
            // mode the path joins the values on either side of it.
            if (bar.getClose() == Long.MAX_VALUE) {
                continue;
            }
            float px = x.toPixelFloat(i);
            float py = y.toPixelFloat(bar.getClose());
            if (m_mode == BarMode.LINE) {
                if (started) {
                    path.lineTo(px, py);
                } else {
                    path.moveTo(px, py);
                    started = true;
                }
            } else {
                // Bars from zero start at the pixel of value 0, and the others at yMin, the
                // slice's bottom pixel. Min and max order the rectangle, so a bar below its base
                // still draws.
                float base = m_mode == BarMode.ZERO_BAR ? y.toPixelFloat(0) : slice.getYMin();
                // Half width is 35% of a bar, at least 1 pixel: with xd 10 each bar is 7 pixels
                // wide.
                float half = Math.max(1f, xd * 0.35f);
                paint.setStyle(Paint.Style.FILL);
                canvas().drawRect(px - half, Math.min(py, base), px + half, Math.max(py, base), paint);
            }
        }
        // Only a path with a first point is stroked, and the bar modes never start one.
        if (started) {
            paint.setStyle(Paint.Style.STROKE);
            canvas().drawPath(path, paint);
        }
        return true;
    }

    @Override
    public String toString() {
        return "ChartBar[study " + m_studyIndex + " " + m_mode + " " + m_barSize + "min " + getData().getBarCount() + " values]";
    }
}
