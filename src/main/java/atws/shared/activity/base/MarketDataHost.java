package atws.shared.activity.base;

import atws.shared.ui.table.ExpandedRowData;

import marketdata.DataItem;

/**
 * A screen that shows market data rows.
 */
public interface MarketDataHost {

    /**
     * Told of the market data events of its rows.
     */
    interface Listener {
        /**
         * @return true when the delayed-data question is to be asked on this screen
         */
        boolean needMarketDataAvailabilityUpdates();

        void showDataAvailabilityDialog(String symbol, DataItem dataItem);

        void onExpandedRowDataUpdate(ExpandedRowData data);
    }
}
