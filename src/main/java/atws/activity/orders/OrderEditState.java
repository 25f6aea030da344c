/*
 * Holds the order ticket's view state and saves it through Parcelable, so it can be rebuilt from a
 * Parcel. The Parcel constructor reads values in exactly the order writeToParcel writes them: nine
 * flags as ints, the message, the flag array, the side as a one-char array, then fractional and
 * ready. The ticket-specific aliases near the end read and write the same fields as the generic
 * accessors, so both names change one value. A null or empty message and a null or empty flag
 * array are written as placeholders and read back as null.
 */
package atws.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import utils.AppLog;

/**
 * Wraps main {@link OrderEditActivity} state.
 */
public class OrderEditState implements Parcelable {
    /**
     * Order side as a char; zero until it is set or restored.
     */
    private char side;
    /**
     * active and ready start true in a fresh state; a restored state takes both from the parcel.
     */
    private boolean active = true;

    private boolean ready = true;
    private boolean dirty;
    private boolean expanded;
    private boolean adjustable;
    private boolean editable;
    private boolean previewed;
    private boolean inlinePrice;
    private boolean flags;
    private boolean fractional;
    private boolean confirmed;
    private String message;
    /**
     * Null when unset; an empty array does not survive a parcel round trip and comes back as null.
     */
    private boolean[] flagArray;

    public OrderEditState() {
        super();
    }

    /**
     * Needed for {@link Parcelable}.
     *
     * @param in incoming state.
     */
    protected OrderEditState(Parcel in) {
        // The read order must match writeToParcel exactly; changing one without the other shifts
        // every later value.
        active = readFlag(in);
        adjustable = readFlag(in);
        confirmed = readFlag(in);
        dirty = readFlag(in);
        editable = readFlag(in);
        expanded = readFlag(in);
        previewed = readFlag(in);
        flags = readFlag(in);
        inlinePrice = readFlag(in);

        String incomeMessage = in.readString();
        // writeToParcel writes "" for a null or empty message, so a round trip turns both into
        // null.
        message = AppLog.isEmpty(incomeMessage) ? null : incomeMessage;
        boolean[] flagsFromStream = in.createBooleanArray();
        // A zero-length array, which writeToParcel writes for null, becomes null again here.
        flagArray = flagsFromStream != null && flagsFromStream.length > 0 ? flagsFromStream : null;
        // The side travels as a one-element char array; readCharArray fills the given array, whose
        // length must match the written length of 1.
        char[] orderSides = new char[1];
        in.readCharArray(orderSides);
        side = orderSides[0];
        fractional = readFlag(in);
        ready = readFlag(in);
    }

    /**
     * Any int other than 1 reads as false; toInt only writes 0 and 1.
     */
    private static boolean readFlag(Parcel in) {
        return in.readInt() == 1;
    }

    /**
     * Android looks up CREATOR to rebuild parcelled instances; createFromParcel and newArray
     * delegate to the two helper methods.
     */
    public static final Creator<OrderEditState> CREATOR = new Creator<OrderEditState>() {
        public OrderEditState createInstance(Parcel in) {
            return new OrderEditState(in);
        }

        @Override
        public OrderEditState createFromParcel(Parcel in) {
            return createInstance(in);
        }

        public OrderEditState[] createArray(int size) {
            return new OrderEditState[size];
        }

        @Override
        public OrderEditState[] newArray(int size) {
            return createArray(size);
        }
    };

    public boolean isActive() {
        return active;
    }

    public boolean isAdjustable() {
        return adjustable;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isPreviewed() {
        return previewed;
    }

    public boolean[] getFlags() {
        return flagArray;
    }

    public boolean isInlinePrice() {
        return inlinePrice;
    }

    public char getSide() { return side; }

    public String getMessage() {
        return message;
    }

    public boolean isFractional() {
        return fractional;
    }

    public boolean isReady() {
        return ready;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAdjustable(boolean adjustable) {
        this.adjustable = adjustable;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setPreviewed(boolean previewed) {
        this.previewed = previewed;
    }

    public void setFlags(boolean[] flagArray) { this.flagArray = flagArray; }

    public void setInlinePrice(boolean inlinePrice) {
        this.inlinePrice = inlinePrice;
    }

    public void setSide(char side) { this.side = side; }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setFractional(boolean fractional) {
        this.fractional = fractional;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    // The ticket's own names for the values it keeps here: its partition, its headers' and chart trader's states, its
    // advanced options, and its cash-quantity flag in the single boolean flags, apart from ready.
    public String getPartitionId() { return message; }

    /**
     * The partition id shares the message field, so setMessage and setPartitionId overwrite each
     * other.
     */
    public void setPartitionId(String partitionId) { message = partitionId; }

    public boolean isLegsExpanded() { return expanded; }

    public void setLegsExpanded(boolean legsExpanded) { expanded = legsExpanded; }

    /**
     * Stored in active, which starts true, so a fresh state reports performance details as
     * expanded.
     */
    public boolean isPerformanceDetailsExpanded() { return active; }

    public void setPerformanceDetailsExpanded(boolean performanceDetailsExpanded) { active = performanceDetailsExpanded; }

    public boolean isBondDetailsExpanded() { return dirty; }

    public void setBondDetailsExpanded(boolean bondDetailsExpanded) { dirty = bondDetailsExpanded; }

    public boolean isComparableBondsExpanded() { return adjustable; }

    public void setComparableBondsExpanded(boolean comparableBondsExpanded) { adjustable = comparableBondsExpanded; }

    /**
     * The chart trader state and isConfirmed read the same confirmed field.
     */
    public boolean isChartTraderShown() { return confirmed; }

    public void setChartTraderShown(boolean chartTraderShown) { confirmed = chartTraderShown; }

    /**
     * Stored in inlinePrice, which isInlinePrice reads.
     */
    public void setAdvancedOptionsVisible(boolean advancedOptionsVisible) { inlinePrice = advancedOptionsVisible; }

    /**
     * Stored in the single boolean field flags, not in flagArray.
     */
    public void setCashQtyEnabled(boolean cashQtyEnabled) { flags = cashQtyEnabled; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(toInt(this.active));
        dest.writeInt(toInt(this.adjustable));
        dest.writeInt(toInt(this.confirmed));
        dest.writeInt(toInt(this.dirty));
        dest.writeInt(toInt(this.editable));
        dest.writeInt(toInt(this.expanded));
        dest.writeInt(toInt(this.previewed));
        // this.flags is the field; the method's flags parameter is not written.
        dest.writeInt(toInt(this.flags));
        dest.writeInt(toInt(this.inlinePrice));
        dest.writeString(AppLog.isNotEmpty(message) ? message : "");
        dest.writeBooleanArray(flagArray != null ? flagArray : new boolean[0]);
        // Written as a one-element array to match the fixed-length read in the Parcel constructor.
        dest.writeCharArray(new char[] { side });
        dest.writeInt(toInt(this.fractional));
        dest.writeInt(toInt(this.ready));
    }

    private static int toInt(boolean flag) {return flag ? 1 : 0;}

    @Override
    public int describeContents() {
        return 0;
    }
}
