/*
 * Holds colors and typefaces for chart drawing, with two shared instances, darkTheme and
 * lightTheme, built once when the class loads. Each init method creates a fresh instance and
 * resolves its colors through ResourceStrings, so color resources must be available at class load.
 * Calling an init method again replaces the shared instance. Both themes use default typefaces
 * with a bold variant and differ only in text, price and accent colors.
 */
package atws.shared.chart;

import android.graphics.Typeface;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;

public class ChartTheme {
    /**
     * Public and mutable: a setter called on either shared instance changes it for every reader.
     */
    public static ChartTheme darkTheme;
    public static ChartTheme lightTheme;

    static {
        // Runs at class load, before any caller can read darkTheme or lightTheme.
        initDarkTheme();
        initLightTheme();
    }

    private int textColor;
    private int priceColor;
    private int gridColor;
    private int accentColor;
    private int axisColor;
    private Typeface titleTypeface;
    private Typeface labelTypeface;
    private Typeface valueTypeface;
    private Typeface boldTypeface;
    private Typeface axisTypeface;

    /**
     * Replaces darkTheme with a new instance, so references taken earlier keep the old one.
     */
    static void initDarkTheme() {
        darkTheme = new ChartTheme();
        darkTheme.setTextColor(ResourceStrings.getColor(AppResources.ColorIds.BLACK));
        darkTheme.setPriceColor(ResourceStrings.getColor(AppResources.ColorIds.BLACK));
        darkTheme.setGridColor(ResourceStrings.getColor(AppResources.ColorIds.GRAY));
        darkTheme.setAccentColor(ResourceStrings.getColor(AppResources.ColorIds.BLACK));
        darkTheme.setAxisColor(ResourceStrings.getColor(AppResources.ColorIds.GRAY));
        darkTheme.setTitleTypeface(Typeface.DEFAULT);
        darkTheme.setLabelTypeface(Typeface.DEFAULT);
        darkTheme.setValueTypeface(Typeface.DEFAULT);
        darkTheme.setBoldTypeface(Typeface.DEFAULT_BOLD);
        darkTheme.setAxisTypeface(Typeface.DEFAULT);
    }

    /**
     * Same as initDarkTheme but with white text, price and accent colors; the gray grid and axis
     * colors and all typefaces are the same.
     */
    static void initLightTheme() {
        lightTheme = new ChartTheme();
        lightTheme.setTextColor(ResourceStrings.getColor(AppResources.ColorIds.WHITE));
        lightTheme.setPriceColor(ResourceStrings.getColor(AppResources.ColorIds.WHITE));
        lightTheme.setGridColor(ResourceStrings.getColor(AppResources.ColorIds.GRAY));
        lightTheme.setAccentColor(ResourceStrings.getColor(AppResources.ColorIds.WHITE));
        lightTheme.setAxisColor(ResourceStrings.getColor(AppResources.ColorIds.GRAY));
        lightTheme.setTitleTypeface(Typeface.DEFAULT);
        lightTheme.setLabelTypeface(Typeface.DEFAULT);
        lightTheme.setValueTypeface(Typeface.DEFAULT);
        lightTheme.setBoldTypeface(Typeface.DEFAULT_BOLD);
        lightTheme.setAxisTypeface(Typeface.DEFAULT);
    }

    public int getTextColor() {
        return textColor;
    }

    public int getPriceColor() {
        return priceColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getAxisColor() {
        return axisColor;
    }

    public Typeface getBoldTypeface() {
        return boldTypeface;
    }

    /**
     * Setters store values as given; colors are packed ints from ResourceStrings.getColor and no
     * range check is done.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setPriceColor(int priceColor) {
        this.priceColor = priceColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
    }

    public void setTitleTypeface(Typeface titleTypeface) {
        this.titleTypeface = titleTypeface;
    }

    public void setLabelTypeface(Typeface labelTypeface) {
        this.labelTypeface = labelTypeface;
    }

    public void setValueTypeface(Typeface valueTypeface) {
        this.valueTypeface = valueTypeface;
    }

    public void setBoldTypeface(Typeface boldTypeface) {
        this.boldTypeface = boldTypeface;
    }

    public void setAxisTypeface(Typeface axisTypeface) {
        this.axisTypeface = axisTypeface;
    }
}
