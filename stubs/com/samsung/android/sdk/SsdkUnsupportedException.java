package com.samsung.android.sdk;

/**
 * Stand-in for the phone vendor's SDK exception: thrown when the vendor SDK is not supported on the
 * device, which is always the case for this stand-in.
 */
public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
