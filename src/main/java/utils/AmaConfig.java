package utils;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import atws.shared.app.AppHolder;

/**
 * The app configuration that a device manager may push (Android managed app restrictions). Active when the
 * device manager set any restriction; "blockTelemetry" turns the app's telemetry off.
 */
public class AmaConfig {
    public static final AmaConfig instance = new AmaConfig();

    private Bundle restrictions() {
        AppHolder holder = AppHolder.instance();
        if (holder == null) {
            return Bundle.EMPTY;
        }
        RestrictionsManager rm = (RestrictionsManager) holder.getContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle b = rm != null ? rm.getApplicationRestrictions() : null;
        return b != null ? b : Bundle.EMPTY;
    }

    public boolean isActive() {
        return !restrictions().isEmpty();
    }

    public boolean blocksTelemetry() {
        return restrictions().getBoolean("blockTelemetry", false);
    }
}
