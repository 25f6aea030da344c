package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * Stand-in for the phone vendor's fingerprint reader (only the members the app calls). It has no
 * enrolled fingers; an identify request finishes at once with a sensor failure.
 */
public class SpassFingerprint {
    public static final int STATUS_SENSOR_FAILED = 7;

    /** Identification events, as the vendor SDK reports them. */
    public interface IdentifyListener {
        void onFinished(int status);
        void onReady();
        void onStarted();
        void onCompleted();
    }

    private IdentifyListener listener;

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener l) {
        listener = l;
        l.onReady();
        l.onStarted();
        l.onFinished(STATUS_SENSOR_FAILED);
        l.onCompleted();
        listener = null;
    }

    public void cancelIdentify() {
        if (listener == null) {
            throw new IllegalStateException("No identification in progress");
        }
        listener = null;
    }

    public String getGuideForPoorQuality() {
        return "Place the whole finger on the sensor";
    }
}
