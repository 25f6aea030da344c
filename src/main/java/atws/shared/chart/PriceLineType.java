/*
 * Gives each kind of chart trader line its colours and decides whether it reacts to touch. Each
 * constant supplies a primary colour from the chart colour scheme, usually chosen by the line's
 * order side or price type, and a secondary value that is either a colour or -1. isInteractive
 * returns false by default, true for price and attach_order lines, and the caller's own flag for
 * order lines.
 */
package atws.shared.chart;

import android.graphics.Color;

import control.OrderSide;

/**
 * Defines the types of lines drawn by the chart trader.
 */
public enum PriceLineType
{
    /**
     * Buy and sell sides take the buy and sell colours and side NONE takes the plain price colour;
     * a null side or any other side gives 0.
     */
    price{
        @Override
        public int getPrimaryValue(ChartColors chartColors, ChartTraderLine line) {
            final OrderSide side = line.getSide();
            if (side != null) {
                if (side.isBuy()) {
                    return chartColors.getBuyColor();
                } else if (side.isSell()) {
                    return chartColors.getSellColor();
                } else if (side == OrderSide.NONE) {
                    return chartColors.getPriceColor();
                }
            }
            return 0;
        }
        // Only a line with side NONE gets a text colour; every other price line returns -1.
        @Override
        public int getSecondaryValue(ChartColors chartColors, ChartTraderLine line) {
            final OrderSide side = line.getSide();
            if (side != null) {
                if (side == OrderSide.NONE) {
                    return chartColors.getPriceTextColor();
                }
            }
            return -1;
        }
        @Override
        public boolean isInteractive(boolean interactive) {return true;}
    },
    /**
     * Coloured by side through getOrderValue. Whether it takes touch follows the flag passed in,
     * while price lines always take it.
     */
    order{
        @Override
        public int getPrimaryValue(ChartColors chartColors, ChartTraderLine line) {
            return PriceLineType.getOrderValue(chartColors, line);
        }

        @Override
        public boolean isInteractive(boolean interactive) {return interactive;}

        @Override
        public int getSecondaryValue(ChartColors chartColors, ChartTraderLine line) {
            return -1;
        }
    },
    /**
     * Alert lines ignore the line's side and always use the alert colour, with black as the
     * secondary value; they keep the default non-interactive behaviour.
     */
    alert{
        @Override
        public int getPrimaryValue(ChartColors chartColors, ChartTraderLine line) {
            return chartColors.getAlertColor();
        }
        @Override
        public int getSecondaryValue(ChartColors chartColors, ChartTraderLine line) {
            return Color.BLACK;
        }
    },
    new_line {
        @Override
        public int getPrimaryValue(ChartColors chartColors, ChartTraderLine line) {
            return chartColors.getNewLineColor();
        }
        @Override
        public int getSecondaryValue(ChartColors chartColors, ChartTraderLine line) {
            return chartColors.getNewLineTextColor();
        }
    },
    /**
     * Limit and stop attachments get their own colours, and any other price type falls back to
     * gray.
     */
    attach_order{
        @Override
        public int getPrimaryValue(ChartColors chartColors, ChartTraderLine line) {
            final OrderPriceType type = line.getType();
            if (type == OrderPriceType.limit) {
                return chartColors.getLimitColor();
            } else if (type == OrderPriceType.stop) {
                return chartColors.getStopColor();
            } else {
                return Color.GRAY;
            }
        }
        @Override
        public boolean isInteractive(boolean interactive) { return true; }
        @Override
        public int getSecondaryValue(ChartColors chartColors, ChartTraderLine line) {
            return -1;
        }
    },
    /**
     * Positions use the same colouring as orders but keep the default false from isInteractive.
     */
    position{
        @Override
        public int getPrimaryValue(ChartColors chartColors, ChartTraderLine line) {
            return PriceLineType.getOrderValue(chartColors, line);
        }
        @Override
        public int getSecondaryValue(ChartColors chartColors, ChartTraderLine line) {
            return -1;
        }
    },
    orders_group{
        @Override
        public int getPrimaryValue(ChartColors chartColors, ChartTraderLine line) {
            return chartColors.getOrdersGroupColor();
        }
        @Override
        public int getSecondaryValue(ChartColors chartColors, ChartTraderLine line) {
            return -1;
        }
    };

    /**
     * Returns 0 for a null side or one that is neither buy nor sell, so side NONE gets no colour
     * here, unlike on price lines.
     */
    private static int getOrderValue(ChartColors chartColors, ChartTraderLine line) {
        final OrderSide side = line.getSide();
        if (side != null) {
            if (side.isBuy()) {
                return chartColors.getBuyColor();
            } else if (side.isSell()) {
                return chartColors.getSellColor();
            }
        }
        return 0;
    }

    public abstract int getPrimaryValue(ChartColors chartColors, ChartTraderLine line);

    public boolean isInteractive(boolean interactive) { return false; }

    public abstract int getSecondaryValue(ChartColors chartColors, ChartTraderLine line);
}
