/*
 * Defines a fixed set of PDF column identifiers as shared constants. Each constant's constructor
 * registers it in a static map under its id string, so forId can turn an id back into the same
 * instance and columns can be compared by reference. The map holds exactly the constants declared
 * in this class.
 */
package app.pdf;

import java.util.HashMap;

public class PdfColumn {

    /**
     * This must be declared before the constants. Static initializers run in source order, and
     * each constant's constructor writes into this map, which would still be null if it were
     * declared later.
     */
    private static final HashMap<String, PdfColumn> columnsById = new HashMap<>();

    public static final PdfColumn PS_STRATEGY = new PdfColumn("PS_STRATEGY");
    public static final PdfColumn PS_EXPECTED_PROFIT = new PdfColumn("PS_EXPECTED_PROFIT");
    public static final PdfColumn PS_SHARPE_RATIO = new PdfColumn("PS_SHARPE_RATIO");
    public static final PdfColumn PS_PRICE = new PdfColumn("PS_PRICE");
    public static final PdfColumn PS_PROBPROFIT = new PdfColumn("PS_PROBPROFIT");
    public static final PdfColumn PS_MAXIMUM_RETURN = new PdfColumn("PS_MAXIMUM_RETURN");
    public static final PdfColumn PS_MAXIMUM_PCT_RETURN = new PdfColumn("PS_MAXIMUM_PCT_RETURN");
    public static final PdfColumn PS_PROBMAXPROFIT = new PdfColumn("PS_PROBMAXPROFIT");
    public static final PdfColumn PS_MAXIMUM_LOSS = new PdfColumn("PS_MAXIMUM_LOSS");
    public static final PdfColumn PS_MAXIMUM_PCT_LOSS = new PdfColumn("PS_MAXIMUM_PCT_LOSS");
    public static final PdfColumn PS_PROBMAXLOSS = new PdfColumn("PS_PROBMAXLOSS");
    public static final PdfColumn PS_MARGIN_IMPACT = new PdfColumn("PS_MARGIN_IMPACT");
    public static final PdfColumn PS_DELTA = new PdfColumn("PS_DELTA");
    public static final PdfColumn PS_RETURN_RISK = new PdfColumn("PS_RETURN_RISK");
    public static final PdfColumn PS_BREAK_EVEN = new PdfColumn("PS_BREAK_EVEN");

    public static final PdfColumn PD_ACTION = new PdfColumn("PD_ACTION");
    public static final PdfColumn PD_RATIO = new PdfColumn("PD_RATIO");
    public static final PdfColumn PD_EXPIRY = new PdfColumn("PD_EXPIRY");
    public static final PdfColumn PD_STRIKE = new PdfColumn("PD_STRIKE");
    public static final PdfColumn PD_TYPE = new PdfColumn("PD_TYPE");
    public static final PdfColumn PD_DELTA = new PdfColumn("PD_DELTA");

    public static final PdfColumn PD_BID_ASK = new PdfColumn("PD_BID_ASK");
    public static final PdfColumn PD_SIZE = new PdfColumn("PD_SIZE");
    public static final PdfColumn PD_DATA_INDICATOR = new PdfColumn("PD_DATA_INDICATOR");

    private final String id;

    /**
     * An id used twice would replace the earlier mapping.
     */
    private PdfColumn(String id) {
        this.id = id;
        columnsById.put(id, this);
    }

    /**
     * Calling this static method initializes the class first, so every constant is registered
     * before the lookup. An unknown or null id returns null.
     */
    public static PdfColumn forId(String id) {
        return columnsById.get(id);
    }

    @Override
    public String toString() {
        return "PdfColId:" + id;
    }
}
