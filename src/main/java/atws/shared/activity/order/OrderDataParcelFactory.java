/*
 * Carries order values between screens in a Bundle that it wraps and writes whole into a Parcel.
 * fromOrder reads an order's fields and stores only the non-null ones, so each getter returns null
 * for any field that was missing. Numbers are stored as doubles, booleans as booleans and
 * everything else as strings. A Parcel is read back into a new instance by CREATOR through the
 * constructor.
 */
package atws.shared.activity.order;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Order values handed to another screen (the assistant's order proposal) in an intent: size, prices,
 * time in force, allocation. Absent values read as null.
 */
public class OrderDataParcelFactory implements Parcelable {
    public static final String ORDER_TYPE = "OT";
    public static final String SIZE = "SIZE";
    public static final String CASH_QUANTITY = "CASH_QUANTITY";
    public static final String TIF = "TIF";
    public static final String LIMIT_PRICE = "LP";
    public static final String DISPLAY_SIZE = "DSZ";
    public static final String STOP_PRICE = "SP";
    public static final String TRAILING_AMOUNT = "TA";
    public static final String TRAILING_UNIT = "TU";
    public static final String ORTHOGONAL = "ORTH";
    public static final String TRIGGER_TIME = "TT";
    public static final String ROA = "ROA";
    public static final String OUTSIDE_RTH = "ORTH_RTH";
    public static final String ROP = "ROP";
    public static final String ALLOCATION_ID = "ALLOC_ID";
    public static final String ALLOCATION_METHOD = "ALLOC_MTH";
    public static final String ALLOCATION_PCT = "ALLOC_PCT";
    public static final String SIDE = "SIDE";

    /**
     * This class's own copy of the values, never null; writeToParcel writes it as one Bundle.
     */
    private final Bundle m_values;

    public OrderDataParcelFactory(Bundle values) {
        // A null bundle gives an empty one, so every getter returns null; otherwise the Bundle
        // copy keeps later changes to the caller's bundle out of this one.
        m_values = values == null ? new Bundle() : new Bundle(values);
    }

    /** The order's fields that a copy of it starts from. */
    public static OrderDataParcelFactory fromOrder(app.orders.OrderView order) {
        Bundle values = new Bundle();
        // The order type is stored only when the order spec is an OrderTypeHolder; otherwise put
        // skips the null and ORDER_TYPE stays absent.
        put(values, ORDER_TYPE, order.getOrderSpec() instanceof app.orders.OrderTypeHolder ? ((app.orders.OrderTypeHolder) order.getOrderSpec()).getKey() : null);
        // Passes through put, so a size of Integer 100 is stored as the double 100.0 and getSize
        // returns a Double.
        put(values, SIZE, order.getTotalSize());
        put(values, TIF, order.getFieldText());
        put(values, LIMIT_PRICE, order.getLimitPrice());
        put(values, STOP_PRICE, order.getCountText());
        // DISPLAY_SIZE is taken from getSourceText and STOP_PRICE above from getCountText; the key
        // names do not match these getters.
        put(values, DISPLAY_SIZE, order.getSourceText());
        put(values, TRAILING_AMOUNT, order.getTrailingAmount());
        put(values, TRAILING_UNIT, order.getTrailingAmountUnit());
        put(values, ROP, order.getPercentValue());
        put(values, OUTSIDE_RTH, order.getDetailText());
        // SIDE is stored through put here, as a string, or a double for a number, while setSide
        // stores a char, so getSide may return either type.
        put(values, SIDE, order.getIndicator());
        return new OrderDataParcelFactory(values);
    }

    /**
     * Order of checks: numbers become doubles, booleans stay booleans, anything else becomes its
     * toString, and null is not stored at all.
     */
    private static void put(Bundle values, String key, Object value) {
        if (value instanceof Number) {
            values.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            values.putBoolean(key, (Boolean) value);
        } else if (value != null) {
            values.putString(key, value.toString());
        }
    }

    public void setSide(char side) {
        m_values.putChar(SIDE, side);
    }

    private Object get(String key) {
        return m_values.get(key);
    }

    public Object getOrderType() { return get(ORDER_TYPE); }

    public Object getSize() { return get(SIZE); }

    /**
     * CASH_QUANTITY is never set by fromOrder, so it is null unless the bundle given to the
     * constructor holds it; a non-Boolean value there makes the cast throw.
     */
    public Boolean isCashQuantity() { return (Boolean) get(CASH_QUANTITY); }

    public Object getTimeInForce() { return get(TIF); }

    public Object getLimitPrice() { return get(LIMIT_PRICE); }

    public Object getDisplaySize() { return get(DISPLAY_SIZE); }

    public Object getStopPrice() { return get(STOP_PRICE); }

    public Object getTrailingAmount() { return get(TRAILING_AMOUNT); }

    public Object getTrailingUnit() { return get(TRAILING_UNIT); }

    public Object getOrthogonal() { return get(ORTHOGONAL); }

    public Object getTriggerTime() { return get(TRIGGER_TIME); }

    public Object getRoa() { return get(ROA); }

    public Object getOutsideRth() { return get(OUTSIDE_RTH); }

    public Object getRop() { return get(ROP); }

    public Object getAllocationId() { return get(ALLOCATION_ID); }

    public Object getAllocationMethod() { return get(ALLOCATION_METHOD); }

    public Object getAllocationPct() { return get(ALLOCATION_PCT); }

    public Object getSide() { return get(SIDE); }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(m_values);
    }

    public static final Creator<OrderDataParcelFactory> CREATOR = new Creator<OrderDataParcelFactory>() {
        @Override
        public OrderDataParcelFactory createFromParcel(Parcel in) {
            // Uses this class's loader to read the Bundle; a null result becomes an empty Bundle
            // in the constructor.
            return new OrderDataParcelFactory(in.readBundle(OrderDataParcelFactory.class.getClassLoader()));
        }

        @Override
        public OrderDataParcelFactory[] newArray(int size) {
            return new OrderDataParcelFactory[size];
        }
    };
}
