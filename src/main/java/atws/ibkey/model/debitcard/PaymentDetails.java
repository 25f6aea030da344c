package atws.ibkey.model.debitcard;

import AlvoVik.TransactionType;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card payment to authorize: how it is made, the merchant, the amount and the transaction's
 * code (the merchant's id for a pre-authorization).
 */
public class PaymentDetails implements Parcelable {
    private final TransactionType m_type;
    private String m_merchant;
    private String m_amount;
    private String m_transactionCode;

    public PaymentDetails(TransactionType type) {
        m_type = type;
    }

    public TransactionType getType() {
        return m_type;
    }

    public String getMerchant() {
        return m_merchant;
    }

    public void setMerchant(String merchant) {
        m_merchant = merchant;
    }

    public String getAmount() {
        return m_amount;
    }

    public void setAmount(String amount) {
        m_amount = amount;
    }

    public String getTransactionCode() {
        return m_transactionCode;
    }

    public void setTransactionCode(String transactionCode) {
        m_transactionCode = transactionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_type.name());
        dest.writeString(m_merchant);
        dest.writeString(m_amount);
        dest.writeString(m_transactionCode);
    }

    public static final Parcelable.Creator<PaymentDetails> CREATOR = new Parcelable.Creator<PaymentDetails>() {
        @Override
        public PaymentDetails createFromParcel(Parcel in) {
            PaymentDetails details = new PaymentDetails(TransactionType.valueOf(in.readString()));
            details.m_merchant = in.readString();
            details.m_amount = in.readString();
            details.m_transactionCode = in.readString();
            return details;
        }

        @Override
        public PaymentDetails[] newArray(int size) {
            return new PaymentDetails[size];
        }
    };
}
