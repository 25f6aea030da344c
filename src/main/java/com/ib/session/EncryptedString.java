/*
 * Holds a string only in enciphered, encoded form, using the key from StudyGroup.getInstance().
 * setPlainValue enciphers and encodes, and stores null for null or empty input, which isEmpty then
 * reports. withValue stores already-encoded text as it is.
 */
package com.ib.session;

import android.text.TextUtils;

import com.ib.net.CipherUtils;

public class EncryptedString extends PasswordHolder {
    private String encryptedValue;

    public EncryptedString(String newValue) {
        setPlainValue(newValue);
    }

    public EncryptedString() {
    }

    public String getDecryptedValue() {
        if (encryptedValue != null) {
            byte[] encrypted = CipherUtils.decode(encryptedValue);
            // Decodes the stored text and passes the bytes with the current key to
            // CipherUtils.cipher, so the key must be the one used when the value was set.
            return CipherUtils.cipher(encrypted, StudyGroup.getInstance().getKey());
        } else return null;
    }

    public String getValue() {
        return encryptedValue;
    }

    public boolean isEmpty() {
        return encryptedValue == null;
    }

    public void setPlainValue(String newValue) {
        if (!TextUtils.isEmpty(newValue)) {
            byte[] encrypted = CipherUtils.cipher(newValue, StudyGroup.getInstance().getKey());
            encryptedValue = CipherUtils.encode(encrypted);
        } else {
            encryptedValue = null;
        }
    }

    public EncryptedString withValue(String encryptedValue) {
        this.encryptedValue = encryptedValue;
        return this;
    }
}
