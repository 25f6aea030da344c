/*
 * Wraps the SDK's check details as a transaction row and makes it Parcelable, so it can be written
 * to a Parcel and read back. writeToParcel and CREATOR must keep the same field order: timestamp,
 * amount, reference, sequence number, check number, account number, routing number, status
 * message, status, dirty flag. The parent account is not written, so a check rebuilt from a parcel
 * has its status but no account.
 */
package atws.ibkey.check;

import AlvoVik.CheckScanDetails;
import AlvoVik.TransactionData;

import android.os.Parcel;
import android.os.Parcelable;

import atws.directdebit.transaction.AbstractTransaction;
import atws.directdebit.transaction.DdAccount;

/**
 * A check deposited to an account, as a row of the direct debit list.
 */
public class DdCheck extends AbstractTransaction<CheckScanDetails> implements Parcelable {

    public DdCheck(CheckScanDetails data, DdAccount parent) {
        super(data, parent);
    }

    private DdCheck(CheckScanDetails data, TransactionStatus status) {
        super(data, status);
    }

    public String getAccountNumber() {
        return getData().accountNumber;
    }

    public String getRoutingNumber() {
        return getData().routingNumber;
    }

    /**
     * The check number serves as the row's transaction id.
     */
    @Override
    protected String getTransactionId() {
        return getData().checkNumber;
    }

    /** 9, or 10 while the check's details are being fetched. */
    @Override
    public int getViewType() {
        return getDirty() ? 10 : 9;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        CheckScanDetails data = getData();
        dest.writeLong(data.timestamp);
        // writeValue keeps the boxed amount, null included; the reader casts it back to Float, so
        // the two sides must agree on that type.
        dest.writeValue(data.amount);
        dest.writeString(data.reference);
        dest.writeLong(data.sequenceNumber);
        dest.writeString(data.checkNumber);
        dest.writeString(data.accountNumber);
        dest.writeString(data.routingNumber);
        dest.writeString(data.statusMessage);
        getStatus().writeToParcel(dest, flags);
        dest.writeByte((byte) (getDirty() ? 1 : 0));
    }

    public static final Parcelable.Creator<DdCheck> CREATOR = new Parcelable.Creator<DdCheck>() {
        @Override
        public DdCheck createFromParcel(Parcel in) {
            long timestamp = in.readLong();
            Float amount = (Float) in.readValue(Float.class.getClassLoader());
            String reference = in.readString();
            long sequenceNumber = in.readLong();
            String checkNumber = in.readString();
            String accountNumber = in.readString();
            String routingNumber = in.readString();
            String statusMessage = in.readString();
            TransactionStatus status = TransactionStatus.CREATOR.createFromParcel(in);
            // The SDK record is rebuilt with its transaction state taken from the restored status'
            // type and message, so record and status stay in step.
            CheckScanDetails data = new CheckScanDetails(timestamp, new TransactionData.TransactionState(status.getStateType(), status.getMessage()),
                    amount, reference, sequenceNumber, checkNumber, accountNumber, routingNumber, statusMessage);
            DdCheck check = new DdCheck(data, status);
            // The dirty flag travels as one byte: true writes 1, and any non-zero byte reads back
            // as true.
            check.setDirty(in.readByte() != 0);
            return check;
        }

        @Override
        public DdCheck[] newArray(int size) {
            return new DdCheck[size];
        }
    };
}
