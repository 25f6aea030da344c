package com.ib.session;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A secret kept ciphered (EncryptedString and its Password) that screens hand on in bundles: only
 * its ciphered form is written.
 */
public abstract class PasswordHolder implements Parcelable {
    public abstract String getValue();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getValue());
    }

    public static final Creator<PasswordHolder> CREATOR = new Creator<PasswordHolder>() {
        @Override
        public PasswordHolder createFromParcel(Parcel source) {
            return new Password(null).withValue(source.readString());
        }

        @Override
        public PasswordHolder[] newArray(int size) {
            return new PasswordHolder[size];
        }
    };
}
