package atws.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import utils.AppLog;

import atws.shared.app.AutoLogout;

/**
 * The alarm that ends a session left in the background past the logout timeout, even when the app's own timers
 * do not run (the process sleeps). The pending alarm ("invoice") is replaced or cancelled as the session changes.
 */
public class AutoLogoutReceiver extends BroadcastReceiver {

    private static PendingIntent s_pending;

    /** Sets the alarm for the logout timeout from now. */
    public static void schedule() {
        Context context = AppInstance.instance().getContext();
        Intent intent = new Intent(context, AutoLogoutReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AutoLogout.getTimeoutMinutes() * 60000L, pending);
        setPendingInvoice(pending);
    }

    /** Replaces the pending alarm; null cancels it. */
    public static synchronized void setPendingInvoice(PendingIntent pending) {
        if (s_pending != null && !s_pending.equals(pending)) {
            AlarmManager alarms = (AlarmManager) AppInstance.instance().getContext().getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(s_pending);
        }
        s_pending = pending;
    }

    @Override public void onReceive(Context context, Intent intent) {
        AppInstance app = AppInstance.instance();
        if (app != null && app.isInBackground() && app.isLoggedIn()) {
            AppLog.log("AutoLogoutReceiver: session timed out in the background", true);
            AutoLogout.setState(AutoLogout.LogoutState.TIMEOUT_LOGOUT);
            app.getSession().logout();
        }
        setPendingInvoice(null);
    }
}
