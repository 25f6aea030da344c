/*
 * Shared immutable results, each holding a validity flag and a string resource id.
 * validateDigits() returns one of these constants, and the message text is looked up only when
 * errorMessage() is called.
 */
package com.ib.ibkey;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

/**
 * Result of validating a PIN, challenge, response code or amount typed by the user.
 */
public class IbKeyValidationError extends ValidityState {
    /**
     * Message id 0 means there is no text, so errorMessage() returns null for it.
     */
    public static final IbKeyValidationError NO_ERROR = new IbKeyValidationError(true, 0);
    public static final IbKeyValidationError EMPTY = new IbKeyValidationError(false, R.string.IBKEY_VALIDATION_EMPTY);
    public static final IbKeyValidationError TOO_SHORT = new IbKeyValidationError(false, R.string.IBKEY_VALIDATION_TOO_SHORT);
    public static final IbKeyValidationError TOO_LONG = new IbKeyValidationError(false, R.string.IBKEY_VALIDATION_TOO_LONG);
    public static final IbKeyValidationError INVALID_CHARS = new IbKeyValidationError(false, R.string.IBKEY_VALIDATION_INVALID_CHARS);
    public static final IbKeyValidationError NOT_CHANGED = new IbKeyValidationError(false, R.string.IBKEY_VALIDATION_NOT_CHANGED);
    public static final IbKeyValidationError OUT_OF_RANGE = new IbKeyValidationError(false, R.string.IBKEY_VALIDATION_OUT_OF_RANGE);

    private final int m_messageId;

    private IbKeyValidationError(boolean valid, int messageId) {
        // No text is passed up because errorMessage() is overridden to resolve it from the id.
        super(valid, null);
        m_messageId = messageId;
    }

    @Override
    public String errorMessage() {
        // The resource is resolved on each call, not stored with the constant.
        return m_messageId == 0 ? null : ResourceStrings.getString(m_messageId);
    }

    /**
     * Checks a digits-only value: empty, wrong characters, shorter than min or longer than max.
     */
    public static IbKeyValidationError validateDigits(String value, int min, int max) {
        // Checks run in order: empty, characters, then length. So "12a" with min 4 gives
        // INVALID_CHARS, not TOO_SHORT.
        if (value == null || value.isEmpty()) {
            return EMPTY;
        }
        for (int i = 0; i < value.length(); i++) {
            // Character.isDigit also accepts digits from other scripts, not just 0-9.
            if (!Character.isDigit(value.charAt(i))) {
                return INVALID_CHARS;
            }
        }
        if (value.length() < min) {
            return TOO_SHORT;
        }
        // Both bounds are inclusive. With min 4 and max 6, "1234" and "123456" pass, while
        // "1234567" gives TOO_LONG.
        return value.length() > max ? TOO_LONG : NO_ERROR;
    }
}
