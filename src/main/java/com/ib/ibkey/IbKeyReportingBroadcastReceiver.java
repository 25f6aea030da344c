package com.ib.ibkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the in-process broadcast sent whenever the authenticator's state changes (activation,
 * recovery, banking options), so open screens can refresh.
 */
public abstract class IbKeyReportingBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "atws.ibkey.STATE_CHANGED";

    public static void register(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION));
    }

    public static void report(Context context) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION));
        }
    }
}
