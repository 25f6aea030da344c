/*
 * Defines the market data section's rows as shared row objects, each pairing a label resource with
 * a market data column, and groups them into per-contract-kind lists of all rows and of header
 * rows. toColumns turns a list into the column set the record must carry, and each row reads its
 * own column's text from the record in getValue, so one row object serves every list it appears
 * in.
 */
package atws.activity.contractdetails2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.control.OrderRecord;
import atws.app.R;
import atws.shared.resources.ResourceStrings;
import columns.ColumnIds;
import columns.ColumnSpec;

/**
 * A row of the market data section: its label and the market data column it shows. Each kind of
 * contract has its rows, the first of its header rows shown in the section's header.
 */
public class MarketDataRow {
    /**
     * One instance per column, shared by all the lists below: VOLUME in the stock list and in the
     * bond list is the same object.
     */
    private static final MarketDataRow VOLUME = new MarketDataRow(R.string.VOLUME, ColumnIds.VOLUME);
    private static final MarketDataRow OPEN = new MarketDataRow(R.string.CD_OPEN, ColumnIds.OPEN);
    private static final MarketDataRow HIGH = new MarketDataRow(R.string.CD_HIGH, ColumnIds.HIGH);
    private static final MarketDataRow LOW = new MarketDataRow(R.string.CD_LOW, ColumnIds.LOW);
    private static final MarketDataRow CLOSE = new MarketDataRow(R.string.CD_CLOSE, ColumnIds.CLOSE);
    private static final MarketDataRow MARK = new MarketDataRow(R.string.CD_MARK, ColumnIds.MARK_PRICE);
    private static final MarketDataRow BID_SIZE = new MarketDataRow(R.string.CD_BID_SIZE, ColumnIds.BID_SIZE);
    private static final MarketDataRow ASK_SIZE = new MarketDataRow(R.string.CD_ASK_SIZE, ColumnIds.ASK_SIZE);

    /**
     * Index and bond lists lead with CLOSE and have no bid or ask sizes; only the option and forex
     * lists hold MARK.
     */
    public static final List<MarketDataRow> STOCK_ROWS = rows(VOLUME, OPEN, HIGH, LOW, CLOSE, BID_SIZE, ASK_SIZE);
    public static final List<MarketDataRow> STOCK_HEADER_ROWS = rows(VOLUME);
    public static final List<MarketDataRow> OPTION_ROWS = rows(VOLUME, OPEN, HIGH, LOW, CLOSE, MARK, BID_SIZE, ASK_SIZE);
    public static final List<MarketDataRow> OPTION_HEADER_ROWS = rows(VOLUME);
    public static final List<MarketDataRow> FUTURE_ROWS = rows(VOLUME, OPEN, HIGH, LOW, CLOSE, BID_SIZE, ASK_SIZE);
    public static final List<MarketDataRow> FUTURE_HEADER_ROWS = rows(VOLUME);
    public static final List<MarketDataRow> FOREX_ROWS = rows(MARK, OPEN, HIGH, LOW, CLOSE);
    public static final List<MarketDataRow> FOREX_HEADER_ROWS = rows(MARK);
    public static final List<MarketDataRow> INDEX_ROWS = rows(CLOSE, OPEN, HIGH, LOW);
    public static final List<MarketDataRow> INDEX_HEADER_ROWS = rows(CLOSE);
    public static final List<MarketDataRow> BOND_ROWS = rows(CLOSE, OPEN, HIGH, LOW, VOLUME);
    public static final List<MarketDataRow> BOND_HEADER_ROWS = rows(CLOSE);

    private final int m_labelId;
    private final int m_column;

    private MarketDataRow(int labelId, int column) {
        m_labelId = labelId;
        m_column = column;
    }

    /**
     * The wrapper makes any add or remove on these public lists throw
     * UnsupportedOperationException instead of changing rows other screens share.
     */
    private static List<MarketDataRow> rows(MarketDataRow... rows) {
        return Collections.unmodifiableList(Arrays.asList(rows));
    }

    public String getLabel() {
        return ResourceStrings.getString(m_labelId);
    }

    /** The row's value in the record; empty while the record has none. */
    public String getValue(OrderRecord record) {
        String value = record.getFieldText(m_column);
        return value != null ? value : "";
    }

    /**
     * Columns are added in the list's order, so FOREX_ROWS yields MARK_PRICE, OPEN, HIGH, LOW,
     * CLOSE.
     */
    public static ColumnSpec toColumns(List<MarketDataRow> rows) {
        ColumnSpec spec = new ColumnSpec();
        for (MarketDataRow row : rows) {
            spec.add(row.m_column);
        }
        return spec;
    }
}
