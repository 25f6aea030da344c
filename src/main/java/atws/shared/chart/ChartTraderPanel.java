package atws.shared.chart;

/**
 * Actions on the chart trader side panel; prices are keyed by order price type.
 */
public interface ChartTraderPanel {
    void closeRightPanel();

    Object getCurrentPrice(OrderPriceType orderPriceType);

    void setPrice(OrderPriceType orderPriceType, double price);

    void showChartTrader(boolean show);
}
