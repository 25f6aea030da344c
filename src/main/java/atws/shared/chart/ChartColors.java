package atws.shared.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ViewUtils;

/**
 * The colours a chart is painted with: background, price line, order lines by kind, positions.
 * A light palette by default, a dark one under a night theme.
 */
public class ChartColors {
    public static final ChartColors DEFAULT = new ChartColors(false);
    public static final ChartColors DARK = new ChartColors(true);

    private final boolean m_dark;

    private ChartColors(boolean dark) {
        m_dark = dark;
    }

    /** The dark palette under a night theme, or a screen in the app's dark theme (its background is dark). */
    public static ChartColors forContext(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES || Color.luminance(ViewUtils.getThemeColor(context, android.R.attr.colorBackground)) < 0.5f
                ? DARK : DEFAULT;
    }

    /**
     * Whether bitmaps of this palette need an alpha channel.
     */
    public boolean hasAlpha() {
        return false;
    }

    public int getBackgroundColor() {
        return m_dark ? Color.rgb(24, 24, 28) : Color.WHITE;
    }

    /** The theme of the palette's text, price, grid, accent and axis: dark ink on the light one, light on the dark one. */
    private ChartTheme theme() {
        return m_dark ? ChartTheme.lightTheme : ChartTheme.darkTheme;
    }

    public int getPriceColor() {
        return theme().getPriceColor();
    }

    public int getPriceTextColor() {
        return m_dark ? Color.BLACK : Color.WHITE;
    }

    public int getBuyColor() {
        return Color.rgb(30, 120, 220);
    }

    public int getSellColor() {
        return Color.rgb(220, 50, 50);
    }

    public int getLongColor() {
        return Color.rgb(40, 160, 80);
    }

    public int getShortColor() {
        return Color.rgb(200, 70, 40);
    }

    public int getLimitColor() {
        return Color.rgb(120, 80, 200);
    }

    public int getStopColor() {
        return Color.rgb(230, 140, 20);
    }

    public int getAlertColor() {
        return Color.rgb(230, 200, 20);
    }

    public int getNewLineColor() {
        return Color.rgb(0, 150, 150);
    }

    public int getNewLineTextColor() {
        return Color.WHITE;
    }

    public int getOrdersGroupColor() {
        return Color.GRAY;
    }

    public int getTextColor() {
        return theme().getTextColor();
    }

    public int getGridColor() {
        return theme().getGridColor();
    }

    public int getAxisColor() {
        return theme().getAxisColor();
    }

    /** Bars and candles of a rising period, and of a falling one: green and red, swapped by the settings' "Up red, down green". */
    public int getUpColor() {
        return PersistentSettings.instance.isInverseTickColor() ? Color.rgb(220, 50, 50) : Color.rgb(40, 160, 80);
    }

    public int getDownColor() {
        return PersistentSettings.instance.isInverseTickColor() ? Color.rgb(40, 160, 80) : Color.rgb(220, 50, 50);
    }

    /** The period labels: a label box in the base colour with text in the accent colour, swapped for the current one. */
    public int getBaseColor() {
        return getBackgroundColor();
    }

    public int getAccentColor() {
        return theme().getAccentColor();
    }

    /** Whether only the current period's label gets a box. */
    public boolean isHighlightVisible() {
        return true;
    }

    private static final int[] STUDY_COLORS = {Color.rgb(255, 140, 0), Color.rgb(150, 60, 200), Color.rgb(0, 150, 136), Color.rgb(121, 85, 72), Color.rgb(233, 30, 99)};

    /** The colour of a chart's n-th study. */
    public static int studyColor(int index) {
        return STUDY_COLORS[Math.abs(index) % STUDY_COLORS.length];
    }
}
