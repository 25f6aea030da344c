/*
 * Checks the values typed on the authenticator screens and returns an IbKeyValidationError for
 * each. PINs, challenges and response codes go to IbKeyValidationError.validateDigits with their
 * own length bounds. User names and passwords are checked here against a 64-character limit.
 */
package com.ib.ibkey;

/**
 * Checks the values typed into the authenticator's screens before they are sent to the SDK.
 */
public class IbKeyValidator {
    public static final int PIN_MIN = 4;
    public static final int PIN_MAX = 8;
    private static final int CHALLENGE_MIN = 6;
    private static final int CHALLENGE_MAX = 8;
    private static final int RESPONSE_MIN = 4;
    private static final int RESPONSE_MAX = 8;

    public IbKeyValidationError validatePin(String pin) {
        return IbKeyValidationError.validateDigits(pin, PIN_MIN, PIN_MAX);
    }

    public IbKeyValidationError validateChallenge(String challenge) {
        // Spaces are removed first, so "123 456" is checked as "123456", six digits within 6..8.
        // Only spaces are removed, not tabs, and null is passed on as null.
        return IbKeyValidationError.validateDigits(challenge == null ? null : challenge.replace(" ", ""), CHALLENGE_MIN, CHALLENGE_MAX);
    }

    public IbKeyValidationError validateUsername(String userName) {
        if (userName == null || userName.trim().isEmpty()) {
            return IbKeyValidationError.EMPTY;
        }
        // Length is counted after trimming, so "  abc  " counts 3, and 65 characters gives
        // TOO_LONG.
        return userName.trim().length() > 64 ? IbKeyValidationError.TOO_LONG : IbKeyValidationError.NO_ERROR;
    }

    public IbKeyValidationError validatePassword(String password) {
        // Unlike the user name, the password is not trimmed, so a password of only spaces is not
        // EMPTY and its spaces count toward the 64 limit.
        if (password == null || password.isEmpty()) {
            return IbKeyValidationError.EMPTY;
        }
        return password.length() > 64 ? IbKeyValidationError.TOO_LONG : IbKeyValidationError.NO_ERROR;
    }

    /** A second-factor response code, for example the code received by SMS. */
    public IbKeyValidationError validateResponse(String code) {
        return IbKeyValidationError.validateDigits(code, RESPONSE_MIN, RESPONSE_MAX);
    }
}
