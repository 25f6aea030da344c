package atws.directdebit.transaction;

import AlvoVik.TransactionData;
import AlvoVik.TransactionInfo;

import android.os.Parcel;
import android.os.Parcelable;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;

import java.text.DateFormat;
import java.util.Date;

/**
 * A transaction bound to an account. It can represent a compound action (if the {@link TransactionInfo#children}
 * is not {@code null}) or a simple one (if the
 * {@link TransactionInfo#children} is {@code null}).
 */
public class NestedTransaction extends AbstractTransaction<TransactionInfo> implements Parcelable {
    /**
     * @see TransactionInfo#nested
     */
    private boolean nested;

    /**
     * @see TransactionInfo#hidden
     */
    @Deprecated
    private boolean hidden;

    /**
     * @see TransactionInfo#expanded
     */
    private boolean expanded;

    /**
     * @see TransactionInfo#selected
     */
    private boolean selected;

    /**
     * The nested actions.
     */
    private NestedTransaction[] children;


    /**
     * The date shown in the update required and update possible titles.
     */
    public long getUpdateDate() {
        // The update date is treated as milliseconds since the epoch, as formatWithDate turns it
        // into a Date.
        return getData().updateDate;
    }

    /**
     * Children list is expanded and visible.
     */
    public boolean getExpanded() {
        return expanded;
    }

    /**
     * Transaction is selected.
     */
    public boolean getSelected() {
        return selected;
    }

    public NestedTransaction[] getChildren() {
        return children;
    }

    @Override
    public int getViewType() {
        // Non-nested rows always report view type 1. Nested rows switch between 3 and 4 with the
        // dirty flag, so setDirty changes the reported view type.
        return nested
                ? (getDirty()
                        ? 4
                        : 3)
                : 1;
    }

    /**
     * Writes object's fields into a {@link Parcel}.
     *
     * @param item   The object to serialize.
     * @param target The destination {@code Parcel}.
     *
     * @see #readTransaction(Parcel)
     */
    private static void writeFields(final NestedTransaction item, final Parcel target) {
        // The write order here is the read order in readTransaction. A field added, removed or
        // moved in one place must be changed in the other, or every later field is read shifted.
        target.writeLong(item.getRawTimestamp());
        target.writeFloat(item.getAmount());
        target.writeString(item.getDescription());
        // getTimestamp is the sequence-number-based value, or Long.MIN_VALUE when unset. It is not
        // the raw data timestamp written first.
        target.writeLong(item.getTimestamp());
        target.writeString(item.getData().transactionId);
        target.writeLong(item.getData().updateDate);
    }

