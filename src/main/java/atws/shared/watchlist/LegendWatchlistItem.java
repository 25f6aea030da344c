package atws.shared.watchlist;

import atws.shared.activity.watchlist.QuotePageType;
import ccp.WatchlistItem;
import chart.ChartLegend;

/**
 * A scanner saved with the old chart legends, offered to the cloud storage as a new scanner.
 */
public class LegendWatchlistItem implements WatchlistItem {
    private final ChartLegend m_legend;

    public LegendWatchlistItem(ChartLegend legend) {
        m_legend = legend;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getHash() {
        return null;
    }

    @Override
    public String getName() {
        return m_legend.getName();
    }

    @Override
    public QuotePageType getType() {
        return QuotePageType.SCANNER;
    }

    @Override
    public String getParams() {
        return m_legend.getParams();
    }
}
