/*
 * Runs telemetry work on one low-priority thread and keeps the day's start in seconds. All
 * instances share the static single-thread executor, so submitted tasks run one after another.
 * startOfDaySeconds is 0 until updateStartOfDay runs, and isTelemetryEnabled requires the Control
 * to be both connected and logged in.
 */
package app.control;

import com.connection.thread.NamedThread;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TelemetryScheduler {

	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(TelemetryScheduler::newLowPriorityThread);
	private long startOfDaySeconds;

	protected static Control getContext() {
		return Control.getInstance();
	}

	private static Thread newLowPriorityThread(Runnable r) {
		Thread t = new NamedThread(r, "TelemetryManager");
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	}

	long getStartOfDaySeconds() {
		return startOfDaySeconds;
	}

	static long computeStartOfDaySeconds() {
		Calendar d = new GregorianCalendar(TimeZone.getTimeZone("EST5EDT"));
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		// MILLISECOND is not reset, but toSeconds truncates it away, so midnight plus 437 ms still
		// yields the second of midnight in that zone.
		return toSeconds(d.getTimeInMillis());
	}

	public static long toSeconds(long millis) {
		return millis / 1000;
	}

	protected void submitTask(Runnable task) {
		scheduler.execute(task);
	}

	protected void updateStartOfDay() {
		startOfDaySeconds = computeStartOfDaySeconds();
	}

	protected boolean isTelemetryEnabled() {

		Control context = getContext();

		return (context.isConnected() && context.isLoggedIn());
	}
}
