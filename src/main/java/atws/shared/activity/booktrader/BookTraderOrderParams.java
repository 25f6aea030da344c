package atws.shared.activity.booktrader;

import java.util.ArrayList;
import java.util.List;

import app.orders.ContractOrder;
import contract.ContractInfo;
import orders.OrderType;

/**
 * The book trader's order parameters of a security type: the quantity, the offsets of the profit
 * target, of the stop and of the stop limit from the order's price, the stop's order type, the simple
 * mode and whether an order is confirmed before it goes. They are kept for the session, one row per
 * security type.
 */
public class BookTraderOrderParams {
    private static final ArrayList<BookTraderOrderParams> s_rows = new ArrayList<>();

    private final String m_secType;
    private int m_quantity;
    private double m_targetOffset;
    private double m_stopOffset;
    private double m_stopLimitOffset;
    private String m_stopType = OrderType.STOP.getCode();
    private boolean m_simpleMode;
    private boolean m_mirrored = true;

    /** The rows kept so far. */
    public static ArrayList<BookTraderOrderParams> all() {
        synchronized (s_rows) {
            return new ArrayList<>(s_rows);
        }
    }

    public static void saveRows(List<BookTraderOrderParams> rows) {
        synchronized (s_rows) {
            s_rows.clear();
            s_rows.addAll(rows);
        }
    }

    /** New parameters for a security type: the contract's default quantity, offsets of 10 and 20 price increments. */
    public BookTraderOrderParams(ContractInfo secType, ContractOrder contract) {
        m_secType = secType.getKey();
        Double quantity = contract != null ? contract.getDefaultQuantity() : null;
        m_quantity = quantity != null ? quantity.intValue() : 100;
        double step = contract != null ? Double.parseDouble(contract.formatIncrement(0)) : 0.01;
        m_targetOffset = 20 * step;
        m_stopOffset = 10 * step;
        m_stopLimitOffset = step;
    }

    public String getSecType() {
        return m_secType;
    }

    public int quantity() {
        return m_quantity;
    }

    /** An emptied field (null) leaves no quantity (0), which the entry does not send. */
    public void setQuantity(Integer quantity) {
        m_quantity = quantity != null ? quantity : 0;
    }

    public double targetOffset() {
        return m_targetOffset;
    }

    /** An emptied offset field (null) keeps the offset as it was; so do the stop's and the stop limit's. */
    public void setTargetOffset(Double offset) {
        m_targetOffset = offset != null ? offset : m_targetOffset;
    }

    public double stopOffset() {
        return m_stopOffset;
    }

    public void setStopOffset(Double offset) {
        m_stopOffset = offset != null ? offset : m_stopOffset;
    }

    public double stopLimitOffset() {
        return m_stopLimitOffset;
    }

    public void setStopLimitOffset(Double offset) {
        m_stopLimitOffset = offset != null ? offset : m_stopLimitOffset;
    }

    /** The code of the stop's order type (STP or STP LMT). */
    public String stopType() {
        return m_stopType;
    }

    public void setStopType(String code) {
        m_stopType = code;
    }

    public boolean isSimple() {
        return m_simpleMode;
    }

    public void setSimpleMode(boolean simple) {
        m_simpleMode = simple;
    }

    /** Whether an order is confirmed before it goes. */
    public boolean isMirroredDefault() {
        return m_mirrored;
    }

    public void setMirrored(boolean mirrored) {
        m_mirrored = mirrored;
    }
}
