package atws.shared.chart;

import android.content.Context;

import app.chart.ChartType;
import app.study.ChartDataSource;

/**
 * What a chart is painted from: its data (bars and studies), its chart type, whether studies are
 * shown, and the chart trader whose lines go on it.
 */
public class ChartDataBuilder {
    private static final int MIN_BAR_WIDTH_DP = 3;

    private final ChartDataSource m_data;
    private final boolean m_showStudies;
    private final ChartType m_chartType;
    private final boolean m_fullScreen;
    private final ChartTraderModel m_trader;

    public ChartDataBuilder(ChartDataSource data, boolean showStudies, ChartType chartType, boolean fullScreen, ChartTraderModel trader) {
        m_data = data;
        m_showStudies = showStudies;
        m_chartType = chartType;
        m_fullScreen = fullScreen;
        m_trader = trader;
    }

    /**
     * Width of one bar in pixels: wide enough for the labels' text at small bar sizes.
     */
    public static int computeBarWidth(Context context, int textSize, String barSizeKey) {
        float density = context.getResources().getDisplayMetrics().density;
        int min = Math.round(MIN_BAR_WIDTH_DP * density);
        return Math.max(min, textSize / 2);
    }

    public ChartDataSource getData() {
        return m_data;
    }

    public int getBarCount() {
        return m_data.getBarCount();
    }

    public ChartType getChartType() {
        return m_chartType;
    }

    public boolean isShowStudies() {
        return m_showStudies;
    }

    public boolean isFullScreen() {
        return m_fullScreen;
    }

    public ChartTraderModel getTrader() {
        return m_trader;
    }
}
