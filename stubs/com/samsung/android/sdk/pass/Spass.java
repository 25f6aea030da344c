package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the phone vendor's fingerprint SDK entry point (only the members the app calls).
 * No vendor fingerprint service exists here, so initialize() reports the SDK as unsupported and the
 * app falls back to the platform fingerprint API.
 */
public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    private boolean initialized;

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Vendor fingerprint SDK is not available on this device");
    }

    public boolean isFeatureEnabled(int feature) {
        return initialized;
    }
}
