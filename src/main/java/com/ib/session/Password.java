package com.ib.session;

/**
 * A password that the authenticator received, kept ciphered like any EncryptedString.
 */
public class Password extends EncryptedString {

    public Password(String value) {
        super(value);
    }
}