    /**
     * Restores the {@link TransactionInfo} data from a {@link Parcel}.
     *
     * @param source The source {@code Parcel}
     *
     * @see #writeFields(NestedTransaction, Parcel)
     */
    private static TransactionInfo readTransaction(final Parcel source) {
        // Reads in exactly the order writeFields writes: raw timestamp, amount, description,
        // derived timestamp, transaction id, update date. All remaining constructor arguments are
        // passed as null.
        final long sequenceNumber = source.readLong();
        final float monetaryAmount = source.readFloat();
        final String reference = source.readString();
        final long sequenceNumberTime = source.readLong();
        final String orderRef = source.readString();
        final long timestamp = source.readLong();
        return new TransactionInfo(sequenceNumber,
                null,
                monetaryAmount,
                reference,
                orderRef,
                sequenceNumberTime,
                timestamp,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Creates an {@link NestedTransaction} this is bound to the given {@code account} and binds it.
     *
     * @param data   the {@link TransactionInfo} model.
     * @param parent the parent account.
     */
    public NestedTransaction(final TransactionInfo data, final DdAccount parent) {
        super(data, parent);
        // Runs after super so that getParent() is already set for the children built in applyData.
        applyData(data);
    }

    private NestedTransaction(final Parcel source) {
        // The status is read right after the transaction fields, then the five flag bytes and the
        // children, mirroring writeToParcel. applyData is not called, so flags and children come
        // only from the parcel, and the parent stays null until setParent.
        super(readTransaction(source), TransactionStatus.CREATOR.createFromParcel(source));
        setDirty(source.readByte() != 0);
        nested = source.readByte() != 0;
        hidden = source.readByte() != 0;
        expanded = source.readByte() != 0;
        selected = source.readByte() != 0;
        // Children are restored recursively through CREATOR.
        children = source.createTypedArray(CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * See {@link android.os.Parcelable#writeToParcel(Parcel, int)}.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        writeFields(this, dest);
        // Order must match the Parcel constructor: status, dirty, nested, hidden, expanded,
        // selected, children.
        getStatus().writeToParcel(dest, flags);
        dest.writeByte((byte) (getDirty() ? 1 : 0));
        dest.writeByte((byte) (nested ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeTypedArray(children, flags);
    }

    private boolean resolveFlag(boolean resolved, Boolean fromData) {
        // A null flag in the incoming data keeps the current value, so a partial update never
        // resets a flag to false.
        return fromData != null ? fromData : resolved;
    }
    /**
     * Applies the flags and the nested actions of the given {@code data} object.
     *
     * @param data the details to apply.
     */
    private void applyData(TransactionInfo data) {
        nested = resolveFlag(nested, data.nested);
        hidden = resolveFlag(hidden, data.hidden);
        expanded = resolveFlag(expanded, data.expanded);
        selected = resolveFlag(selected, data.selected);
        // Unlike the flags, children are always rebuilt. Null children in the data yield an empty
        // array and drop any previous children along with their flags. The array is never null
        // after this.
        children = new NestedTransaction[data.children == null ? 0 : data.children.size()];
        for (int index = 0; index < children.length; index++) {
            // Each child gets this transaction's parent account and builds its own children the
            // same way.
            children[index] = new NestedTransaction(data.children.get(index), getParent());
        }
    }

    private String formatWithDate(int valueId, DateFormat dateFormat) {
        return ResourceStrings.getString(valueId, new Object[]{dateFormat.format(new Date(getData().updateDate))});
    }

    @Override
    protected String getTransactionId() {
        return getData().transactionId;
    }

    @Override
    protected String getStatusText(DateFormat dateFormat) {
        String result;
        // Pending always shows the update-required title with the update date. Processed shows the
        // update-possible title only when nested. Every other case falls back to the plain state
        // text.
        if (getState() == TransactionData.TransactionState.TransactionStateType.PENDING) {
            result = formatWithDate(AppResources.StringKey.IBKEY_DIRECTDEBIT_UPDATE_REQUIED_TITLE, dateFormat);
        } else if (getState() == TransactionData.TransactionState.TransactionStateType.PROCESSED && nested) {
            result = formatWithDate(AppResources.StringKey.IBKEY_DIRECTDEBIT_UPDATE_POSSIBLE_TITLE, dateFormat);
        } else {
            result = super.getStatusText(dateFormat);
        }
        return result;
    }

    /**
     * Sets an account associated with this transaction and its nested actions.
     */
    @Override
    public void setParent(final DdAccount account) {
        super.setParent(account);
        // Each child passes the account on to its own children in turn.
        for (int i = children.length - 1; i >= 0; i--) {
            children[i].setParent(account);
        }
    }

    @Override
    public void update(TransactionInfo data) {
        super.update(data);
        // super.update clears the cached texts and rebinds the status first. Flags and children
        // are applied after it.
        applyData(data);
    }

    public static final Parcelable.Creator<NestedTransaction> CREATOR = new Parcelable.Creator<NestedTransaction>() {

        @Override
        public NestedTransaction createFromParcel(final Parcel source) {
            return create(source);
        }

        @Override
        public NestedTransaction[] newArray(final int size) {
            return createArray(size);
        }

        /**
         * Deserializes a {@code NestedTransaction} from a {@link Parcel} as a part of the
         * {@link NestedTransaction#writeToParcel(Parcel, int)} protocol.
         *
         * @param source The source {@code Parcel}.
         *
         * @return The new {@code NestedTransaction}.
         */
        public NestedTransaction create(final Parcel source) {
            return new NestedTransaction(source);
        }

        /**
         * Returns a new array of {@code NestedTransaction}s of the given {@code size}
         *
         * @param size the number elements to allocate in the array.
         *
         * @return the new array.
         *
         * @see #create(Parcel)
         */
        public NestedTransaction[] createArray(final int size) {
            return new NestedTransaction[size];
        }
    };

}
