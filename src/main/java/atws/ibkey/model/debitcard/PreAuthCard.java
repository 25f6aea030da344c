package atws.ibkey.model.debitcard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A debit card as the card screens show it: its number (PRN) and whether the user disabled it.
 */
public class PreAuthCard implements Parcelable {
    private final String m_prn;
    private boolean m_disabled;

    public PreAuthCard(String prn, boolean disabled) {
        m_prn = prn;
        m_disabled = disabled;
    }

    public String getPrn() {
        return m_prn;
    }

    /** The number as shown: only its last four digits, e.g. "**** 1234". */
    public String getDisplayPrn() {
        return m_prn == null || m_prn.length() <= 4 ? m_prn : "**** " + m_prn.substring(m_prn.length() - 4);
    }

    public boolean isDisabled() {
        return m_disabled;
    }

    public void setDisabled(boolean disabled) {
        m_disabled = disabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_prn);
        dest.writeByte((byte) (m_disabled ? 1 : 0));
    }

    public static final Parcelable.Creator<PreAuthCard> CREATOR = new Parcelable.Creator<PreAuthCard>() {
        @Override
        public PreAuthCard createFromParcel(Parcel in) {
            return new PreAuthCard(in.readString(), in.readByte() != 0);
        }

        @Override
        public PreAuthCard[] newArray(int size) {
            return new PreAuthCard[size];
        }
    };
}
